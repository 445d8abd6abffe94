/*
 * Registers three persistent attachment types through Fabric's attachment API. Each type is saved
 * with its state's codec and given a fixed initial value when none is stored. The path state and
 * the curse echo memory are copied on death, while the curse is not.
 */
package net.lorvaren.compoundvmod.blood;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.minecraft.resources.Identifier;

public final class BloodPathAttachments {
    public static final AttachmentType<BloodPathState> STATE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_path_state"),
            builder -> builder.persistent(BloodPathState.CODEC)
                    .copyOnDeath()
                    .initializer(() -> BloodPathState.DORMANT));

    /** Body-bound: not copied on death. */
    public static final AttachmentType<BloodCurseState> CURSE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_veins_curse"),
            builder -> builder.persistent(BloodCurseState.CODEC)
                    .initializer(() -> BloodCurseState.UNMIGRATED));

    /** Copied on death, so the echo memory survives respawn. */
    public static final AttachmentType<BloodCurseEchoMemory> CURSE_ECHO = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_curse_echo_memory"),
            builder -> builder.persistent(BloodCurseEchoMemory.CODEC)
                    .copyOnDeath()
                    .initializer(() -> BloodCurseEchoMemory.EMPTY));

    private BloodPathAttachments() {}

    /**
     * Calling this static method forces class initialization, which runs the three
     * AttachmentRegistry.create calls above before validating the path codec and logging.
     */
    public static void register() {
        BloodPathState.validateCodec();
        CompoundvMod.LOGGER.info("Registering persistent Mary memory and body-bound Veins curse");
    }
}
