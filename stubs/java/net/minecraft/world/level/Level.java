// Stand-in for Minecraft (not the real game): a level holding blocks and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level {
    public final boolean isClientSide;
    /**
     * Fixed seed; the game's level random is unseeded.
     */
    public final RandomSource random = RandomSource.create(42L);
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(boolean clientSide) { this.isClientSide = clientSide; }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.immutable(), BlockState.AIR);
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos.immutable());
        else blocks.put(pos.immutable(), state);
    }

    /**
     * Fixed at -64 here; the game takes it from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }

    /** Blocks within 512 blocks of 0,0 and the build height are loaded. */
    public boolean isLoaded(BlockPos pos) {
        return Math.abs(pos.getX()) < 512 && Math.abs(pos.getZ()) < 512
                && pos.getY() >= getMinBuildHeight() && pos.getY() < 320;
    }

    /**
     * Always empty here; the game returns the level's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public List<Entity> entities() { return entities; }

    public void addEntity(Entity entity) { entities.add(entity); }

    /** Ticks every live entity, then forgets the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
