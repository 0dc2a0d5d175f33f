/* Stand-in for the client's toast manager: each toast is printed and kept in order. */
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastManager {
    private final List<String> shown = new CopyOnWriteArrayList<>();

    public void addToast(String title, String message) {
        shown.add(title + ": " + message);
        System.out.println("[Toast] " + title + ": " + message);
    }

    public List<String> shown() {
        return shown;
    }
}
