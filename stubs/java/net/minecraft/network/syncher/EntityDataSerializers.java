// Stand-in for Minecraft (not the real game): the serializers the mod syncs.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<Quaternionf> QUATERNION = Quaternionf::new;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = Vector3f::new;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;

    private EntityDataSerializers() {}
}
