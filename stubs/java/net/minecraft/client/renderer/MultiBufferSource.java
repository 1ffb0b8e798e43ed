// Stand-in for Minecraft (not the real game): hands out a vertex buffer per render type and counts what was drawn.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        /** Vertices drawn per render type since the last reset, counted when a batch ends. */
        public final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return open.computeIfAbsent(type, t -> new BufferBuilder()); }

        public void endBatch() {
            open.forEach((t, b) -> drawn.merge(t, b.positions.size(), Integer::sum));
            open.clear();
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = open.remove(type);
            if (b != null) drawn.merge(type, b.positions.size(), Integer::sum);
        }
    }
}
