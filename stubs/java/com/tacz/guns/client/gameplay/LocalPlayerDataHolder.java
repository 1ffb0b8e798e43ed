// Stand-in for TaCZ (not the real mod): client-side gun state of the local player.
package com.tacz.guns.client.gameplay;

public class LocalPlayerDataHolder {
    /** Whether the bolt is being cycled. */
    public volatile boolean isBolting;
}
