/*
 * Renders TheThingEntity as a mob with one fixed texture, a 0.88 shadow radius and an emissive
 * eyes layer. Each frame, extractRenderState copies the entity's animation fields into a
 * TheThingRenderState and advances a smoothed climb-lean value kept per entity id. setupRotations
 * then reads that value to pitch the body forward. The lean map is shared by every entity this
 * renderer draws, and setupRotations depends on extractRenderState having already filled
 * climbTilt.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.entity.TheThingEntity;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class TheThingRenderer extends MobRenderer<TheThingEntity, TheThingRenderState, TheThingModel> {

    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("compoundvmod", "the_thing"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/the_thing/the_thing.png");

    // Per-entity smoothed wall-run tilt (the climb lean eases in/out rather than
    // snapping). Keyed by entity id; cleared when it grows past 64 entries.
    private final Map<Integer, Float> climbTilts = new HashMap<>();

    public TheThingRenderer(EntityRendererProvider.Context context) {
        super(context, new TheThingModel(context.bakeLayer(MODEL_LAYER)), 0.88f);
        this.addLayer(new TheThingEyesLayer(this));
    }

    @Override
    public TheThingRenderState createRenderState() {
        return new TheThingRenderState();
    }

    @Override
    public void extractRenderState(TheThingEntity entity, TheThingRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.animState = entity.getState();
        state.previousAnimState = entity.getPreviousState();
        state.variant = entity.getVariant();
        state.animTime = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.stateTicks = entity.getStateTicks();
        state.adaptation = entity.getAdaptation();
        state.coiling = entity.isCoiling();
        // Wall-run lean: drives a forward tilt in setupRotations.
        boolean climbing = entity.horizontalCollision && !entity.onGround()
                && entity.getDeltaMovement().y > -0.35 && !entity.isInWater();
        // Exponential ease: each call moves the lean 22% of the way toward 1 while climbing and
        // toward 0 otherwise, so climbing gives 0, then 0.22, then about 0.39. Below 0.01 the
        // entry is removed, so idle entities leave the map.
        float tilt = climbTilts.getOrDefault(entity.getId(), 0.0f);
        tilt += ((climbing ? 1.0f : 0.0f) - tilt) * 0.22f;   // smoothed ease in/out
        if (tilt < 0.01f) {
            climbTilts.remove(entity.getId());
            tilt = 0.0f;
        } else {
            climbTilts.put(entity.getId(), tilt);
        }
        state.climbTilt = tilt;
        state.climbYaw = entity.yBodyRot;
        // Clearing drops every stored lean, so a climbing entity restarts its ease from 0 on its
        // next extraction.
        if (climbTilts.size() > 64) {
            climbTilts.clear();                              // cap churn from sparse ids
        }
    }

    @Override
    protected void setupRotations(TheThingRenderState state, PoseStack poseStack, float bodyRot, float entityScale) {
        super.setupRotations(state, poseStack, bodyRot, entityScale);
        // Matches the 0.01 cutoff in extractRenderState, which stores exactly 0 below it.
        if (state.climbTilt > 0.01f) {
            // Lean into a prone wall-run: pitch forward about the hips + a small offset.
            float tilt = state.climbTilt * 78.0f;            // degrees toward horizontal
            // Translating up, rotating and translating back pivots the pitch about a point 1.1
            // blocks up instead of the feet. At full lean the pitch is 78 degrees and z shifts by
            // -0.35.
            poseStack.translate(0, 1.1f, 0);                 // pivot at ~hip height
            poseStack.mulPose(Axis.XP.rotationDegrees(tilt));
            poseStack.translate(0, -1.1f, state.climbTilt * -0.35f);
        }
    }

    @Override
    public Identifier getTextureLocation(TheThingRenderState state) {
        return TEXTURE;
    }
}
