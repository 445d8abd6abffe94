// Stand-in for Minecraft's LanguageManager: the selected language is always en_us.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        // This value is fixed here, while Minecraft returns the language the player selected.
        return "en_us";
    }
}
