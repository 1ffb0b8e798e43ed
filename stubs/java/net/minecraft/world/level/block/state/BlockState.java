// Stand-in for Minecraft (not the real game): a block kind with its collision shape and fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    public static final BlockState AIR = new BlockState("air", Shapes.empty(), FluidState.EMPTY);
    public static final BlockState STONE = new BlockState("stone", Shapes.block(), FluidState.EMPTY);
    public static final BlockState SLAB = new BlockState("slab", Shapes.box(0, 0, 0, 1, 0.5, 1), FluidState.EMPTY);
    public static final BlockState WATER = new BlockState("water", Shapes.empty(), FluidState.WATER);

    private final String name;
    private final VoxelShape shape;
    private final FluidState fluid;

    public BlockState(String name, VoxelShape shape, FluidState fluid) {
        this.name = name;
        this.shape = shape;
        this.fluid = fluid;
    }

    /**
     * Only AIR counts; the game's cave and void air are air too.
     */
    public boolean isAir() { return this == AIR; }

    /**
     * Ignores level and position, which the game's shapes may use.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return shape; }

    public FluidState getFluidState() { return fluid; }

    @Override
    public String toString() { return name; }
}
