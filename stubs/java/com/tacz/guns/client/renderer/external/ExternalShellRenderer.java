// Stand-in for TaCZ (not the real mod): draws the shells of a gun seen from outside, kept per key (e.g. shooter id).
package com.tacz.guns.client.renderer.external;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.functional.EjectedShell;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class ExternalShellRenderer {
    private final GunDisplayInstance display;
    private final Map<Integer, List<EjectedShell>> shells = new HashMap<>();

    public ExternalShellRenderer(GunDisplayInstance display) {
        this.display = display;
    }

    /** Throws a shell for the key with the velocity (blocks per second, in the space it is later drawn in). */
    public synchronized void addShell(int id, Vector3f velocity) {
        shells.computeIfAbsent(id, k -> new ArrayList<>()).add(new EjectedShell(velocity, ShellRender.now()));
    }

    public synchronized int getShellCount(int id) {
        List<EjectedShell> list = shells.get(id);
        return list == null ? 0 : list.size();
    }

    /** Draws the key's live shells under the stack's pose with the display's shell model, dropping expired ones. */
    public synchronized void render(PoseStack poseStack, MultiBufferSource buffers, int id, int light, int overlay) {
        List<EjectedShell> list = shells.get(id);
        if (list == null) {
            return;
        }
        ResourceLocation texture = display.getShellTextureLocation();
        ShellRender.renderShells(list, display, poseStack,
                () -> texture == null ? null : buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light, overlay);
        if (list.isEmpty()) {
            shells.remove(id);
        }
    }
}
