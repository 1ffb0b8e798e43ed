// Stand-in for TaCZ (not the real mod): a bedrock model of a round or spent shell.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

public class BedrockAmmoModel extends BedrockModel {
    public BedrockAmmoModel() {
    }

    public BedrockAmmoModel(BedrockPart... roots) {
        for (BedrockPart root : roots) {
            addRoot(root);
        }
    }

    /** The parts drawn for this model: its top-level bones. */
    public List<BedrockPart> getShouldRender() {
        return getRoots();
    }

    /** Draws the model under the current pose. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        for (BedrockPart part : getShouldRender()) {
            renderPart(part, poseStack, consumer, light, overlay);
        }
    }
}
