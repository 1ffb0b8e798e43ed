// Stand-in for Minecraft (not the real game): player abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
