// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** Keys to values; the stand-in host saves a player's container with the player's data. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value of another type gives null here; the real container throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    /** The raw entries, for the host's save/load. */
    public Map<NamespacedKey, Object> entries() { return values; }
}
