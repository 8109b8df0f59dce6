/*
 * Finds a working ffmpeg by trying four candidates in a fixed order: the configured path, a
 * previously downloaded build, the binary bundled with JavaCV, and the bare name on PATH. The
 * first one that answers "-version" successfully within ten seconds is used. detect() sets
 * executable, location, environment and source together, and the accessors only report that result
 * afterwards. configure() copies the stored environment into a ProcessBuilder so that a bundled
 * binary can load the shared libraries stored beside it. If no candidate passes, the fields are
 * reset and available() returns false.
 */
package de.soldadex.mccinema.download;

import de.soldadex.mccinema.MCCinema;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacpp.Loader;

/** Resolves and health-checks ffmpeg by strict priority. */
final class FfmpegProvider {

    /**
     * Supplies the configuration and the logger used during detection.
     */
    private final MCCinema plugin;
    private final File managedExecutable;
    /**
     * executable stays null until a candidate passes. location is the parent directory of the
     * chosen binary, or null when it was found on PATH. source is a readable label for whichever
     * step won.
     */
    private String executable, location, source = "None";
    /**
     * Extra variables for child processes. This map is empty unless the bundled binary was chosen.
     */
    private Map<String, String> environment = Map.of();

    /** @param managedExecutable location of a downloaded static build, which may not exist yet */
    FfmpegProvider(MCCinema plugin, File managedExecutable) {
        this.plugin = plugin;
        this.managedExecutable = managedExecutable;
    }

    /**
     * Each step returns as soon as it succeeds. A failure is logged and detection falls through to
     * the next step, so a broken configured path still ends up with a bundled or PATH binary.
     * Calling this again replaces the previous result.
     */
    void detect() {
        // The platform string from JavaCPP, such as "linux-x86_64", decides both the executable
        // name and the library variable used later.
        String platform = Loader.getPlatform(), exe = platform.startsWith("windows") ? "ffmpeg.exe" : "ffmpeg";

        // A configured non-blank path wins. Directories are accepted if they
        // contain the platform-specific executable name.
        String custom = plugin.getConfig().getString("youtube.tools.ffmpeg-path", "");
        if (custom != null && !custom.isBlank()) {
            File file = new File(custom.strip());
            // When a directory is given, the executable name is appended to it. The file's
            // existence is not checked here, because a missing file simply fails the health check.
            if (file.isDirectory()) file = new File(file, exe);
            String failure = healthCheck(file);
            if (failure == null) {
                use(file);
                source = "Configured path";
                plugin.getLogger().info("Using configured ffmpeg executable: " + executable);
                return;
            }
            plugin.getLogger().warning("Configured ffmpeg (youtube.tools.ffmpeg-path) is not usable: " + failure);
        }
        // A previously downloaded static build comes next.
        if (managedExecutable != null && managedExecutable.isFile()) {
            String failure = healthCheck(managedExecutable);
            if (failure == null) {
                use(managedExecutable);
                source = "Downloaded static build";
                plugin.getLogger().info("Using downloaded static ffmpeg executable");
                return;
            }
            plugin.getLogger().warning("Downloaded static ffmpeg is not usable: " + failure);
        }

        try {
            // Extracts the platform's bundled ffmpeg resources into the JavaCPP cache. Any
            // Throwable, including linkage errors, is caught below so that detection can continue
            // on to PATH.
            File[] resources = Loader.cacheResources("org/bytedeco/ffmpeg/" + platform + "/");
            File bundled = findExecutable(resources, exe);
            if (bundled != null) {
                // Extracted files may lack the execute bit, ffprobe beside it too. The returned
                // success flag is not checked.
                if (!platform.startsWith("windows")) bundled.setExecutable(true, true);
                if (!platform.startsWith("windows")) new File(bundled.getParentFile(), "ffprobe").setExecutable(true, true);
                // The library path has to be set before the health check, because the bundled
                // binary loads libraries from its own directory.
                Map<String, String> nativeEnvironment = nativeLibraryEnvironment(platform, bundled.getParentFile());
                ExternalProcess.Result result = ExternalProcess.run(List.of(bundled.getAbsolutePath(), "-version"),
                        Duration.ofSeconds(10), nativeEnvironment);
                if (result.successful()) {
                    executable = bundled.getAbsolutePath();
                    location = bundled.getParentFile().getAbsolutePath();
                    environment = nativeEnvironment;
                    source = "Bundled";
                    plugin.getLogger().info("Using bundled JavaCV ffmpeg executable");
                    return;
                }
                // Only the first non-blank line of the output is logged, to keep the warning
                // short.
                String failure = firstLine(result.output());
                plugin.getLogger().warning("Bundled ffmpeg health check failed: " + failure);
                if (failure.contains("error while loading shared libraries")) {
                    plugin.getLogger().info("The bundled ffmpeg needs system libraries that are missing on this host (common in headless containers). MCCinema will download a static ffmpeg build instead once media tool downloads are allowed.");
                }
            }
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Could not prepare bundled ffmpeg: " + concise(throwable));
        }

        try {
            // The bare name is resolved by the operating system through PATH. Any exception, such
            // as the command not being found, is ignored and leads to the reset below.
            ExternalProcess.Result result = ExternalProcess.run(List.of(exe, "-version"), Duration.ofSeconds(10));
            if (result.successful()) {
                executable = exe;
                location = null;
                environment = Map.of();
                source = "System PATH";
                plugin.getLogger().info("Using ffmpeg from PATH");
                return;
            }
        } catch (Exception ignored) {
        }
        // No candidate worked, so every field returns to the "nothing found" state.
        executable = null;
        location = null;
        environment = Map.of();
        source = "None";
    }

    String source() { return source; }

    /**
     * Returns null on success. Otherwise it returns a short reason, which is either the first
     * output line or the exception message. No extra environment is passed, unlike the bundled
     * check.
     */
    private String healthCheck(File candidate) {
        try {
            ExternalProcess.Result result = ExternalProcess.run(List.of(candidate.getAbsolutePath(), "-version"), Duration.ofSeconds(10));
            return result.successful() ? null : firstLine(result.output());
        } catch (Exception exception) {
            return concise(exception);
        }
    }

    /**
     * The configured and downloaded builds run with no extra variables. This clears any
     * environment left over from an earlier detection.
     */
    private void use(File candidate) {
        executable = candidate.getAbsolutePath();
        location = candidate.getParentFile() == null ? null : candidate.getParentFile().getAbsolutePath();
        environment = Map.of();
    }

    /**
     * The resource array can hold the executable itself, matched by name without regard to case,
     * or a directory that contains it, matched by exact name. The first match in array order wins.
     */
    private File findExecutable(File[] resources, String name) {
        if (resources == null) return null;
        for (File resource : resources) {
            if (resource != null && resource.isFile() && resource.getName().equalsIgnoreCase(name)) return resource;
            if (resource != null && resource.isDirectory()) {
                File child = new File(resource, name);
                if (child.isFile()) return child;
            }
        }
        return null;
    }

    /**
     * Puts the directory in front of any existing value. For example, on Linux with /cache/ff and
     * an existing /usr/lib, the result is LD_LIBRARY_PATH=/cache/ff:/usr/lib. On Windows the map
     * is empty.
     */
    private Map<String, String> nativeLibraryEnvironment(String platform, File directory) {
        if (directory == null || platform.startsWith("windows")) return Map.of();
        String variable = platform.startsWith("macosx") ? "DYLD_LIBRARY_PATH" : "LD_LIBRARY_PATH";
        String existing = System.getenv(variable), value = directory.getAbsolutePath();
        if (existing != null && !existing.isBlank()) value += File.pathSeparator + existing;
        return Map.of(variable, value);
    }

    /**
     * putAll overwrites any variable of the same name in the builder's inherited environment.
     */
    void configure(ProcessBuilder builder) { builder.environment().putAll(environment); }

    String executable() { return executable; }

    /**
     * Returns the ffprobe executable next to {@link #executable()}, or the
     * bare platform-specific name when ffmpeg has no parent directory.
     */
    String ffprobeExecutable() {
        // The ffprobe path is derived from the ffmpeg path only. Whether that file exists is not
        // checked.
        if (executable == null) return null;
        String name = Loader.getPlatform().startsWith("windows") ? "ffprobe.exe" : "ffprobe";
        File sibling = new File(executable).getParentFile();
        return sibling == null ? name : new File(sibling, name).getAbsolutePath();
    }
    String location() { return location; }
    Map<String, String> environment() { return environment; }
    boolean available() { return executable != null; }

    private static String firstLine(String output) {
        if (output == null) return "no output";
        // For example, "\n  ffmpeg: bad\nmore" yields "ffmpeg: bad". Null or all-blank output
        // becomes "no output".
        return output.lines().map(String::strip).filter(line -> !line.isBlank()).findFirst().orElse("no output");
    }

    private static String concise(Throwable throwable) {
        String message = throwable.getMessage();
        // Falls back to the simple class name, such as "IOException", when the exception has no
        // message.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
