// Stand-in for TaCZ (not the real mod): the local player's client-side gun state; one per player, kept weakly.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.client.gameplay.LocalPlayerDataHolder;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    LocalPlayerDataHolder getDataHolder();

    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return ClientPlayerGunOperators.of(player);
    }

    /** Host set-up: sets whether the player's bolt is cycling. */
    static void setBolting(LocalPlayer player, boolean bolting) {
        fromLocalPlayer(player).getDataHolder().isBolting = bolting;
    }
}
