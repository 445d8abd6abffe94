// Stand-in for Minecraft's Options: the vanilla key mappings plus the Fabric-registered ones, the camera type and a few plain options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

/**
 * No options file is loaded or saved, unlike Minecraft. keyMappings holds only the mappings built
 * here plus the Fabric ones registered before this constructor runs, not vanilla's full set such
 * as drop, chat or swap hands.
 */
public class Options {
    public final KeyMapping keyUp = key("key.forward", InputConstants.KEY_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", InputConstants.KEY_A, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = key("key.back", InputConstants.KEY_S, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = key("key.right", InputConstants.KEY_D, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", InputConstants.KEY_SPACE, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", InputConstants.KEY_LSHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = key("key.sprint", InputConstants.KEY_LCONTROL, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = key("key.inventory", InputConstants.KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            InputConstants.MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            InputConstants.MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPlayerList = key("key.playerlist", InputConstants.KEY_TAB, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public final KeyMapping[] keyMappings;
    public boolean hideGui;
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = key("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, KeyMapping.Category.INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint, keyInventory, keyPlayerList));
        all.addAll(List.of(keyHotbarSlots));
        all.addAll(KeyMappingHelper.registered());
        keyMappings = all.toArray(new KeyMapping[0]);
    }

    private static KeyMapping key(String name, int code, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, category);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }
}
