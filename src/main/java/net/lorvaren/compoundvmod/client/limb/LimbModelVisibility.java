/*
 * Hides the arm and leg parts of a humanoid model whose limb is marked detached, plus the matching
 * sleeve and pants layers on player models. It returns a scope whose close puts back the
 * visibility flags it saved, so one model render can be wrapped in try-with-resources. When there
 * is nothing to hide, a shared scope with an empty map is returned and closing it changes nothing.
 */
package net.lorvaren.compoundvmod.client.limb;

import java.util.IdentityHashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.limb.LimbRegion;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Scoped hiding of the parts a humanoid model renders for a state whose limb is
 * detached.
 */
public final class LimbModelVisibility implements AutoCloseable
{
    /**
     * Shared no-op scope; hide is only ever called on freshly created scopes, so its map stays
     * empty.
     */
    private static final LimbModelVisibility NONE = new LimbModelVisibility();

    /**
     * Keyed by part identity, mapping each hidden part to the visible flag it had before this
     * scope touched it.
     */
    private final Map<ModelPart, Boolean> previous = new IdentityHashMap<>();

    private LimbModelVisibility()
    {
    }

    /** Hide the limbs a living state reports detached onto {@code model}. */
    public static LimbModelVisibility apply(final Model<?> model, final Object renderState)
    {
        if (model instanceof HumanoidModel<?> && renderState instanceof LivingEntityRenderState living)
        {
            // The render state may carry no limb data; a null from getData falls through to the
            // overload below, which returns NONE.
            return apply(model, living.getData(LimbRenderState.KEY));
        }

        return NONE;
    }

    /** Hide the detached parts of {@code limbs} on {@code model} until closed. */
    public static LimbModelVisibility apply(final Model<?> model, final LimbRenderState limbs)
    {
        // A zero detached mask returns NONE without allocating, which covers the common case of
        // intact entities.
        if (!(model instanceof HumanoidModel<?> humanoid) || limbs == null || limbs.detachedMask() == 0)
        {
            return NONE;
        }

        final LimbModelVisibility scope = new LimbModelVisibility();
        scope.hide(humanoid.leftArm, limbs.detached(LimbRegion.LEFT_ARM));
        scope.hide(humanoid.rightArm, limbs.detached(LimbRegion.RIGHT_ARM));
        scope.hide(humanoid.leftLeg, limbs.detached(LimbRegion.LEFT_LEG));
        scope.hide(humanoid.rightLeg, limbs.detached(LimbRegion.RIGHT_LEG));

        if (model instanceof PlayerModel player)
        {
            scope.hide(player.leftSleeve, limbs.detached(LimbRegion.LEFT_ARM));
            scope.hide(player.rightSleeve, limbs.detached(LimbRegion.RIGHT_ARM));
            scope.hide(player.leftPants, limbs.detached(LimbRegion.LEFT_LEG));
            scope.hide(player.rightPants, limbs.detached(LimbRegion.RIGHT_LEG));
        }

        return scope;
    }

    private void hide(final ModelPart part, final boolean hidden)
    {
        if (hidden)
        {
            // putIfAbsent keeps the first saved value, so hiding the same part twice cannot record
            // false as its original state.
            this.previous.putIfAbsent(part, part.visible);
            part.visible = false;
        }
    }

    @Override
    public void close()
    {
        // Restores every saved flag, including parts that were already invisible before, which
        // stay invisible.
        this.previous.forEach((part, visible) -> part.visible = visible);
    }
}
