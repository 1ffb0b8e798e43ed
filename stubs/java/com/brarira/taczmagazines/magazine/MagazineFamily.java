// Stand-in for the TaCZ Magazines mod (not the real mod): a magazine family, the magazine item a set of guns shares.
package com.brarira.taczmagazines.magazine;

import com.brarira.taczmagazines.item.MagazineItem;

import net.minecraft.resources.ResourceLocation;

public class MagazineFamily {
    private final ResourceLocation id;
    private final MagazineItem item;
    private final int capacity;

    public MagazineFamily(ResourceLocation id, MagazineItem item, int capacity) {
        this.id = id;
        this.item = item;
        this.capacity = capacity;
    }

    public ResourceLocation getId() {
        return id;
    }

    public MagazineItem getItem() {
        return item;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean accepts(MagazineItem magazine) {
        return magazine == item;
    }
}
