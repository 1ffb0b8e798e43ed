/*
 * Acts as the NeoForge mod entry point. The constructor registers the common and client config
 * specs, the entity registry and the network payload registration on the mod bus. It also
 * registers the server-side magazine drop handler on the game event bus. Client-only setup is
 * called only on the client distribution.
 */
package com.brarira.taczeject;

import com.brarira.taczeject.client.ClientSetup;
import com.brarira.taczeject.entity.ModEntities;
import com.brarira.taczeject.network.MagazineReleasePayload;
import com.brarira.taczeject.server.MagazineDropHandler;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(TaczEject.MOD_ID)
public final class TaczEject {
    public static final String MOD_ID = "taczeject";
    public static final Logger LOGGER = LoggerFactory.getLogger("TaCZ Eject");

    public TaczEject(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, EjectConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, EjectConfig.CLIENT_SPEC);

        ModEntities.ENTITIES.register(modBus);
        // Payload registration is a mod-bus event listener, so it runs when the loader fires that
        // event, not during this constructor.
        modBus.addListener(MagazineReleasePayload::register);
        NeoForge.EVENT_BUS.register(MagazineDropHandler.class);

        // Rendering and client hooks only exist on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) ClientSetup.init(modBus);
    }

    /**
     * Builds a resource location in this mod's namespace; for example, id("dropped_magazine")
     * gives taczeject:dropped_magazine.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
