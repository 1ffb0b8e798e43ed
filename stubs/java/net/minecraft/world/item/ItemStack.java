// Stand-in for Minecraft (not the real game): an item, a count and the item's data as a tag.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    public Item getItem() { return item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    @Nullable
    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(@Nullable CompoundTag tag) { this.tag = tag; }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.tag = tag == null ? null : tag.copy();
        return c;
    }

    public Tag save(RegistryAccess registries) {
        CompoundTag t = new CompoundTag();
        t.putString("id", item.getId().toString());
        t.putInt("count", count);
        if (tag != null) t.put("components", tag.copy());
        return t;
    }

    /** Reads a saved stack; an unknown item or an empty tag gives EMPTY. */
    public static ItemStack parseOptional(RegistryAccess registries, CompoundTag t) {
        if (!t.contains("id")) return EMPTY;
        Item item = Item.byId(ResourceLocation.parse(t.getString("id")));
        if (item == null) return EMPTY;
        ItemStack s = new ItemStack(item, t.getInt("count"));
        if (t.contains("components")) s.tag = t.getCompound("components").copy();
        return s;
    }

    /**
     * The game's ItemStack keeps identity equality and offers a static matches for this
     * comparison; this stub compares item, count and tag.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.item == item && s.getCount() == getCount()
                && java.util.Objects.equals(s.tag, tag);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(item, getCount(), tag); }

    @Override
    public String toString() { return isEmpty() ? "empty" : count + " " + item + (tag == null ? "" : tag.toString()); }
}
