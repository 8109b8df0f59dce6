/*
 * Draws timed subtitle cues onto video frames and reports which area of the frame the subtitles
 * changed. render looks up the cues active at a timestamp. Only when that set of cues or the frame
 * size changes does it rebuild the layout: prepare turns each cue line into a pre-drawn ARGB image
 * through drawLine and positions it, and bounds records the union of those images clipped to the
 * frame. Every call then blends the cached images at an opacity derived from the cue's fade times.
 * setTrack and render share the instance lock, so a track swap never lands halfway through a
 * render.
 */
package de.soldadex.mccinema.video;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class SubtitleRenderer {

    private SubtitleTrack track;
    /**
     * Starts empty and cachedWidth starts at zero, so the first render with a non-empty frame
     * always builds placements.
     */
    private List<SubtitleTrack.Cue> cachedCues = List.of();
    private List<Placement> placements = List.of();
    private int cachedWidth, cachedHeight;
    /**
     * Union of the visible placement images clipped to the frame, or null when nothing is on
     * screen.
     */
    private Rectangle previousBounds;
    /**
     * Area handed back to the caller while refreshFrames is positive; it covers both the old and
     * the new subtitle areas.
     */
    private Rectangle refreshBounds;
    private int refreshFrames;

    synchronized void setTrack(SubtitleTrack track) {
        this.track = track;
    }

    synchronized Rectangle render(BufferedImage frame, long timeUs) {
        // A missing or empty track yields no cues, so removing a track clears the old subtitles
        // through the change path below.
        List<SubtitleTrack.Cue> active = track != null && !track.isEmpty() ? track.activeAt(timeUs) : List.of();
        if (!active.equals(cachedCues) || frame.getWidth() != cachedWidth || frame.getHeight() != cachedHeight) {
            Rectangle oldBounds = previousBounds;
            cachedCues = active;
            cachedWidth = frame.getWidth();
            cachedHeight = frame.getHeight();
            placements = prepare(active, cachedWidth, cachedHeight);
            previousBounds = bounds(placements, cachedWidth, cachedHeight);
            // When neither the old nor the new layout is visible, nothing is reported.
            if (oldBounds != null || previousBounds != null) {
                // Report the old and new subtitle areas as changed for the next few frames
                refreshBounds = oldBounds == null ? previousBounds
                        : previousBounds == null ? oldBounds : oldBounds.union(previousBounds);
                refreshFrames = 3;
            }
        }
        if (!placements.isEmpty()) {
            Graphics2D graphics = frame.createGraphics();
            try {
                for (Placement placement : placements) {
                    float alpha = opacity(placement.cue(), timeUs);
                    // A fading cue changes on this frame and may change once more on the next,
                    // where the fade ends, so the area is reported for this and three more frames.
                    if (alpha < 1) refreshFrames = 4;
                    // A cue before its start or past its end gets alpha 0 and is skipped rather
                    // than drawn invisibly.
                    if (alpha <= 0) continue;
                    // SRC_OVER with an extra alpha multiplies the image's own transparency, so
                    // faded outlines and shadows fade with the text.
                    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                    graphics.drawImage(placement.image(), placement.x(), placement.y(), null);
                }
            } finally {
                graphics.dispose();
            }
        }
        // The counter drops on every call, so a change is reported for three consecutive frames
        // (a fade for as long as it lasts) and null is returned after that until the next change.
        // A copy is returned so callers cannot alter the stored rectangle.
        return refreshFrames-- > 0 && refreshBounds != null ? new Rectangle(refreshBounds) : null;
    }

    /**
     * Each image rectangle is intersected with the frame, so areas entirely off screen are
     * dropped. When none remain the result is null.
     */
    private static Rectangle bounds(List<Placement> placements, int width, int height) {
        Rectangle result = null;
        Rectangle frame = new Rectangle(0, 0, width, height);
        for (Placement placement : placements) {
            Rectangle area = new Rectangle(placement.x(), placement.y(), placement.image().getWidth(), placement.image().getHeight()).intersection(frame);
            if (area.isEmpty()) continue;
            result = result == null ? area : result.union(area);
        }
        return result;
    }

    /**
     * Example: fadeUpUs 500000, startUs 1000000 and timeUs 1250000 give 0.5. The fade-in and
     * fade-out ramps are combined with min, and the clamp turns times outside the cue into 0.
     */
    private static float opacity(SubtitleTrack.Cue cue, long timeUs) {
        double alpha = 1.0;
        if (cue.fadeUpUs() > 0) alpha = Math.min(alpha, (timeUs - cue.startUs()) / (double) cue.fadeUpUs());
        if (cue.fadeDownUs() > 0) alpha = Math.min(alpha, (cue.endUs() - timeUs) / (double) cue.fadeDownUs());
        return (float) Math.clamp(alpha, 0.0, 1.0);
    }

    /**
     * Produces one placement per drawable line, in cue order, so later lines are painted over
     * earlier ones.
     */
    private static List<Placement> prepare(List<SubtitleTrack.Cue> cues, int width, int height) {
        List<Placement> result = new ArrayList<>();
        for (SubtitleTrack.Cue cue : cues) {
            for (SubtitleTrack.Line line : cue.lines()) {
                RenderedLine rendered = drawLine(line, width);
                if (rendered == null) continue;
                BufferedImage image = rendered.image();
                double horizontalAnchor = horizontalAnchor(line, width);
                // The anchor is the image's left edge, right edge or centre. Example: width 1920,
                // centred, position 10 gives an anchor of 1152; a 400 pixel image then gets x 952.
                double alignOffset = switch (line.horizontalAlign().toLowerCase()) {
                    case "left" -> 0.0;
                    case "right" -> image.getWidth();
                    default -> image.getWidth() / 2.0;
                };
                int x = (int) Math.round(horizontalAnchor - alignOffset);
                int baseline = verticalBaseline(line, height);
                // rendered.baseline() is the baseline row inside the image, so subtracting it puts
                // the text baseline on the computed row.
                int y = baseline - rendered.baseline();
                result.add(new Placement(cue, image, x, y));
            }
        }
        return result;
    }

    /**
     * horizontalPosition is a percentage of the width. It is measured from the left edge, from the
     * right edge, or as an offset from the centre, and any other alignment name counts as centre.
     */
    private static double horizontalAnchor(SubtitleTrack.Line line, int width) {
        double shift = width * line.horizontalPosition() / 100.0;
        return switch (line.horizontalAlign().toLowerCase()) {
            case "left" -> shift;
            case "right" -> width - shift;
            default -> width / 2.0 + shift;
        };
    }

    /**
     * Example: height 1080, bottom alignment, position 8 gives 1080 - 86.4 = 993.6, which rounds
     * to baseline 994. Unrecognised alignments count as centre.
     */
    private static int verticalBaseline(SubtitleTrack.Line line, int height) {
        double shift = height * line.verticalPosition() / 100.0;
        double anchor = switch (line.verticalAlign().toLowerCase()) {
            case "top" -> shift;
            case "bottom" -> height - shift;
            default -> height / 2.0 + shift;
        };
        return (int) Math.round(anchor);
    }

    private static RenderedLine drawLine(SubtitleTrack.Line line, int pictureWidth) {
        if (line.runs().isEmpty()) return null;
        // Style sizes are scaled relative to a 2048 pixel wide picture
        double scale = pictureWidth / 2048.0;
        List<PreparedRun> runs = new ArrayList<>();
        int textWidth = 0;
        int maxSize = 0;
        FontRenderContext context = new FontRenderContext(null, true, true);
        for (SubtitleTrack.Run run : line.runs()) {
            SubtitleTrack.Style style = run.style();
            int size = Math.clamp((int) Math.round(style.size() * scale), 12, 180);
            int flags = (style.bold() ? Font.BOLD : 0) | (style.italic() ? Font.ITALIC : 0);
            Font font = style.font().deriveFont(flags, size);
            double aspect = Math.clamp(style.aspectAdjust(), 0.25, 4.0);
            GlyphVector glyphs = font.createGlyphVector(context, run.text());
            if (style.spacing() != 0) {
                double extra = Math.clamp(style.spacing(), -1.0, 4.0) * size;
                // Glyph i moves by i times extra, so the gaps add up along the run. The index runs
                // up to getNumGlyphs, so the position after the last glyph moves as well and the
                // run's logical width grows with it.
                for (int i = 1; i <= glyphs.getNumGlyphs(); i++) {
                    Point2D position = glyphs.getGlyphPosition(i);
                    glyphs.setGlyphPosition(i, new Point2D.Double(position.getX() + i * extra, position.getY()));
                }
            }
            // The logical width is stretched by the aspect factor just as the outline is below,
            // and is at least one pixel.
            int advance = Math.max(1, (int) Math.ceil(glyphs.getLogicalBounds().getWidth() * aspect));
            runs.add(new PreparedRun(glyphs, style, advance, aspect));
            textWidth += advance;
            maxSize = Math.max(maxSize, size);
        }
        if (textWidth <= 0) return null;
        // Height reserves maxSize above the baseline for ascent and maxSize below it for descent
        // and effects. Example: maxSize 39 gives padding 4, an 86 pixel high image and baseline
        // row 43.
        int padding = Math.max(4, maxSize / 8);
        BufferedImage image = new BufferedImage(textWidth + padding * 2, maxSize * 2 + padding * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int x = padding;
            int baseline = padding + maxSize;
            for (PreparedRun run : runs) {
                Shape shape = run.glyphs().getOutline();
                AffineTransform transform = new AffineTransform();
                transform.translate(x, baseline);
                // The scale is applied to the outline before the translation, so glyphs stretch
                // about their own origin and then move to the pen position.
                transform.scale(run.aspect(), 1.0);
                shape = transform.createTransformedShape(shape);
                String effect = run.style().effect().toLowerCase();
                Color effectColor = run.style().effectColor();
                // Effect thickness is a fraction of the largest size on the line, not of this run,
                // so every run gets the same border width.
                float effectPixels = (float) Math.max(1.0, maxSize * run.style().effectSize());
                // The border stroke is drawn before the fill, so the fill covers the inner half of
                // the stroke. The shadow is filled offset down and right, and the translation is
                // undone. Any other effect name draws plain text.
                if (effect.equals("border")) {
                    graphics.setColor(effectColor);
                    graphics.setStroke(new BasicStroke(effectPixels, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    graphics.draw(shape);
                } else if (effect.equals("shadow")) {
                    graphics.setColor(effectColor);
                    graphics.translate(effectPixels, effectPixels);
                    graphics.fill(shape);
                    graphics.translate(-effectPixels, -effectPixels);
                }
                graphics.setColor(run.style().color());
                graphics.fill(shape);
                if (run.style().underline()) {
                    graphics.setStroke(new BasicStroke(Math.max(1f, maxSize / 18f)));
                    // The underline lies three pixels below the baseline and spans this run's
                    // advance.
                    graphics.drawLine(x, baseline + 3, x + run.advance(), baseline + 3);
                }
                x += run.advance();
            }
        } finally {
            graphics.dispose();
        }
        // The baseline row is returned so prepare can align it with the target row.
        return new RenderedLine(image, padding + maxSize);
    }

    private record PreparedRun(GlyphVector glyphs, SubtitleTrack.Style style, int advance, double aspect) {}

    private record Placement(SubtitleTrack.Cue cue, BufferedImage image, int x, int y) {}

    private record RenderedLine(BufferedImage image, int baseline) {}
}
