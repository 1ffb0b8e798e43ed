// Stand-in for Minecraft (not the real game): a named-binary-tag value.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
