/* Stand-in for Paper's profile property. */
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value, String signature) {
}
