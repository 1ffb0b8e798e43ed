// Stand-in for TaCZ (not the real mod): an entity's gun state; one per entity, kept weakly.
package com.tacz.guns.api.entity;

import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    /** The entity's reload state as synchronised to clients. */
    ReloadState getSynReloadState();

    /** The operator of the entity, created on first use and kept while the entity is referenced. */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return GunOperators.of(entity);
    }

    /** Host set-up: sets the entity's reload state. */
    static void setReloadState(LivingEntity entity, ReloadState.StateType stateType) {
        fromLivingEntity(entity).getSynReloadState().setStateType(stateType);
    }
}
