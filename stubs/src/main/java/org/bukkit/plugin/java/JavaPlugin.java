// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /** What the host hands to the next plug-in constructed (as the real plug-in class loader does). */
    public record Setup(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                        Logger logger, LifecycleEventManager<Plugin> lifecycle) {}

    private static Setup pending;

    public static void prepare(Setup setup) { pending = setup; }

    private final Setup setup;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        if (pending == null) throw new IllegalStateException("JavaPlugin requires the host's plug-in loader");
        setup = pending;
        pending = null;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host: switches the plug-in on or off, calling onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return setup.dataFolder(); }
    @Override public final PluginDescriptionFile getDescription() { return setup.description(); }
    public final Server getServer() { return setup.server(); }
    @Override public final Logger getLogger() { return setup.logger(); }
    @Override public final String getName() { return setup.description().getName(); }
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return setup.lifecycle(); }

    public InputStream getResource(String filename) {
        try {
            URL url = setup.classLoader().getResource(filename);
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ignored) {
                // no defaults then
            }
        }
        config = loaded;
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        // Returns silently; the real method logs a warning that the file already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + out + ": " + e.getMessage());
        }
    }
}
