/* Stand-in for packetevents' event base. */
package com.github.retrooper.packetevents.event;

public abstract class PacketEvent {
    abstract void call(PacketListenerAbstract listener);
}
