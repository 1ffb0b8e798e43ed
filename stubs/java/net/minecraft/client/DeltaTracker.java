// Stand-in for Minecraft (not the real game): the fraction of a tick elapsed at this frame.
package net.minecraft.client;

public class DeltaTracker {
    public float partialTick = 1f;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
