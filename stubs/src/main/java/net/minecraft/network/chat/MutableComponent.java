// Stand-in for Minecraft's MutableComponent: literal or translatable contents, a style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final String LANG_PATH = "assets/compoundvmod/lang/en_us.json";
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> language;

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) pattern = fallback;
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            // Here any letter fills an argument and an out-of-range index keeps the placeholder;
            // the game allows only %s and %%, and for another letter or a bad index shows the
            // whole pattern as is.
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                out.append(m.group());
                continue;
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(last)).toString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = Map.of();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = MutableComponent.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(LANG_PATH)) {
                if (in != null) {
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        Map<String, String> loaded = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                        if (loaded != null) language = loaded;
                    }
                }
            } catch (Exception e) {
                System.err.println("Could not read " + LANG_PATH + ": " + e);
            }
        }
        return language;
    }
}
