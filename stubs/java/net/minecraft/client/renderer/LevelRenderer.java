// Stand-in for Minecraft (not the real game): light at a block: full sky light unless a block is above within 16.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    private LevelRenderer() {}

    public static int getLightColor(Level level, BlockPos pos) {
        int sky = 15;
        for (int dy = 1; dy <= 16; dy++) {
            if (!level.getBlockState(new BlockPos(pos.getX(), pos.getY() + dy, pos.getZ())).getCollisionShape(level, pos).isEmpty()) {
                sky = 4;
                break;
            }
        }
        return LightTexture.pack(0, sky);
    }
}
