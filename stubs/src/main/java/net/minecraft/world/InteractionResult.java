// Stand-in for Minecraft's InteractionResult: the outcomes of an interaction, as plain constants.
package net.minecraft.world;

public sealed interface InteractionResult {
    Success SUCCESS = new Success("SUCCESS");
    Success SUCCESS_SERVER = new Success("SUCCESS_SERVER");
    Success CONSUME = new Success("CONSUME");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    /**
     * Holds only a name, unlike Minecraft's swing source and item context.
     */
    record Success(String name) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }
}
