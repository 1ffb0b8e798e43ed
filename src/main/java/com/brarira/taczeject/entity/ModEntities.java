/*
 * Registers the dropped-magazine entity type in a deferred register under the taczeject namespace.
 */
package com.brarira.taczeject.entity;

import com.brarira.taczeject.TaczEject;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, TaczEject.MOD_ID);

    /**
     * Hitbox 0.3 wide and 0.2 tall, matching twice HALF_HEIGHT; tracked to clients within 6
     * chunks, updated every 10 ticks, and not summonable by command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroppedMagazineEntity>> DROPPED_MAGAZINE =
            ENTITIES.register("dropped_magazine", () -> EntityType.Builder
                    .<DroppedMagazineEntity>of(DroppedMagazineEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.2f)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .noSummon()
                    .build("dropped_magazine"));

    private ModEntities() {
    }
}
