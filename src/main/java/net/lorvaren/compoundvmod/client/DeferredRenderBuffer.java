/*
 * Records vertices written through a VertexConsumer into keyed batches, then replays them into a
 * SubmitNodeCollector. getBuffer maps a render type, mode and order to one RecordingConsumer,
 * sized from the vertex count that batch key reached at an earlier submit, and callers chain
 * addVertex and setters on it. submit finishes every batch in first-request order and skips any
 * batch with invalid or incomplete quads. It replays the rest, each inside a PowerVfxSubmitPhase
 * begin/end pair, then reports totals to PowerVfxDiagnostics and clears all batches. Size hints
 * are static, so all instances share them.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Stores short-lived custom geometry in struct-of-arrays form and emits one
 * compact {@link net.minecraft.client.renderer.SubmitNodeCollector} callback
 * per recorded render batch.
 *
 * <p>A batch containing a non-finite position, UV, normal or line width, or
 * whose vertex count is not a multiple of four, is dropped and counted as
 * invalid.</p>
 */
public final class DeferredRenderBuffer {
    /**
     * Batch identity by record equality: getBuffer calls with equal order, mode and render type
     * return the same recorder.
     */
    private record BatchKey(int order, PowerVfxRenderMode mode, RenderType renderType) {}

    /**
     * On rejection the arrays and table are null and count is 0, so submit skips the batch but
     * still adds invalidVertices to its totals.
     */
    private record FinishedBatch(float[] positions, int[] colors, int[] attributes,
                                 Attributes[] table, int count, int invalidVertices) {}

    /**
     * One distinct set of per-vertex values other than position and colour; each vertex stores an
     * index into a table of these, so a set repeated across vertices is stored once.
     */
    private record Attributes(
            float u, float v, int overlayU, int overlayV, int lightU, int lightV,
            float normalX, float normalY, float normalZ, float lineWidth
    ) {
        boolean matches(float tu, float tv, int ou, int ov, int lu, int lv,
                        float nx, float ny, float nz, float lwidth) {
            return overlayU == ou && overlayV == ov && lightU == lu && lightV == lv
                    && same(u, tu) && same(v, tv) && same(normalX, nx)
                    && same(normalY, ny) && same(normalZ, nz) && same(lineWidth, lwidth);
        }

        /**
         * Compares raw bits, so NaN matches an identical NaN and 0.0 differs from -0.0, unlike ==.
         */
        private static boolean same(float a, float b) {
            return Float.floatToRawIntBits(a) == Float.floatToRawIntBits(b);
        }
    }

    /**
     * Values for the current vertex are staged in fields while it is open and written into the
     * arrays only by commit, which runs at the next addVertex or at finish; positions holds three
     * floats per vertex, colors and attributes one int each.
     */
    private static final class RecordingConsumer implements VertexConsumer {
        private float[] positions;
        private int[] colors;
        private int[] attributes;
        private final List<Attributes> table = new ArrayList<>();
        private int count;
        private boolean open;
        private int color;
        private float u;
        private float v;
        private float normalX;
        private float normalY;
        private float normalZ;
        private float lineWidth;
        private int overlayU;
        private int overlayV;
        private int lightU;
        private int lightV;
        private boolean currentInvalid;
        private int invalid;
        private Attributes last;
        private int lastIndex;

        RecordingConsumer(int hint) {
            // Capacity is the hint plus one eighth, but at least 256; for example a hint of 1000
            // gives 1125 vertices and 3375 position floats.
            int capacity = Math.max(256, hint + (hint >> 3));
            positions = new float[capacity * 3];
            colors = new int[capacity];
            attributes = new int[capacity];
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The previous vertex must be committed before count moves, because commit writes to
            // index count - 1.
            commit();
            // When full, all three arrays double together, for example from 256 to 512 vertices,
            // keeping positions at three times the colour length.
            if (count == colors.length) {
                int capacity = colors.length << 1;
                positions = Arrays.copyOf(positions, capacity * 3);
                colors = Arrays.copyOf(colors, capacity);
                attributes = Arrays.copyOf(attributes, capacity);
            }
            positions[count * 3] = x;
            positions[count * 3 + 1] = y;
            positions[count * 3 + 2] = z;
            count++;
            open = true;
            // Defaults for anything the caller does not set: opaque white, no overlay, light 240,
            // an upward normal and width 1.
            color = 0xffffffff;
            u = v = 0f;
            overlayU = overlayV = 0;
            lightU = lightV = 240;
            normalX = 0f;
            normalY = 1f;
            normalZ = 0f;
            lineWidth = 1f;
            // The invalid flag restarts with each vertex; the setters below can only raise it,
            // never clear it.
            currentInvalid = !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            requireOpen();
            // Packs ARGB with each channel masked to 8 bits; r=255, g=0, b=0, a=128 gives
            // 0x80FF0000.
            color = (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
            return this;
        }

        @Override
        public VertexConsumer setColor(int packedColor) {
            requireOpen();
            color = packedColor;
            return this;
        }

        @Override
        public VertexConsumer setUv(float tu, float tv) {
            requireOpen();
            u = tu;
            v = tv;
            if (!Float.isFinite(tu) || !Float.isFinite(tv)) currentInvalid = true;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int tu, int tv) {
            requireOpen();
            overlayU = tu;
            overlayV = tv;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int tu, int tv) {
            requireOpen();
            lightU = tu;
            lightV = tv;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            requireOpen();
            normalX = x;
            normalY = y;
            normalZ = z;
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                currentInvalid = true;
            }
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            requireOpen();
            lineWidth = width;
            if (!Float.isFinite(width)) currentInvalid = true;
            return this;
        }

        private void requireOpen() {
            // Thrown when a setter runs before the first addVertex, or after commit has closed the
            // vertex.
            if (!open) throw new IllegalStateException("Vertex attributes were supplied before addVertex");
        }

        private void commit() {
            // With no open vertex there is nothing to write, so a second call before another
            // addVertex does nothing.
            if (!open) return;
            colors[count - 1] = color;
            attributes[count - 1] = attributeIndex();
            // Counts invalid vertices; finish rejects the whole batch if any vertex was invalid.
            if (currentInvalid) invalid++;
            open = false;
            currentInvalid = false;
        }

        private int attributeIndex() {
            // Fast path for consecutive vertices sharing one attribute set; otherwise a linear
            // scan over the table runs, then a new entry is appended.
            if (last != null && last.matches(u, v, overlayU, overlayV, lightU, lightV,
                    normalX, normalY, normalZ, lineWidth)) return lastIndex;
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i).matches(u, v, overlayU, overlayV, lightU, lightV,
                        normalX, normalY, normalZ, lineWidth)) {
                    last = table.get(i);
                    lastIndex = i;
                    return i;
                }
            }
            last = new Attributes(u, v, overlayU, overlayV, lightU, lightV,
                    normalX, normalY, normalZ, lineWidth);
            lastIndex = table.size();
            table.add(last);
            return lastIndex;
        }

        private FinishedBatch finish() {
            commit();
            // count & 3 is the count modulo four; 10 vertices leave 2 over, so the batch is
            // rejected and reports invalid + 2.
            int incompleteTail = count & 3;
            if (invalid != 0 || incompleteTail != 0) {
                return new FinishedBatch(null, null, null, null, 0, invalid + incompleteTail);
            }
            // The arrays are handed over as they are and may be longer than count; the replay
            // reads only the first count entries.
            return new FinishedBatch(
                    positions, colors, attributes, table.toArray(Attributes[]::new), count, 0);
        }
    }

    /**
     * Last raw vertex count per hint key, shared across every instance.
     */
    private static final Map<String, Integer> SIZE_HINTS = new ConcurrentHashMap<>();

    private final String diagnosticsSource;
    /**
     * Insertion order is first-request order, which is the order submit emits batches in.
     */
    private final Map<BatchKey, RecordingConsumer> batches = new LinkedHashMap<>();

    public DeferredRenderBuffer() {
        this("unclassified");
    }

    public DeferredRenderBuffer(String diagnosticsSource) {
        // A null or blank source falls back to "unclassified".
        this.diagnosticsSource = diagnosticsSource == null || diagnosticsSource.isBlank()
                ? "unclassified" : diagnosticsSource;
    }

    /**
     * Infers the render mode from the render type.
     */
    public VertexConsumer getBuffer(RenderType renderType) {
        PowerVfxRenderMode mode = PowerVfxRenderTypes.semanticOf(renderType);
        return getBuffer(renderType, mode, mode.defaultOrder());
    }

    public VertexConsumer getBuffer(PowerVfxRenderMode mode, Identifier texture) {
        return getBuffer(mode, texture, mode.defaultOrder());
    }

    public VertexConsumer getBuffer(PowerVfxRenderMode mode, Identifier texture, int order) {
        return getBuffer(PowerVfxRenderTypes.forMode(mode, texture), mode, order);
    }

    private VertexConsumer getBuffer(RenderType renderType, PowerVfxRenderMode mode, int order) {
        BatchKey key = new BatchKey(order, mode, renderType);
        // With no earlier submit for this hint key the hint is 0, which gives the minimum capacity
        // of 256.
        return batches.computeIfAbsent(key,
                ignored -> new RecordingConsumer(SIZE_HINTS.getOrDefault(hintKey(ignored), 0)));
    }

    private String hintKey(BatchKey key) {
        // The hint key leaves out the render type, so batches differing only in render type, such
        // as texture, overwrite one shared hint.
        return diagnosticsSource + "/" + key.mode().name() + "/" + key.order();
    }

    /** No-op; recorded geometry is emitted by {@link #submit}. */
    public void endBatch() {
    }

    /** No-op; recorded geometry is emitted by {@link #submit}. */
    public void endBatch(RenderType renderType) {
    }

    /**
     * Emits recorded batches in caller-controlled order and clears the recorder
     * for reuse. Every batch is submitted with a fresh pose stack, so a push
     * imbalance in one geometry callback cannot affect the next batch.
     */
    public void submit(SubmitNodeCollector collector) {
        int submittedBatches = 0;
        int submittedVertices = 0;
        int invalidVertices = 0;
        Map<PowerVfxRenderMode, Integer> verticesByMode = new EnumMap<>(PowerVfxRenderMode.class);
        for (Map.Entry<BatchKey, RecordingConsumer> entry : batches.entrySet()) {
            BatchKey key = entry.getKey();
            RecordingConsumer recording = entry.getValue();
            // finish commits the still-open last vertex before the batch is judged.
            FinishedBatch finished = recording.finish();
            // The hint stores the raw count, including vertices of a rejected batch.
            SIZE_HINTS.put(hintKey(key), recording.count);
            invalidVertices += finished.invalidVertices();
            if (finished.count() == 0) continue;
            submittedBatches++;
            submittedVertices += finished.count();
            verticesByMode.merge(key.mode(), finished.count(), Integer::sum);
            // The finally block ensures end runs even if submitCustomGeometry throws.
            PowerVfxSubmitPhase.begin(key.mode().pastTranslucentTerrain());
            try {
                collector.order(key.order()).submitCustomGeometry(
                        new PoseStack(), key.renderType(), (pose, output) -> {
                            float[] positions = finished.positions();
                            int[] colors = finished.colors();
                            int[] attributes = finished.attributes();
                            Attributes[] table = finished.table();
                            int count = finished.count();
                            // Each replayed vertex sets every attribute explicitly from its table
                            // entry, so the output receives no defaults of its own.
                            for (int i = 0; i < count; i++) {
                                Attributes a = table[attributes[i]];
                                output.addVertex(
                                                positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])
                                        .setColor(colors[i])
                                        .setUv(a.u, a.v)
                                        .setUv1(a.overlayU, a.overlayV)
                                        .setUv2(a.lightU, a.lightV)
                                        .setNormal(a.normalX, a.normalY, a.normalZ)
                                        .setLineWidth(a.lineWidth);
                            }
                        });
            } finally {
                PowerVfxSubmitPhase.end();
            }
        }
        // Reported once per submit, even when every batch was empty or rejected.
        PowerVfxDiagnostics.record(
                diagnosticsSource, submittedBatches, submittedVertices, invalidVertices,
                verticesByMode);
        // Dropping the recorders makes the next frame's getBuffer calls create fresh ones sized
        // from the hints just stored.
        batches.clear();
    }
}
