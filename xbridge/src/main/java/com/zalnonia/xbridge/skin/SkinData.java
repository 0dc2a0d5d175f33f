/*
 * A skin counts as signed only when its signature is non-null and non-empty.
 */
package com.zalnonia.xbridge.skin;

public record SkinData(String value, String signature, String url) {

    public boolean isSigned() {
        return this.signature != null && !this.signature.isEmpty();
    }
}
