// Stand-in for Minecraft (not the real game): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent CHAIN_STEP = new SoundEvent(ResourceLocation.parse("block.chain.step"));
    public static final SoundEvent NETHERITE_BLOCK_STEP = new SoundEvent(ResourceLocation.parse("block.netherite_block.step"));

    private SoundEvents() {}
}
