/*
 * Sends a configuration-phase keep-alive to every channel in a shared set of held connections each
 * time the task runs. A channel whose send throws is skipped so the remaining channels still get
 * the packet.
 */
package com.zalnonia.xbridge.paper.listener;

import com.zalnonia.xbridge.libs.packetevents.PacketEvents;
import com.zalnonia.xbridge.libs.packetevents.wrapper.configuration.server.WrapperConfigServerKeepAlive;

import java.util.Set;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Task that sends keep-alive packets to held connections.
 */
public class KeepAliveTask extends BukkitRunnable {

    private final Set<Object> heldConfigEnd;

    public KeepAliveTask(Set<Object> heldConfigEnd) {
        this.heldConfigEnd = heldConfigEnd;
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        // One packet is built per run and sent to every channel, so all channels in a run get the
        // same timestamp value.
        WrapperConfigServerKeepAlive keepAlive = new WrapperConfigServerKeepAlive(time);

        for (Object channel : heldConfigEnd) {
            try {
                PacketEvents.getAPI().getProtocolManager().sendPacket(channel, keepAlive);
            } catch (Exception e) {
                // Send failures for a single channel are ignored
            }
        }
    }
}
