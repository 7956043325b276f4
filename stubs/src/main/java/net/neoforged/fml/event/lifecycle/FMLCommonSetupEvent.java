/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml.event.lifecycle;

/** Posted on each mod bus once every mod is constructed and capabilities are registered. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
