// Stand-in for TaCZ (not the real mod): draws the spent shells thrown from one shell bone of a gun model.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;

public class ShellRender {
    /** True while the gun being drawn is drawn in first person (set by BedrockGunModel.render). */
    public static boolean isSelf;
    /** Shell life when the display has no ejection settings, in seconds. */
    public static final float DEFAULT_LIFE_S = 1.0f;

    private final BedrockGunModel model;
    private final String boneName;
    private final List<EjectedShell> shells = new ArrayList<>();

    public ShellRender(BedrockGunModel model, String boneName) {
        this.model = model;
        this.boneName = boneName;
    }

    public static long now() {
        return System.nanoTime();
    }

    public String getBoneName() {
        return boneName;
    }

    /** Shells still flying, as of the last render. */
    public synchronized int getShellCount() {
        return shells.size();
    }

    /** Throws a shell with the velocity (blocks per second, in the shell bone's space). */
    public synchronized void addShell(Vector3f velocity) {
        shells.add(new EjectedShell(velocity, now()));
    }

    /**
     * Draws each live shell with the display's shell model, under the stack's pose (the shell bone's), and drops
     * those past their life. The shells use a buffer for the shell texture; without one, {@code consumer}.
     */
    public synchronized void render(PoseStack poseStack, VertexConsumer consumer, ItemDisplayContext context,
            int light, int overlay, MultiBufferSource buffers) {
        GunDisplayInstance display = model.getDisplay();
        ResourceLocation texture = display == null ? null : display.getShellTextureLocation();
        renderShells(shells, display, poseStack, () -> texture != null && buffers != null
                ? buffers.getBuffer(RenderType.entityCutoutNoCull(texture)) : consumer, light, overlay);
    }

    /**
     * Drops the shells past the display's shell life and draws the others with its shell model, each posed for its
     * age under the stack's pose. The buffer is asked for at the first shell drawn; nothing is drawn without a
     * shell model or when the buffer is null.
     */
    public static void renderShells(List<EjectedShell> shells, @Nullable GunDisplayInstance display,
            PoseStack poseStack, Supplier<VertexConsumer> buffer, int light, int overlay) {
        BedrockAmmoModel shellModel = display == null ? null : display.getShellModel();
        ShellEjection ejection = display == null ? null : display.getShellEjection();
        float life = ejection == null ? DEFAULT_LIFE_S : ejection.getLivingTime();
        Vector3f spin = ejection == null ? null : ejection.getAngularVelocity();
        long now = now();
        VertexConsumer target = null;
        Iterator<EjectedShell> it = shells.iterator();
        while (it.hasNext()) {
            EjectedShell shell = it.next();
            float age = shell.ageS(now);
            if (age > life) {
                it.remove();
                continue;
            }
            if (shellModel == null) {
                continue;
            }
            if (target == null) {
                target = buffer.get();
                if (target == null) {
                    continue;
                }
            }
            poseStack.pushPose();
            shell.applyPose(poseStack, age, spin);
            shellModel.render(poseStack, target, light, overlay);
            poseStack.popPose();
        }
    }
}
