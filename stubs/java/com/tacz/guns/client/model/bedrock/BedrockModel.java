// Stand-in for TaCZ (not the real mod): a tree of bedrock bones with a name index.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class BedrockModel {
    /** Light value for full brightness. */
    public static final int FULL_BRIGHT = 0xF000F0;

    protected final List<BedrockPart> roots = new ArrayList<>();

    public BedrockModel() {
    }

    /** Host set-up: adds a top-level bone (with its subtree). */
    public BedrockModel addRoot(BedrockPart root) {
        roots.add(root);
        return this;
    }

    public List<BedrockPart> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    /**
     * Every named bone, by name, in depth-first order from the roots; the first bone with a name wins. Built from the
     * tree as it is now, so bones added later are found too.
     */
    public Map<String, BedrockPart> getIndexBones() {
        Map<String, BedrockPart> index = new LinkedHashMap<>();
        for (BedrockPart root : roots) {
            index(root, index);
        }
        return index;
    }

    @Nullable
    public BedrockPart getNode(String name) {
        if (name == null) {
            return null;
        }
        for (BedrockPart root : roots) {
            BedrockPart found = find(root, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts every bone back to its rest pose. */
    public void resetPose() {
        for (BedrockPart root : roots) {
            reset(root);
        }
    }

    /** Draws a bone and its visible children, each posed with translateAndRotateAndScale. */
    public static void renderPart(BedrockPart part, PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        if (!part.visible) {
            return;
        }
        poseStack.pushPose();
        part.translateAndRotateAndScale(poseStack);
        part.compile(poseStack.last(), consumer, part.illuminated ? FULL_BRIGHT : light, overlay, 1, 1, 1, 1);
        for (BedrockPart child : part.children) {
            renderPart(child, poseStack, consumer, light, overlay);
        }
        poseStack.popPose();
    }

    private static void index(BedrockPart part, Map<String, BedrockPart> index) {
        if (part.name != null) {
            index.putIfAbsent(part.name, part);
        }
        for (BedrockPart child : part.children) {
            index(child, index);
        }
    }

    @Nullable
    private static BedrockPart find(BedrockPart part, String name) {
        if (name.equals(part.name)) {
            return part;
        }
        for (BedrockPart child : part.children) {
            BedrockPart found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void reset(BedrockPart part) {
        part.resetPose();
        for (BedrockPart child : part.children) {
            reset(child);
        }
    }
}
