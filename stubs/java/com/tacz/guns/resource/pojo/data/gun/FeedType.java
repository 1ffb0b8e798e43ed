// Stand-in for TaCZ (not the real mod): how a gun is fed on reload.
package com.tacz.guns.resource.pojo.data.gun;

public enum FeedType {
    /** A detachable magazine. */
    MAGAZINE,
    /** Rounds loaded one at a time (tube, cylinder, break action). */
    MANUAL
}
