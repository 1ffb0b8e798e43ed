// Stand-in for TaCZ (not the real mod): a gun's reload settings.
package com.tacz.guns.resource.pojo.data.gun;

public class ReloadData {
    private final FeedType type;

    public ReloadData(FeedType type) {
        this.type = type == null ? FeedType.MAGAZINE : type;
    }

    public FeedType getType() {
        return type;
    }
}
