// Stand-in for Minecraft (not the real game): a source of damage.
package net.minecraft.world.damagesource;

public record DamageSource(String msgId) {
}
