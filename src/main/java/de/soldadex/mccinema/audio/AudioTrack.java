/*
 * Turns a video's sound into a sequence of streamed sound events and plays them in step with the
 * picture. prepare runs ffmpeg to decode the sound to 48 kHz PCM, cuts it into chunks, encodes
 * each one to Vorbis, packs them with a sounds.json and hosts the zip. start offers the pack to
 * viewers, and awaitPacks lets the picture wait for it. update is then called with the picture
 * time, alongside pause, resume, seek and stop. The playback fields are guarded by the object's
 * monitor. The listener sets are concurrent because the status and quit handlers change them from
 * event threads.
 */
package de.soldadex.mccinema.audio;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.resourcepack.ResourcePackManager;
import de.soldadex.mccinema.screen.Screen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * A video's sound as Vorbis chunks in a hosted resource pack. Each chunk is a streamed sound
 * event {@code mccinema:<id>.chunk_<n>} played from the screen's centre when the picture reaches
 * the chunk's start.
 */
public final class AudioTrack implements Listener {

    /**
     * All sound is decoded at this rate, so chunk byte sizes and chunk lengths in ms are both
     * derived from it.
     */
    private static final int SAMPLE_RATE = 48000;
    /** Above 1 a sound is not louder, only heard further: 4 reaches 64 blocks. */
    private static final float VOLUME = 4f;
    /** A chunk reached later than this is skipped; playback continues at the next boundary. */
    private static final long LATE_LIMIT_MS = 1000;
    /** How long the picture waits for the viewers to load (or refuse) the pack. */
    private static final long PACK_WAIT_MS = 30_000;
    /**
     * Each decoder or encoder process gets this long in waitFor before it is killed and counted as
     * failed.
     */
    private static final long TOOL_TIMEOUT_MINUTES = 30;

    private final MCCinema plugin;
    private final ResourcePackManager packs;
    private final Screen screen;
    private final String id;
    /**
     * A name-based UUID of the pack key, so it is fixed for a given id. It matches status events
     * to this pack and removes the pack from clients.
     */
    private final UUID packId;
    private final ResourcePackManager.HostedResourcePack hosted;
    /**
     * 0 means the whole sound is one chunk. startMs then returns 0 for every chunk, and
     * firstChunkFrom takes a separate branch.
     */
    private final long chunkDurationMs;
    /**
     * Trimmed sample frames per chunk. Its length is the chunk count.
     */
    private final long[] chunkFrames;
    /** Viewers asked to load the pack since they joined, and those of them who did not refuse it. */
    private final Set<UUID> offered = ConcurrentHashMap.newKeySet();
    private final Set<UUID> listeners = ConcurrentHashMap.newKeySet();
    /** Viewers asked to load the pack who have not loaded or refused it yet. */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();
    /**
     * Index of the next chunk to start. lastPlayed is the chunk currently sounding, or -1, and is
     * the only sound that stopSounds silences.
     */
    private int nextChunk;
    private int lastPlayed = -1;
    private boolean started;
    private boolean paused;
    private boolean stopped;

    private AudioTrack(MCCinema plugin, ResourcePackManager packs, Screen screen, String id,
                       ResourcePackManager.HostedResourcePack hosted, long chunkDurationMs, long[] chunkFrames) {
        this.plugin = plugin;
        this.packs = packs;
        this.screen = screen;
        this.id = id;
        // Derived from the same key that is passed to hostResourcePack and to packs.remove.
        this.packId = UUID.nameUUIDFromBytes(packKey(id).getBytes(StandardCharsets.UTF_8));
        this.hosted = hosted;
        this.chunkDurationMs = chunkDurationMs;
        this.chunkFrames = chunkFrames;
    }

    /**
     * Encodes the sound of {@code media} (a file's path, or a URL fetched with these HTTP headers)
     * into chunks of {@code chunkDurationMs} (0 = one chunk) and hosts them as a resource pack.
     * Returns null when the media has no sound.
     */
    public static AudioTrack prepare(MCCinema plugin, String media, Map<String, String> headers, int chunkDurationMs,
                                     Screen screen) throws IOException {
        ResourcePackManager packs = plugin.getResourcePackManager();
        if (packs == null) {
            throw new IOException("Sound needs resource-pack hosting, which is disabled (resourcepack.enabled: false)");
        }
        YoutubeDownloadManager tools = plugin.getYoutubeDownloadManager();
        String ffmpeg = tools.ffmpegExecutable();
        if (ffmpeg == null) throw new IOException("Sound needs ffmpeg, which is not available (see /mcc media)");
        YoutubeDownloadManager.MediaDetails details = tools.probeMedia(media, headers);
        if (details == null) throw new IOException("ffprobe could not read the file");
        // A media file with no audio stream gives null instead of an error, so the video plays
        // without sound.
        if (details.audioCodec() == null) return null;
        // Minecraft places mono sounds in the world. FFmpeg's own Vorbis encoder only writes
        // stereo, which the client plays without position.
        boolean libvorbis = tools.ffmpegHasEncoder("libvorbis");
        if (!libvorbis) {
            plugin.getLogger().warning("This ffmpeg lacks libvorbis (youtube.tools.ffmpeg-path can name one that has it);"
                    + " video sound is stereo and not positional");
        }
        // The native encoder is experimental in ffmpeg, hence "-strict -2" in the fallback.
        int channels = libvorbis ? 1 : 2;
        List<String> codec = libvorbis ? List.of("-c:a", "libvorbis") : List.of("-c:a", "vorbis", "-strict", "-2");

        // 16 hex characters from a random UUID. They name the pack key, the sound events and the
        // file paths inside the pack.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Path work = Files.createTempDirectory("mccinema-audio-");
        try {
            long[] frames = encode(tools, ffmpeg, media, headers, chunkDurationMs, channels, codec, work);
            // No chunks means the decoder produced no samples. The finally block still deletes the
            // work directory.
            if (frames.length == 0) return null;
            Path zip = work.resolve("pack.zip");
            writePack(zip, id, work, frames.length);
            ResourcePackManager.HostedResourcePack hosted = packs.hostResourcePack(packKey(id), zip.toFile(), null, null);
            if (hosted == null) throw new IOException("Could not host the sound pack");
            return new AudioTrack(plugin, packs, screen, id, hosted, chunkDurationMs, frames);
        } finally {
            // Reverse order deletes files before the directories that contain them. The zip is
            // removed here too, after hostResourcePack has been handed it.
            try (Stream<Path> files = Files.walk(work)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Asks each viewer not asked since joining to load the pack; viewers who decline or fail to
     * load it hear nothing.
     */
    public synchronized void start(Collection<Player> viewers) {
        if (stopped) return;
        // Registers the event handlers only on the first call; later calls add viewers.
        if (!started) plugin.getServer().getPluginManager().registerEvents(this, plugin);
        started = true;
        for (Player viewer : viewers) {
            // A viewer already offered the pack since they joined is skipped. onQuit clears that
            // mark, so a rejoining viewer is asked again on the next start.
            if (!offered.add(viewer.getUniqueId())) continue;
            listeners.add(viewer.getUniqueId());
            loading.add(viewer.getUniqueId());
            // The last argument leaves the pack optional, so a viewer can decline it and still
            // watch.
            viewer.addResourcePack(packId, hosted.url(), hosted.hash(), "This video's sound", false);
        }
        // Wakes awaitPacks so it can check started and loading again.
        notifyAll();
    }

    /** Waits until {@link #start} has run and each viewer loaded or refused the pack, or until stopped. */
    public synchronized void awaitPacks() throws InterruptedException {
        long deadline = System.currentTimeMillis() + PACK_WAIT_MS;
        long left;
        while ((!started || !loading.isEmpty()) && !stopped && (left = deadline - System.currentTimeMillis()) > 0) wait(left);
    }

    /** Plays the chunk whose start the picture has just reached; nothing before {@link #start}. */
    public synchronized void update(long currentTimeMs) {
        if (!started || paused || stopped) return;
        // Catches up over every boundary passed since the last call. Each skipped chunk still
        // advances nextChunk. Example with 5000 ms chunks: at 11200 ms chunks 0 to 2 are 11200,
        // 6200 and 1200 ms late and all skipped, so nextChunk becomes 3. At 10300 ms, chunk 2
        // would be 300 ms late and play.
        while (nextChunk < chunkFrames.length && currentTimeMs >= startMs(nextChunk)) {
            int chunk = nextChunk++;
            long late = currentTimeMs - startMs(chunk);
            // The second bound is the chunk's own length in ms. A 24000-frame last chunk lasts 500
            // ms, so it is skipped if reached 600 ms late.
            if (late < LATE_LIMIT_MS && late < chunkFrames[chunk] * 1000 / SAMPLE_RATE) play(chunk);
        }
    }

    public synchronized void pause() {
        paused = true;
        // Only the sounding chunk is stopped. The rest of it is not replayed on resume.
        stopSounds();
    }

    public synchronized void resume(long currentTimeMs) {
        paused = false;
        // Rounds up to the next boundary, so the sound stays silent until the picture reaches the
        // next chunk's start.
        nextChunk = firstChunkFrom(currentTimeMs);
    }

    public synchronized void seek(long ms) {
        stopSounds();
        nextChunk = firstChunkFrom(ms);
    }

    /** Silences the sound, removes the pack from the viewers and stops hosting it. */
    public synchronized void stop() {
        // Repeated calls do nothing, so every cleanup step runs once.
        if (stopped) return;
        stopped = true;
        stopSounds();
        HandlerList.unregisterAll(this);
        // Online listeners are read before the set is cleared, because online() depends on it.
        for (Player viewer : online()) viewer.removeResourcePack(packId);
        listeners.clear();
        packs.remove(packKey(id));
        // Releases a thread blocked in awaitPacks.
        notifyAll();
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        if (!packId.equals(event.getID())) return;
        switch (event.getStatus()) {
            // These statuses drop the viewer from the sound but keep them in offered, so they are
            // not asked again until they rejoin.
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED ->
                    listeners.remove(event.getPlayer().getUniqueId());
            default -> {
            }
        }
        // Accepted and downloaded are steps on the way. Any other status ends the viewer's
        // loading, whether it succeeded or failed.
        if (event.getStatus() != PlayerResourcePackStatusEvent.Status.ACCEPTED
                && event.getStatus() != PlayerResourcePackStatusEvent.Status.DOWNLOADED) {
            // Changing loading and calling notifyAll must happen under the monitor awaitPacks
            // waits on.
            synchronized (this) {
                loading.remove(event.getPlayer().getUniqueId());
                notifyAll();
            }
        }
    }

    /** A player who leaves loses the pack; joining again, they are asked again. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clearing offered is what lets start ask a returning player again.
        offered.remove(event.getPlayer().getUniqueId());
        listeners.remove(event.getPlayer().getUniqueId());
    }

    /** The listeners online now. */
    private List<Player> online() {
        // Offline UUIDs are left in the set and filtered out here.
        return listeners.stream().map(plugin.getServer()::getPlayer).filter(Objects::nonNull).toList();
    }

    private void play(int chunk) {
        lastPlayed = chunk;
        for (Player viewer : online()) {
            // Played from the screen's centre in the records category at VOLUME, so nearby viewers
            // hear it from that point.
            viewer.playSound(screen.getCenterLocation(), soundName(chunk), SoundCategory.RECORDS, VOLUME, 1f);
        }
    }

    private void stopSounds() {
        if (lastPlayed < 0) return;
        // Chunks never overlap, so stopping the last one played silences the track.
        for (Player viewer : online()) viewer.stopSound(soundName(lastPlayed), SoundCategory.RECORDS);
        lastPlayed = -1;
    }

    private long startMs(int chunk) {
        return chunk * chunkDurationMs;
    }

    private int firstChunkFrom(long ms) {
        if (chunkDurationMs <= 0) return ms <= 0 ? 0 : chunkFrames.length;
        // Ceiling division clamped to the chunk count. With 5000 ms chunks, 7300 ms gives
        // (7300+4999)/5000 = 2, a start at 10000 ms. 5000 ms gives 1, and a negative time gives 0.
        return (int) Math.min(chunkFrames.length, (Math.max(0, ms) + chunkDurationMs - 1) / chunkDurationMs);
    }

    private String soundName(int chunk) {
        // Must match the keys writePack puts in sounds.json under the mccinema namespace.
        return "mccinema:" + id + ".chunk_" + chunk;
    }

    private static String packKey(String id) {
        return "audio_" + id;
    }

    /**
     * Decodes the first sound stream to PCM and pipes each chunk's exact samples into its own
     * encoder, then trims the chunk's final granule to that sample count. Returns the sample
     * frames per chunk.
     */
    private static long[] encode(YoutubeDownloadManager tools, String ffmpeg, String media, Map<String, String> headers,
                                 int chunkDurationMs, int channels, List<String> codec, Path work) throws IOException {
        // s16le stores 2 bytes per sample per channel: 2 for mono, 4 for stereo.
        int frameBytes = 2 * channels;
        // Example for 5000 ms in mono: 5000*48000/1000*2 = 480000 bytes per chunk. MAX_VALUE keeps
        // a single encoder for the whole stream.
        long chunkBytes = chunkDurationMs <= 0 ? Long.MAX_VALUE : (long) chunkDurationMs * SAMPLE_RATE / 1000 * frameBytes;
        List<String> decode = new ArrayList<>(List.of(ffmpeg, "-v", "error", "-nostdin"));
        decode.addAll(YoutubeDownloadManager.inputArguments(media, headers));
        // Uses only the first audio stream, downmixed and resampled, and writes raw PCM to stdout.
        decode.addAll(List.of("-map", "0:a:0", "-ac", String.valueOf(channels), "-ar", String.valueOf(SAMPLE_RATE), "-f", "s16le", "-"));
        ProcessBuilder decoderBuilder = new ProcessBuilder(decode).redirectError(work.resolve("decode.log").toFile());
        tools.configureFfmpeg(decoderBuilder);
        Process decoder = decoderBuilder.start();
        List<Long> frames = new ArrayList<>();
        Process encoder = null;
        try (InputStream pcm = decoder.getInputStream()) {
            // Closing stdin matters because the decoder's input comes from the arguments, not from
            // the pipe.
            decoder.getOutputStream().close();
            byte[] buffer = new byte[1 << 16];
            long written = 0;
            // readNBytes blocks until the buffer is full or the stream ends, and returns 0 only at
            // the end.
            for (int read; (read = pcm.readNBytes(buffer, 0, buffer.length)) > 0; ) {
                for (int offset = 0; offset < read; ) {
                    // Each encoder is started lazily. Input that ends exactly on a boundary
                    // therefore creates no empty chunk file.
                    if (encoder == null) {
                        List<String> command = new ArrayList<>(List.of(ffmpeg, "-v", "error", "-y", "-f", "s16le",
                                "-ar", String.valueOf(SAMPLE_RATE), "-ac", String.valueOf(channels), "-i", "-"));
                        command.addAll(codec);
                        command.add(chunkFile(work, frames.size()).toString());
                        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                                .redirectOutput(work.resolve("encode.log").toFile());
                        tools.configureFfmpeg(builder);
                        encoder = builder.start();
                        written = 0;
                    }
                    // A read that straddles a boundary is split: the first part closes the current
                    // chunk, and the loop starts a new encoder for the rest.
                    int count = (int) Math.min(read - offset, chunkBytes - written);
                    encoder.getOutputStream().write(buffer, offset, count);
                    offset += count;
                    written += count;
                    if (written == chunkBytes) {
                        // Sample frames of the chunk, for example 480000 bytes / 2 = 240000 frames
                        // = 5 s.
                        finishChunk(encoder, work, frames, written / frameBytes);
                        encoder = null;
                    }
                }
            }
            // Finishes the shorter final chunk, or the only chunk when chunkDurationMs is 0.
            if (encoder != null) {
                finishChunk(encoder, work, frames, written / frameBytes);
                encoder = null;
            }
            // The decoder's exit code is checked only after all its output has been read.
            if (!waitFor(decoder)) {
                throw new IOException("ffmpeg could not decode the sound: " + log(work.resolve("decode.log")));
            }
        } finally {
            decoder.destroy();
            // Kills an encoder left half-fed by an exception.
            if (encoder != null) encoder.destroyForcibly();
        }
        return frames.stream().mapToLong(Long::longValue).toArray();
    }

    private static void finishChunk(Process encoder, Path work, List<Long> frames, long sampleFrames) throws IOException {
        // Closing stdin ends the encoder's input, so it can finish writing the file.
        encoder.getOutputStream().close();
        if (!waitFor(encoder)) throw new IOException("ffmpeg could not encode the sound: " + log(work.resolve("encode.log")));
        // Runs before frames.add because frames.size() is still this chunk's index in chunkFile.
        OggGranuleTrimmer.trim(chunkFile(work, frames.size()), sampleFrames);
        frames.add(sampleFrames);
    }

    private static void writePack(Path zip, String id, Path work, int chunks) throws IOException {
        StringBuilder sounds = new StringBuilder("{");
        for (int chunk = 0; chunk < chunks; chunk++) {
            if (chunk > 0) sounds.append(',');
            // Each event streams one file, named namespace:path without the .ogg extension.
            sounds.append("\"").append(id).append(".chunk_").append(chunk).append("\":{\"sounds\":[{\"name\":\"mccinema:")
                    .append(id).append("/chunk_").append(chunk).append("\",\"stream\":true}]}");
        }
        sounds.append('}');
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write(("{\"pack\":{\"description\":\"Video sound\",\"pack_format\":34,"
                    + "\"supported_formats\":[1,999],\"min_format\":1,\"max_format\":999}}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/mccinema/sounds.json"));
            out.write(sounds.toString().getBytes(StandardCharsets.UTF_8));
            for (int chunk = 0; chunk < chunks; chunk++) {
                // The paths match the sound names written to sounds.json above.
                out.putNextEntry(new ZipEntry("assets/mccinema/sounds/" + id + "/chunk_" + chunk + ".ogg"));
                Files.copy(chunkFile(work, chunk), out);
            }
        }
    }

    private static Path chunkFile(Path work, int chunk) {
        return work.resolve("chunk_" + chunk + ".ogg");
    }

    private static boolean waitFor(Process process) throws IOException {
        try {
            if (!process.waitFor(TOOL_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                // A process that runs too long is killed and reported as a failure, not as an
                // exception.
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("Interrupted while preparing the sound", interrupted);
        }
    }

    private static String log(Path file) throws IOException {
        // An empty string when the tool wrote no log.
        return Files.exists(file) ? Files.readString(file).strip() : "";
    }
}
