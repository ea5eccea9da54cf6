/*
 * Only four sounds exist, so any other key gives null from Registry.SOUNDS.
 */
package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.LinkedHashMap;
import java.util.Map;

public final class Sound {
    private static final Map<NamespacedKey, Sound> ALL = new LinkedHashMap<>();

    public static final Sound UI_BUTTON_CLICK = add("ui.button.click");
    public static final Sound ENTITY_PLAYER_LEVELUP = add("entity.player.levelup");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = add("entity.experience_orb.pickup");
    public static final Sound ENTITY_VILLAGER_NO = add("entity.villager.no");

    private final NamespacedKey key;

    private Sound(NamespacedKey key) { this.key = key; }

    private static Sound add(String key) {
        Sound s = new Sound(NamespacedKey.minecraft(key));
        ALL.put(s.key, s);
        return s;
    }

    static Map<NamespacedKey, Sound> all() { return ALL; }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.getKey(); }
}
