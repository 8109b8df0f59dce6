/*
 * Starts a host whose config turns resourcepack.enabled off, then checks that the plug-in has no
 * resource pack manager and that preparing sound fails with an IOException naming that setting.
 */
package de.soldadex.mccinema.audio;

import de.soldadex.mccinema.MCCinema;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.Host;

import static de.soldadex.mccinema.TestSupport.startLocalHost;
import static org.junit.jupiter.api.Assertions.*;

/** With resourcepack.enabled false there is no pack server, and sound says why. */
class AudioHostingDisabledTest {

    @Test
    void prepareExplainsThatHostingIsDisabled() throws Exception {
        // The lazy regex runs from the resourcepack: line over indented lines to its first
        // two-space enabled: key, so only that section's flag becomes false.
        Host host = startLocalHost(Files.createTempDirectory("audio-off"), "(resourcepack:\\n(?: .*\\n)*?  enabled:) true", "$1 false");
        try {
            MCCinema plugin = (MCCinema) host.plugin();
            assertNull(plugin.getResourcePackManager());
            IOException failure = assertThrows(IOException.class,
                    () -> AudioTrack.prepare(plugin, "tone.mp4", Map.of(), 1000, null));
            assertTrue(failure.getMessage().contains("resourcepack.enabled: false"), failure.getMessage());
        } finally {
            host.stop();
        }
    }
}
