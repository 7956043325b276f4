/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml.event.lifecycle;

/** The last loading event posted on each mod bus. */
public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
