// Stand-in for the TaCZ Magazines mod (not the real mod): a magazine item whose ammo count and ammo id live in the stack's tag.
package com.brarira.taczmagazines.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MagazineItem extends Item {
    public static final String AMMO_COUNT = "AmmoCount";
    public static final String AMMO_ID = "AmmoId";

    public MagazineItem(ResourceLocation id) {
        super(id);
    }

    public int getAmmoCount(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        return tag == null ? 0 : tag.getInt(AMMO_COUNT);
    }

    public void setAmmoCount(ItemStack stack, int count) {
        stack.getOrCreateTag().putInt(AMMO_COUNT, Math.max(0, count));
    }

    @Nullable
    public ResourceLocation getAmmoId(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag == null || !tag.contains(AMMO_ID)) return null;
        return ResourceLocation.parse(tag.getString(AMMO_ID));
    }

    // A null id removes the stored id.
    public void setAmmoId(ItemStack stack, @Nullable ResourceLocation id) {
        if (id == null) {
            stack.getOrCreateTag().remove(AMMO_ID);
        } else {
            stack.getOrCreateTag().putString(AMMO_ID, id.toString());
        }
    }

    // A new magazine stack of this item holding the given ammo.
    public ItemStack create(@Nullable ResourceLocation ammoId, int count) {
        ItemStack stack = new ItemStack(this);
        setAmmoId(stack, ammoId);
        setAmmoCount(stack, count);
        return stack;
    }
}
