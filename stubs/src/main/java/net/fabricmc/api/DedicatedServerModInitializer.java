/* Stand-in for Fabric Loader's entrypoint DedicatedServerModInitializer. */
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
