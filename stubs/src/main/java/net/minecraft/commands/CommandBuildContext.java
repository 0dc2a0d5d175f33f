/* Stand-in for Minecraft's command build context (registry access); XBridge's commands use none. */
package net.minecraft.commands;

public interface CommandBuildContext {
}
