/* Stand-in for Fabric Loader's entrypoint ModInitializer. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
