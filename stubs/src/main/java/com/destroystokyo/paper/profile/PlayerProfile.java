/* Stand-in for Paper's player profile. */
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    void setProperty(ProfileProperty property);
}
