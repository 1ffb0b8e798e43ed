// Stand-in for Minecraft (not the real game): copies a synced value so that both sides hold their own.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    T copy(T value);
}
