/*
 * Remembers a subtitle choice for each video, namely whether subtitles are on and which track, in
 * video-subtitles.yml in the plugin data folder. A video's key is the SHA-256 hex of its identity:
 * the path relative to the videos folder when the file is inside it, otherwise the canonical path,
 * with forward slashes and lower case on Windows. The constructor loads the file into the maps;
 * get reads from them, and save updates them and rewrites the whole file.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.MCCinema;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SubtitleSettingsManager {

    private final MCCinema plugin;
    private final File dataFile;

    public record Setting(boolean enabled, String track) {
        public static final Setting DEFAULT = new Setting(false, null);
    }

    private final Map<String, Setting> settings = new HashMap<>();
    /**
     * Readable identity for each key, written as the source field next to the setting.
     */
    private final Map<String, String> sources = new HashMap<>();

    public SubtitleSettingsManager(MCCinema plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "video-subtitles.yml");
        load();
    }

    /**
     * Videos with no stored entry get the caller's default, not Setting.DEFAULT.
     */
    public synchronized Setting get(File video, Setting defaultSetting) {
        return settings.getOrDefault(key(video), defaultSetting);
    }

    public synchronized boolean save(File video, Setting setting) {
        String id = key(video);
        settings.put(id, setting);
        sources.put(id, identity(video));
        // The file is rebuilt from the whole map, so entries loaded at startup survive each save.
        // A null track removes the track key, and load reads it back as null.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Setting> entry : settings.entrySet()) {
            String path = "videos." + entry.getKey();
            config.set(path + ".source", sources.get(entry.getKey()));
            config.set(path + ".enabled", entry.getValue().enabled());
            config.set(path + ".track", entry.getValue().track());
        }
        try {
            config.save(dataFile);
            return true;
        } catch (IOException error) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not save subtitle settings", error);
            return false;
        }
    }

    private void load() {
        if (!dataFile.isFile()) return;
        ConfigurationSection videos = YamlConfiguration.loadConfiguration(dataFile).getConfigurationSection("videos");
        if (videos == null) return;
        for (String id : videos.getKeys(false)) {
            ConfigurationSection entry = videos.getConfigurationSection(id);
            if (entry == null) continue;
            settings.put(id, new Setting(entry.getBoolean("enabled", false), entry.getString("track")));
            // An entry without a source falls back to the key itself.
            sources.put(id, entry.getString("source", id));
        }
    }

    /**
     * Because the identity uses canonical paths, different paths to the same file give the same
     * key. The SHA-256 algorithm ships with every Java platform, so the exception branch only
     * wraps a platform failure.
     */
    String key(File video) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity(video).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception error) {
            throw new IllegalStateException("Could not identify video file", error);
        }
    }

    String identity(File video) {
        try {
            Path videos = new File(plugin.getDataFolder(), "videos").getCanonicalFile().toPath();
            Path source = video.getCanonicalFile().toPath();
            String value = source.startsWith(videos) ? videos.relativize(source).toString() : source.toString();
            value = value.replace('\\', '/');
            // Windows paths are case-insensitive, so compare them in lower case
            return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win") ? value.toLowerCase(java.util.Locale.ROOT) : value;
        } catch (IOException error) {
            // When canonical resolution fails, the absolute path is used without relativizing or
            // lower-casing, so its key can differ from the one the normal path would give.
            return video.getAbsolutePath().replace('\\', '/');
        }
    }
}
