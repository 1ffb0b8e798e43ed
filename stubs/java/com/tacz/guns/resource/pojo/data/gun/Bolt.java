// Stand-in for TaCZ (not the real mod): how a gun's bolt works.
package com.tacz.guns.resource.pojo.data.gun;

public enum Bolt {
    OPEN_BOLT,
    CLOSED_BOLT,
    MANUAL_ACTION
}
