// Stand-in for TaCZ (not the real mod): per-player client gun state behind IClientPlayerGunOperator.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.client.gameplay.LocalPlayerDataHolder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;

final class ClientPlayerGunOperators {
    private static final Map<LocalPlayer, Operator> OPERATORS = new WeakHashMap<>();

    private ClientPlayerGunOperators() {
    }

    static IClientPlayerGunOperator of(LocalPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("player is null");
        }
        synchronized (OPERATORS) {
            return OPERATORS.computeIfAbsent(player, p -> new Operator());
        }
    }

    private static final class Operator implements IClientPlayerGunOperator {
        private final LocalPlayerDataHolder dataHolder = new LocalPlayerDataHolder();

        @Override
        public LocalPlayerDataHolder getDataHolder() {
            return dataHolder;
        }
    }
}
