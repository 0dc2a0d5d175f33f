/* Stand-in for the client's system toast. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /**
     * The id is ignored here, while Minecraft takes the display time from it.
     */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(title.getString(), message.getString());
    }

    public static final class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
