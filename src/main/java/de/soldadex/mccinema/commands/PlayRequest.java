/*
 * Immutable bundle of parsed play-command options: the source, audio, chunk length, dithering and
 * display flags, plus the target player names.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.video.FrameProcessor;

import java.util.List;

public record PlayRequest(String rawInput, String source, boolean withAudio, int chunkDurationMs,
						   FrameProcessor.DitheringMode ditheringMode, boolean experimental,
						   boolean fullscreen, boolean acceptTools, List<String> targetPlayerNames) {
}
