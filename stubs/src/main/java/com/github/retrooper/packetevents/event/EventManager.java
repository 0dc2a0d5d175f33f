/* Stand-in for packetevents' event manager: listeners are called in priority order. */
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        return listener;
    }

    public void callEvent(PacketEvent event) {
        for (PacketListenerAbstract listener : listeners) {
            try {
                event.call(listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
