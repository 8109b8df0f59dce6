/*
 * Holds a video crop as a zoom and a focus point, and clamps every input in the compact
 * constructor, so each instance, including ones built from saved or edited values, is already in
 * range.
 */
package de.soldadex.mccinema.video;

/**
 * Crop of a video on its screen: zoom 1 is the contain-fit picture, focus is the source point (as
 * fractions of its width and height) shown at the screen centre. Values are clamped on
 * construction: zoom to 1..MAX_ZOOM, and focus so that a zoomed picture never shows past its
 * edges (at zoom 1 the focus is always the centre).
 */
public record VideoTransform(double zoom, double focusX, double focusY) {

    public static final double MAX_ZOOM = 8;
    public static final VideoTransform DEFAULT = new VideoTransform(1, .5, .5);

    public VideoTransform {
        // Zoom is clamped first because the focus margins depend on it. A NaN or infinite zoom
        // falls back to 1.
        zoom = Double.isFinite(zoom) ? Math.max(1, Math.min(MAX_ZOOM, zoom)) : 1;
        focusX = clampFocus(focusX, zoom);
        focusY = clampFocus(focusY, zoom);
    }

    private static double clampFocus(double focus, double zoom) {
        // At zoom z the screen shows 1/z of the source, so the centre keeps half that from either edge.
        double margin = 0.5 / zoom;
        return Double.isFinite(focus) ? Math.max(margin, Math.min(1 - margin, focus)) : .5;
    }
}
