/*
 * Loads named sound entries from sounds.yml in the plugin data folder into a map, then plays them
 * on request, either to one player at that player's position or at a world location. The
 * constructor loads the file once, and reload rebuilds the map from scratch. Both play methods
 * look the key up case-insensitively and skip unknown or disabled entries. They turn the stored
 * name into a Sound through a registry lookup on every call.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SoundManager {

    private final FrozenOrders plugin;
    /**
     * Keys are the lowercased child names of the sounds section. The whole map is replaced on
     * every load.
     */
    private final Map<String, SoundConfig> sounds = new HashMap<>();

    public SoundManager(FrozenOrders plugin) {
        this.plugin = plugin;
        loadSounds();
    }

    public void reload() {
        loadSounds();
    }

    private void loadSounds() {
        // Clearing first means a missing file or section leaves no sounds at all, rather than
        // stale ones from an earlier load.
        sounds.clear();
        File file = new File(plugin.getDataFolder(), "sounds.yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("sounds");
        if (section == null) {
            return;
        }
        // Only direct children of sounds are read. A child that is a plain value rather than a
        // section is skipped.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            // The defaults are enabled, the button-click sound name, and volume and pitch of 1.0.
            // Doubles are narrowed to float for the Bukkit play calls.
            boolean enabled = entry.getBoolean("enabled", true);
            String soundName = entry.getString("sound", "ui.button.click");
            float volume = (float) entry.getDouble("volume", 1.0);
            float pitch = (float) entry.getDouble("pitch", 1.0);
            // Two entries whose names differ only in case collapse into one key, and the one read
            // later wins.
            sounds.put(key.toLowerCase(), new SoundConfig(enabled, soundName, volume, pitch));
        }
    }

    public void playSound(Player player, String key) {
        if (player == null || key == null) {
            return;
        }
        SoundConfig config = sounds.get(key.toLowerCase());
        if (config == null || !config.enabled) {
            return;
        }
        // The name is resolved on each play, so an unknown sound name makes every call a silent
        // no-op.
        Sound sound = resolve(config.soundName);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, config.volume, config.pitch);
        }
    }

    public void playSound(Location location, String key) {
        // A location with no world has nowhere to play, so it is dropped here.
        if (location == null || location.getWorld() == null || key == null) {
            return;
        }
        SoundConfig config = sounds.get(key.toLowerCase());
        if (config == null || !config.enabled) {
            return;
        }
        Sound sound = resolve(config.soundName);
        if (sound != null) {
            location.getWorld().playSound(location, sound, config.volume, config.pitch);
        }
    }

    /**
     * Tries three spellings in the minecraft namespace: the trimmed lowercase name, then that name
     * with underscores turned to dots, then with dots turned to underscores. For example,
     * "UI_BUTTON_CLICK" is looked up first as "ui_button_click" and then as "ui.button.click".
     * Returns null if none of them match.
     */
    private Sound resolve(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String search = name.toLowerCase().trim();
        try {
            Sound sound = Registry.SOUNDS.get(NamespacedKey.minecraft(search));
            if (sound != null) {
                return sound;
            }
            sound = Registry.SOUNDS.get(NamespacedKey.minecraft(search.replace('_', '.')));
            if (sound != null) {
                return sound;
            }
            return Registry.SOUNDS.get(NamespacedKey.minecraft(search.replace('.', '_')));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds one sounds.yml entry with immutable fields. The sound name is kept as text and
     * resolved at play time.
     */
    private static class SoundConfig {
        final boolean enabled;
        final String soundName;
        final float volume;
        final float pitch;

        SoundConfig(boolean enabled, String soundName, float volume, float pitch) {
            this.enabled = enabled;
            this.soundName = soundName;
            this.volume = volume;
            this.pitch = pitch;
        }
    }
}
