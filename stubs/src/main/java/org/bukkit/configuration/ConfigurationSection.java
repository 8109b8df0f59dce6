// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dot-separated paths; missing values fall back to the defaults' section. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    protected ConfigurationSection defaultsOf() {
        ConfigurationSection defaults = root.getDefaultSection();
        if (defaults == null || defaults == this) return null;
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    /** The root's defaults; only the file configuration has them. */
    public ConfigurationSection getDefaultSection() { return null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultsOf();
        if (defaults != null && root.copyDefaults()) keys.addAll(defaults.getKeys(deep));
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String sub : section.getKeys(true)) keys.add(entry.getKey() + "." + sub);
            }
        }
        return keys;
    }

    protected boolean copyDefaults() { return false; }

    /**
     * Only values stored in this configuration count, even with copyDefaults on; in Bukkit,
     * copyDefaults makes isSet also report paths that exist only in the defaults.
     */
    public boolean isSet(String path) { return getOwn(path) != null; }

    private Object getOwn(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.getOwn(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object own = getOwn(path);
        if (own != null) return own;
        ConfigurationSection defaults = defaultsOf();
        return defaults == null ? null : defaults.get(path);
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else if (value instanceof Map<?, ?> m) createSection(path, m);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection section;
        if (map.get(head) instanceof ConfigurationSection existing) {
            section = existing;
        } else {
            if (value == null) return;
            section = createSection(head);
        }
        section.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            ConfigurationSection section = child instanceof ConfigurationSection s ? s : createSection(path.substring(0, dot));
            return section.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection(root, this.path.isEmpty() ? path : this.path + "." + path);
        map.put(path, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) section.set(String.valueOf(entry.getKey()), entry.getValue());
        return section;
    }

    /**
     * Where only the defaults hold a section at this path, the defaults' own section comes back,
     * so writes to it change the defaults; Bukkit instead creates a new empty section at the path
     * in this configuration.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = getOwn(path);
        if (value instanceof ConfigurationSection section) return section;
        if (value != null) return null;
        ConfigurationSection defaults = defaultsOf();
        return defaults == null ? null : defaults.getConfigurationSection(path);
    }

    public String getString(String path) { return getString(path, defaultString(path)); }

    private String defaultString(String path) {
        ConfigurationSection defaults = defaultsOf();
        return defaults == null ? null : defaults.getString(path);
    }

    public String getString(String path, String def) {
        Object value = getOwn(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) { return getInt(path, get(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return getOwn(path) instanceof Number n ? n.intValue() : parse(path, def).intValue(); }

    public double getDouble(String path) { return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0d); }

    public double getDouble(String path, double def) { return getOwn(path) instanceof Number n ? n.doubleValue() : parse(path, def).doubleValue(); }

    private Number parse(String path, Number def) {
        Object value = getOwn(path);
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String path, boolean def) { return getOwn(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) result.add(String.valueOf(o));
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Number n) result.add(n.intValue());
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        }
        return result;
    }

    /** Plain maps and lists, for writing out. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue() instanceof ConfigurationSection s ? s.toPlain() : entry.getValue());
        }
        return out;
    }
}
