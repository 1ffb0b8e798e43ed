// Stand-in for the TaCZ Magazines mod (not the real mod): a magazine family, the magazine item a set of guns shares.
package com.brarira.taczmagazines.magazine;

import com.brarira.taczmagazines.item.MagazineItem;

public class MagazineFamily {
    private final MagazineItem item;

    public MagazineFamily(MagazineItem item) {
        this.item = item;
    }

    public MagazineItem getItem() {
        return item;
    }

    public boolean accepts(MagazineItem magazine) {
        return magazine == item;
    }
}
