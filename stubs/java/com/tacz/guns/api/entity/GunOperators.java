// Stand-in for TaCZ (not the real mod): per-entity gun operator state behind IGunOperator.
package com.tacz.guns.api.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

final class GunOperators {
    private static final Map<LivingEntity, Operator> OPERATORS = new WeakHashMap<>();

    private GunOperators() {
    }

    static IGunOperator of(LivingEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        synchronized (OPERATORS) {
            return OPERATORS.computeIfAbsent(entity, e -> new Operator());
        }
    }

    private static final class Operator implements IGunOperator {
        private final ReloadState reloadState = new ReloadState();

        @Override
        public ReloadState getSynReloadState() {
            return reloadState;
        }
    }
}
