// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override
    protected boolean copyDefaults() { return options.copyDefaults(); }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlain();
        if (options.copyDefaults() && getDefaults() != null) {
            for (String key : getDefaults().getKeys(true)) {
                if (!(getDefaults().get(key) instanceof ConfigurationSection) && !isSet(key)) {
                    YamlConfiguration merged = new YamlConfiguration();
                    merged.loadPlain(values);
                    merged.set(key, getDefaults().get(key));
                    values = merged.toPlain();
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) out.append("# ").append(line).append('\n');
        }
        if (!values.isEmpty()) out.append(yaml().dump(values));
        return out.toString();
    }

    private void loadPlain(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) set(String.valueOf(entry.getKey()), entry.getValue());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        // Comments in the text, header included, are dropped on load; Bukkit reads the header back
        // into the options.
        map.clear();
        if (loaded instanceof Map<?, ?> values) loadPlain(values);
        else if (loaded != null) throw new InvalidConfigurationException("Top level is not a map.", null);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            log("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            log("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    private static void log(String message) {
        if (Bukkit.getServer() != null) Bukkit.getLogger().severe(message);
        else System.err.println(message);
    }
}
