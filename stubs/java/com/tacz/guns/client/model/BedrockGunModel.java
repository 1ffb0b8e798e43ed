// Stand-in for TaCZ (not the real mod): a gun's bedrock model, drawn with its display's running animations and its
// shell renders.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.client.animation.AnimationController;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.client.animation.ObjectAnimationRunner;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class BedrockGunModel extends BedrockModel {
    /** Bone that gets shell render 0 automatically. */
    public static final String SHELL_BONE = "shell";

    private final Map<Integer, ShellRender> shellRenders = new TreeMap<>();
    @Nullable
    private GunDisplayInstance display;

    public BedrockGunModel() {
    }

    public BedrockGunModel(BedrockPart... roots) {
        for (BedrockPart root : roots) {
            addRoot(root);
        }
    }

    /** Called by GunDisplayInstance: the display whose animations and shells this model draws. */
    public void bindDisplay(@Nullable GunDisplayInstance display) {
        this.display = display;
    }

    @Nullable
    public GunDisplayInstance getDisplay() {
        return display;
    }

    /** Host set-up: puts shell render {@code index} on the named bone (replacing any with that index). */
    public ShellRender setShellRender(int index, String boneName) {
        ShellRender render = new ShellRender(this, boneName);
        shellRenders.put(index, render);
        return render;
    }

    /** The shell render at {@code index}, or null; a bone named "shell" provides index 0 when none was set. */
    @Nullable
    public ShellRender getShellRender(int index) {
        ShellRender render = shellRenders.get(index);
        if (render == null && index == 0 && getNode(SHELL_BONE) != null) {
            render = setShellRender(0, SHELL_BONE);
        }
        return render;
    }

    /**
     * Draws the gun: poses every bone for the display's running animations, emits each visible bone into the buffer
     * for {@code renderType} and then draws each shell render at its bone's pose. {@link ShellRender#isSelf} is set
     * to whether this is a first-person pass for the duration. The bones are back at rest afterwards.
     */
    public void render(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        boolean wasSelf = ShellRender.isSelf;
        ShellRender.isSelf = transformType.firstPerson();
        try {
            resetPose();
            applyAnimations();
            MultiBufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            VertexConsumer consumer = buffers.getBuffer(renderType);
            Map<String, List<ShellRender>> byBone = new TreeMap<>();
            getShellRender(0);
            for (ShellRender render : shellRenders.values()) {
                byBone.computeIfAbsent(render.getBoneName(), b -> new ArrayList<>()).add(render);
            }
            List<ShellPose> shellPoses = new ArrayList<>();
            for (BedrockPart root : roots) {
                drawPart(root, poseStack, consumer, light, overlay, byBone, shellPoses);
            }
            for (ShellPose shell : shellPoses) {
                poseStack.pushPose();
                poseStack.last().pose().set(shell.pose);
                poseStack.last().normal().set(shell.normal);
                shell.render.render(poseStack, consumer, transformType, light, overlay, buffers);
                poseStack.popPose();
            }
        } finally {
            resetPose();
            ShellRender.isSelf = wasSelf;
        }
    }

    private record ShellPose(ShellRender render, Matrix4f pose, Matrix3f normal) {
    }

    private static void drawPart(BedrockPart part, PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            Map<String, List<ShellRender>> byBone, List<ShellPose> shellPoses) {
        if (!part.visible) {
            return;
        }
        poseStack.pushPose();
        part.translateAndRotateAndScale(poseStack);
        part.compile(poseStack.last(), consumer, part.illuminated ? FULL_BRIGHT : light, overlay, 1, 1, 1, 1);
        List<ShellRender> renders = part.name == null ? null : byBone.get(part.name);
        if (renders != null) {
            for (ShellRender render : renders) {
                shellPoses.add(new ShellPose(render, new Matrix4f(poseStack.last().pose()),
                        new Matrix3f(poseStack.last().normal())));
            }
        }
        for (BedrockPart child : part.children) {
            drawPart(child, poseStack, consumer, light, overlay, byBone, shellPoses);
        }
        poseStack.popPose();
    }

    /**
     * Applies every running or paused clip of the display's controller, in track order: translations add to the
     * bone's offset (blocks), rotations (quaternions) multiply its additional rotation, scales multiply its scale.
     */
    private void applyAnimations() {
        AnimationController controller = display == null || display.getAnimationStateMachine() == null
                ? null : display.getAnimationStateMachine().getAnimationController();
        if (controller == null) {
            return;
        }
        for (ObjectAnimationRunner runner : controller.getTracks().values()) {
            if (runner == null || runner.getAnimation() == null || !(runner.isRunning() || runner.isPausing())) {
                continue;
            }
            for (Map.Entry<String, List<ObjectAnimationChannel>> e : runner.getAnimation().getChannels().entrySet()) {
                BedrockPart part = getNode(e.getKey());
                if (part == null) {
                    continue;
                }
                for (ObjectAnimationChannel channel : e.getValue()) {
                    float[] v = runner.sample(channel);
                    if (v == null) {
                        continue;
                    }
                    switch (channel.type) {
                        case TRANSLATION -> {
                            part.offsetX += v[0];
                            part.offsetY += v[1];
                            part.offsetZ += v[2];
                        }
                        case ROTATION -> part.additionalQuaternion.mul(new Quaternionf(v[0], v[1], v[2], v[3]).normalize());
                        case SCALE -> {
                            part.xScale *= v[0];
                            part.yScale *= v[1];
                            part.zScale *= v[2];
                        }
                    }
                }
            }
        }
    }
}
