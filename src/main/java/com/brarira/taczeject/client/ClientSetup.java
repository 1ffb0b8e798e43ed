/*
 * Runs the client-only setup. It registers the dropped magazine renderer, puts ClientEvents on the
 * game event bus, and fills two static hooks on DroppedMagazineEntity. One hook gives the entity a
 * collision shape fitted to its resolved magazine model. The other plays the debris impact sound
 * for the entity's body in the current client level.
 */
package com.brarira.taczeject.client;

import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.client.model.DebrisModels;
import com.brarira.taczeject.entity.DroppedMagazineEntity;
import com.brarira.taczeject.entity.ModEntities;
import com.brarira.taczeject.physics.BodyShape;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/** Registers entity renderers and wires the debris manager into the entity callbacks. */
public final class ClientSetup {
    private ClientSetup() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(ClientSetup::registerRenderers);
        NeoForge.EVENT_BUS.register(ClientEvents.class);

        // Client-side body shape and impact sound for dropped magazine entities.
        DroppedMagazineEntity.clientShape = entity -> {
            DebrisModels.Resolved model = DroppedMagazineRenderer.resolve(entity);
            if (model == null) return null;
            Vector3f h = model.worldHalf();
            return BodyShape.fitted(h.x, h.y, h.z, false);
        };
        DroppedMagazineEntity.clientImpact = entity -> {
            // Playing the sound needs a client level; without one the impact is silent.
            if (Minecraft.getInstance().level != null) {
                DebrisManager.playImpact(Minecraft.getInstance().level, entity.body());
            }
        };
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer is tied to the registered entity type through a supplier, which is resolved
        // only when this event fires.
        event.registerEntityRenderer(ModEntities.DROPPED_MAGAZINE.get(), DroppedMagazineRenderer::new);
    }
}
