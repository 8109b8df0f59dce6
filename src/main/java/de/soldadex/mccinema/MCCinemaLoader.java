/*
 * Builds the plugin's runtime classpath at load time, so that JavaCV, JavaCPP and FFmpeg jars are
 * fetched from Maven Central only when the plugin's own class loader cannot already find them.
 * Versions come from a properties resource inside the jar. The host OS and architecture are mapped
 * to a native classifier, which selects the platform-specific native jars. The resolver is handed
 * to the classpath builder only if at least one dependency was queued.
 */
package de.soldadex.mccinema;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Requests the correct JavaCV/FFmpeg artefacts.
 *
 * <p>The packages are only added when the corresponding JavaCV classes or native resources are not
 * already available from the plugin JAR.</p>
 */
public final class MCCinemaLoader implements PluginLoader {

    private static final String GROUP = "org.bytedeco";
    /**
     * An all-wildcard exclusion switches off transitive resolution. Only the artifacts queued
     * through add are downloaded, so every jar that is needed must be listed explicitly.
     */
    private static final List<Exclusion> NO_TRANSITIVES = List.of(new Exclusion("*", "*", "*", "*"));

    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        // Both javacv and javacpp are requested with the javacv.version value, and the ffmpeg
        // artifacts use ffmpeg.version.
        Properties versions = loadVersions();
        String javacv = versions.getProperty("javacv.version");
        String ffmpeg = versions.getProperty("ffmpeg.version");

        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
                "central", "default", MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());

        boolean addLibrary = false;
        // The presence of this one class stands in for the whole Java API. If it is found, none of
        // the three API jars are requested.
        if (!bundled("org/bytedeco/javacv/FFmpegFrameGrabber.class")) {
            add(resolver, "javacv", javacv, null);
            add(resolver, "javacpp", javacv, null);
            add(resolver, "ffmpeg", ffmpeg, null);
            addLibrary = true;
        }

        // A null result only logs a warning; loading continues without native jars.
        String nativePlatform = nativePlatform();
        if (nativePlatform == null) {
            classpathBuilder.getContext().getLogger().warn(
                    "No FFmpeg natives are available for {} / {}; video decoding will not work on this platform.",
                    System.getProperty("os.name"), System.getProperty("os.arch"));
        } else {
            // Natives are checked by their package directory, for example
            // "org/bytedeco/javacpp/linux-x86_64/", independently of whether the API classes were
            // bundled.
            if (!bundled("org/bytedeco/javacpp/" + nativePlatform + "/")) {
                add(resolver, "javacpp", javacv, nativePlatform);
                addLibrary = true;
            }
            if (!bundled("org/bytedeco/ffmpeg/" + nativePlatform + "/")) {
                add(resolver, "ffmpeg", ffmpeg, nativePlatform);
                addLibrary = true;
            }
        }

        // When everything is already bundled, the resolver is never added, so no remote resolution
        // happens.
        if (addLibrary) {
            classpathBuilder.addLibrary(resolver);
        }
    }

    /**
     * True when this class's loader can locate the resource, whether it is a class file or a
     * directory entry.
     */
    private boolean bundled(String resource) {
        return getClass().getClassLoader().getResource(resource) != null;
    }

    private static void add(MavenLibraryResolver resolver, String artifact, String version, String classifier) {
        // A null classifier becomes "", which gives the plain jar. For example, ("ffmpeg", v,
        // "linux-arm64") yields org.bytedeco:ffmpeg:jar:linux-arm64:v.
        DefaultArtifact coordinates = new DefaultArtifact(GROUP, artifact, classifier == null ? "" : classifier, "jar", version);
        resolver.addDependency(new Dependency(coordinates, null, false, NO_TRANSITIVES));
    }

    static String nativePlatform() {
        // The "" defaults mean a missing property matches nothing, and the method returns null.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // The OS is matched by substring, for example "windows 11" becomes windows, "mac os x"
        // becomes macosx and "linux" becomes linux; anything else gives null.
        String operatingSystemName = operatingSystem.contains("win") ? "windows"
                : operatingSystem.contains("mac") || operatingSystem.contains("darwin") ? "macosx"
                : operatingSystem.contains("linux") ? "linux" : null;
        // Architecture aliases are normalised, so "amd64" and "x64" both become x86_64. Unlisted
        // values such as "x86" give null.
        String architectureName = switch (architecture) {
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            case "ppc64le" -> "ppc64le";
            default -> null;
        };
        if (operatingSystemName == null || architectureName == null) return null;
        String platform = operatingSystemName + "-" + architectureName;
        // Both parts must map, and the pair must also be on this list. So windows-arm64 or
        // macosx-ppc64le still returns null.
        return switch (platform) {
            case "windows-x86_64", "linux-x86_64", "linux-arm64", "linux-ppc64le",
                 "macosx-x86_64", "macosx-arm64" -> platform;
            default -> null;
        };
    }

    private Properties loadVersions() {
        Properties properties = new Properties();
        // A missing resource and a read failure both become an IllegalStateException, which aborts
        // classpath setup.
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("mccinema-libraries.properties")) {
            if (input == null) throw new IllegalStateException("mccinema-libraries.properties is missing from the plugin jar");
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read mccinema-libraries.properties", e);
        }
        return properties;
    }
}
