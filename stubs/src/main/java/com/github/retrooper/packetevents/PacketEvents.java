/* Stand-in for packetevents (not served): holds the API instance of this copy of the library. */
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static synchronized PacketEventsAPI getAPI() {
        if (api == null) {
            api = new PacketEventsAPI();
        }
        return api;
    }
}
