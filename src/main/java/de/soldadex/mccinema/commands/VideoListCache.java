/*
 * Keeps a JSON file in the videos directory that caches media details for each file, keyed by file
 * name. An entry is valid only while the file's size and modification time still match and the
 * entry is less than seven days old. The file is read lazily on first access, and changes only
 * mark the cache dirty until save writes them back through a temporary file and a move. Every
 * non-private method is synchronized on the instance, so the map and flags are guarded by one
 * lock.
 */
package de.soldadex.mccinema.commands;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.soldadex.mccinema.download.YoutubeDownloadManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VideoListCache {

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private final Path path;
    private final Map<String, Entry> entries = new HashMap<>();
    private boolean loaded;
    /**
     * Set by put or retain and cleared after a successful save.
     */
    private boolean dirty;

    VideoListCache(File videosDirectory) {
        this.path = videosDirectory.toPath().resolve(".mcc-video-info-cache.json");
    }

    synchronized YoutubeDownloadManager.MediaDetails get(File file) {
        load();
        Entry entry = entries.get(file.getName());
        // A different length, a different last-modified time or an age above MAX_AGE_MS counts as
        // a miss. For example, a file rewritten in place with a new size returns null until it is
        // put again.
        if (entry == null || entry.size != file.length() || entry.modified != file.lastModified()
                || System.currentTimeMillis() - entry.cachedAt > MAX_AGE_MS) {
            return null;
        }
        return entry.details;
    }

    synchronized void put(File file, YoutubeDownloadManager.MediaDetails details) {
        // Null details are never stored, so save can read every entry's details without a null
        // check.
        if (details == null) return;
        load();
        entries.put(file.getName(), new Entry(file.length(), file.lastModified(), System.currentTimeMillis(), details));
        dirty = true;
    }

    synchronized void retain(Set<String> names) {
        load();
        // Drops entries whose names are not in the given set, and marks the cache dirty only if
        // something was removed.
        if (entries.keySet().removeIf(name -> !names.contains(name))) dirty = true;
    }

    synchronized void save() throws IOException {
        if (!dirty) return;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Entry> pair : entries.entrySet()) {
            Entry entry = pair.getValue();
            YoutubeDownloadManager.MediaDetails details = entry.details;
            // The true argument makes fastjson keep insertion order, so the fields are written in
            // the order they are put.
            JSONObject value = new JSONObject(true);
            value.put("name", pair.getKey());
            value.put("size", entry.size);
            value.put("modified", entry.modified);
            value.put("cachedAt", entry.cachedAt);
            value.put("width", details.width());
            value.put("height", details.height());
            value.put("durationMs", details.durationMs());
            value.put("frameRate", details.frameRate());
            value.put("aspect", details.aspect());
            value.put("videoCodec", details.videoCodec());
            value.put("audioCodec", details.audioCodec());
            value.put("subtitles", details.embeddedSubtitles());
            value.put("bitRate", details.bitRate());
            list.add(value);
        }
        JSONObject root = new JSONObject(true);
        root.put("version", 1);
        root.put("entries", list);
        Files.createDirectories(path.getParent());
        // Writing to a sibling .tmp file and then moving it over the target means the cache file
        // is replaced in one step rather than rewritten partially.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, JSON.toJSONString(root), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // On file systems without atomic moves, a plain replacing move is used instead.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
        dirty = false;
    }

    private void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing, outdated or corrupt file leaves an empty
        // cache instead of being read again on every call.
        loaded = true;
        if (!Files.isRegularFile(path)) return;
        try {
            JSONObject root = JSON.parseObject(Files.readString(path, StandardCharsets.UTF_8));
            // A file with any version other than 1 is ignored entirely.
            if (root == null || root.getIntValue("version") != 1) return;
            JSONArray list = root.getJSONArray("entries");
            if (list == null) return;
            for (int i = 0; i < list.size(); i++) {
                JSONObject value = list.getJSONObject(i);
                if (value == null || value.getString("name") == null) continue;
                List<String> subtitles = new ArrayList<>();
                JSONArray languages = value.getJSONArray("subtitles");
                if (languages != null) {
                    for (int j = 0; j < languages.size(); j++) {
                        String language = languages.getString(j);
                        // Null or blank language names are dropped from the subtitle list.
                        if (language != null && !language.isBlank()) subtitles.add(language);
                    }
                }
                YoutubeDownloadManager.MediaDetails details = new YoutubeDownloadManager.MediaDetails(
                        value.getIntValue("width"), value.getIntValue("height"), value.getLongValue("durationMs"),
                        value.getDoubleValue("frameRate"), value.getString("aspect"), value.getString("videoCodec"),
                        value.getString("audioCodec"), List.copyOf(subtitles), value.getLongValue("bitRate"));
                entries.put(value.getString("name"), new Entry(value.getLongValue("size"), value.getLongValue("modified"),
                        value.getLongValue("cachedAt"), details));
            }
        } catch (Exception ignored) {
            // Corrupt cache entries are disposable.
        }
    }

    /**
     * Holds the file length and modification time captured at caching, plus when the entry was
     * cached, which get uses to validate it.
     */
    private record Entry(long size, long modified, long cachedAt, YoutubeDownloadManager.MediaDetails details) {}
}
