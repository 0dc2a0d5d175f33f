/* Stand-in for Fabric Loader's entrypoint ClientModInitializer. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
