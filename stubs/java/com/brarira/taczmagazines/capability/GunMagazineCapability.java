// Stand-in for the TaCZ Magazines mod (not the real mod): the magazine stored in a gun, kept in the gun stack's tag.
package com.brarira.taczmagazines.capability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GunMagazineCapability {
    public static final String KEY = "StoredMagazine";

    private final ItemStack gun;

    public GunMagazineCapability(ItemStack gun) {
        this.gun = gun;
    }

    public boolean hasMagazine() {
        CompoundTag tag = gun.getTag();
        return tag != null && tag.contains(KEY);
    }

    // A copy of the stored magazine, EMPTY when there is none or its item is unknown.
    public ItemStack getStoredMagazine() {
        if (!hasMagazine()) return ItemStack.EMPTY;
        CompoundTag saved = gun.getTag().getCompound(KEY);
        Item item = Item.byId(ResourceLocation.parse(saved.getString("id")));
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item, Math.max(1, saved.getInt("count")));
        if (saved.contains("tag")) stack.setTag(saved.getCompound("tag").copy());
        return stack;
    }

    // Stores a copy of the magazine; an empty stack clears it.
    public void setStoredMagazine(ItemStack magazine) {
        if (magazine.isEmpty()) {
            clearMagazine();
            return;
        }
        CompoundTag saved = new CompoundTag();
        saved.putString("id", magazine.getItem().getId().toString());
        saved.putInt("count", magazine.getCount());
        if (magazine.getTag() != null) saved.put("tag", magazine.getTag().copy());
        gun.getOrCreateTag().put(KEY, saved);
    }

    public void clearMagazine() {
        CompoundTag tag = gun.getTag();
        if (tag != null) tag.remove(KEY);
    }
}
