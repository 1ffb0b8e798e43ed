/*
 * Drives the client-side debris simulation from game events. On each unpaused client tick it
 * advances the shell capture, the reload capture and the debris manager. In the after-entities
 * render stage it passes the projection matrix to the shell capture and draws the debris. Shots by
 * the local player go to ShellEjectCapture. Casings for other shooters are approximated from the
 * gun's TaCZ data and scheduled on DebrisManager. Reloads are forwarded to ReloadCapture. Logging
 * out clears every cache the hooks fill.
 */
package com.brarira.taczeject.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.client.anim.GunRig;
import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.client.model.DebrisModels;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client tick and render hooks driving the ejection-debris simulation.
 *
 * <p>Casings hook {@link GunFireEvent}; reload magazines hook {@link GunReloadEvent}.</p>
 */
public final class ClientEvents {
    private ClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Returning early while paused freezes the debris in place instead of letting it keep
        // simulating.
        if (Minecraft.getInstance().isPaused()) return;
        ShellEjectCapture.tick();
        ReloadCapture.tick();
        DebrisManager.tick();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // The matrix is stored before the empty check, so the shell capture gets the current
        // frame's projection even when there is no debris to draw.
        ShellEjectCapture.setWorldProjection(event.getProjectionMatrix());
        if (DebrisManager.count() == 0) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        DebrisManager.render(poseStack, buffers, cam, event.getFrustum(), partialTick);
        // Flushes the buffered debris geometry here, so it is drawn in this stage rather than with
        // later batches.
        buffers.endBatch();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the debris and every cached model and rig, so no state from one world carries
        // into the next session.
        DebrisManager.clear();
        ShellEjectCapture.clear();
        ReloadCapture.clear();
        DebrisModels.clear();
        GunRig.clear();
    }

    // ------------------------------------------------------------------ fire / casings

    @SubscribeEvent
    public static void onFire(GunFireEvent event) {
        if (event.getLogicalSide() != LogicalSide.CLIENT) return;
        LivingEntity shooter = event.getShooter();
        Minecraft mc = Minecraft.getInstance();

        // The local player's shots are handled by the shell capture.
        if (shooter != null && shooter == mc.player) {
            ShellEjectCapture.onLocalFire(event.getGunItemStack());
            return;
        }
        // Other shooters: approximate casings from the event.
        if (!EjectConfig.CASINGS_ENABLED.get()) return;
        // Skips shooters in a different level from the one this client is showing.
        if (shooter == null || mc.level == null || shooter.level() != mc.level) return;

        ItemStack gun = event.getGunItemStack();
        if (!(gun.getItem() instanceof IGun iGun)) return;
        GunData data = TimelessAPI
                .getClientGunIndex(iGun.getGunId(gun))
                .map(ClientGunIndex::getGunData)
                .orElse(null);
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (data == null || display == null) return;

        boolean bolt = data.getBolt() == Bolt.MANUAL_ACTION;
        // Guns that dump their casings on reload, or show no shells, eject none per shot.
        if (ReloadCapture.dumpsCasingsOnReload(display, gun, data)) return;
        // A gun that is not manual-action needs a shell-ejection setting, and a display that shows
        // shells, to eject any casings. A manual-action gun passes this check either way.
        if (!bolt && (display.getShellEjection() == null || ReloadCapture.showsNoShells(display))) return;

        DebrisModels.Resolved model = DebrisModels.casing(gun, EjectConfig.CASING_SCALE.get().floatValue());
        if (model == null) return;
        // Compares squared distances to avoid a square root; at the default 48 blocks the limit is
        // 2304.
        if (shooter.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition())
                > sq(EjectConfig.RENDER_DISTANCE.get())) return;

        // Bolt-action shells leave during the bolt cycle, not the shot.
        int delay = bolt ? Math.max(0, Mth.ceil(data.getBoltActionTime() * 20.0f * 0.6f)) : 0;
        boolean hull = ShellEjectCapture.isHull(data.getAmmoId());
        DebrisManager.schedule(delay, () -> {
            // By the time the delayed task runs, the shooter may have been removed or the client
            // may have changed level, so both are checked again.
            if (shooter.isRemoved() || shooter.level() != Minecraft.getInstance().level) return;
            ShellEjectCapture.spawnApproximate(shooter, model, hull, 1.0f);
        });
    }

    // ------------------------------------------------------------------ reload

    @SubscribeEvent
    public static void onReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.CLIENT) return;
        LivingEntity shooter = event.getEntity();
        if (shooter == null) return;
        ReloadCapture.onReload(shooter, event.getGunItemStack());
    }

    private static double sq(double v) {
        return v * v;
    }
}
