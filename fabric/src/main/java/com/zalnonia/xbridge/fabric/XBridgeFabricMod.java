/*
 * Fabric entry point whose only work at mod initialization is logging that the mod loaded, with
 * the shared protocol version.
 */
package com.zalnonia.xbridge.fabric;

import com.zalnonia.xbridge.XBridgeConstants;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XBridgeFabricMod implements ModInitializer {
    /**
     * Public so other classes can log under XBridge.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("XBridge");

    @Override
    public void onInitialize() {
        LOGGER.info("[XBridge] XBridge Fabric mod loaded (protocol v{})",
                XBridgeConstants.PROTOCOL_VERSION);
    }
}
