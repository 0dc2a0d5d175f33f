/* Stand-in for Paper's profile implementation: it gives the authlib GameProfile it stands for. */
package com.destroystokyo.paper.profile;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

public class CraftPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public CraftPlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.removeAll(property.name());
        properties.put(property.name(), new Property(property.name(), property.value(), property.signature()));
    }

    public GameProfile buildGameProfile() {
        return new GameProfile(id, name, new PropertyMap(LinkedHashMultimap.create(properties)));
    }
}
