/*
 * Two shared, immutable serializers back three static methods. color and colorList parse ampersand
 * text into components. colorTitle parses the same text and writes it back with the section sign,
 * so one config string can feed either a component API or a string-only title.
 */
package me.torvirel.frozenorders.utils;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns config strings with '&' colour codes and "&#RRGGBB" hex colours into Adventure components,
 * or into section-sign text for inventory titles.
 */
public final class ColorUtil {

    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder()
            .character('&').hexColors().build();
    /**
     * Writes hex colours in the repeated-x form: a section-sign x, then each hex digit behind its
     * own section sign.
     */
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private ColorUtil() {
    }

    public static Component color(String text) {
        // Null becomes an empty component instead of reaching the serializer.
        return AMPERSAND.deserialize(text == null ? "" : text);
    }

    public static List<Component> colorList(List<String> lines) {
        List<Component> out = new ArrayList<>();
        // A null list yields an empty mutable list, and null entries become empty components
        // through color.
        if (lines != null) for (String line : lines) out.add(color(line));
        return out;
    }

    public static String colorTitle(String text) {
        return SECTION.serialize(AMPERSAND.deserialize(text == null ? "" : text));
    }
}
