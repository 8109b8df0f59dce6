/*
 * Holds subtitle tracks by language key, keeping only usable entries in the input map's iteration
 * order, read-only afterwards.
 */
package de.soldadex.mccinema.video;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SubtitleCatalog {

    private final Map<String, SubtitleTrack> tracks;

    public SubtitleCatalog(Map<String, SubtitleTrack> tracks) {
        Map<String, SubtitleTrack> sanitized = new LinkedHashMap<>();
        tracks.forEach((language, track) -> {
            if (language != null && !language.isBlank() && track != null && !track.isEmpty()) {
                // Keys are stripped and lowercased, so " EN " and "en" collide and the first one
                // met wins.
                sanitized.putIfAbsent(language.strip().toLowerCase(Locale.ROOT), track);
            }
        });
        this.tracks = Collections.unmodifiableMap(sanitized);
    }

    public boolean isEmpty() {
        return tracks.isEmpty();
    }

    public List<String> names() {
        return List.copyOf(tracks.keySet());
    }

    public String firstName() {
        // Returns null when the catalog is empty.
        return tracks.keySet().stream().findFirst().orElse(null);
    }

    public SubtitleTrack get(String language) {
        if (language == null) {
            return null;
        }
        // Lowercases the lookup so "EN" finds "en", but does not strip spaces as the constructor
        // does.
        return tracks.get(language.toLowerCase(Locale.ROOT));
    }
}
