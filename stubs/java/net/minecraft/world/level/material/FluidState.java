// Stand-in for Minecraft (not the real game): the fluid in a block, empty or water.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    private final String name;

    private FluidState(String name) { this.name = name; }

    public boolean isEmpty() { return this == EMPTY; }

    @Override
    public String toString() { return name; }
}
