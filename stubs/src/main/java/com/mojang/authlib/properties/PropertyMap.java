/* Stand-in for authlib's PropertyMap: a profile's properties by name. */
package com.mojang.authlib.properties;

import com.google.common.collect.Multimap;

import java.util.Collection;

public final class PropertyMap {
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = properties;
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
