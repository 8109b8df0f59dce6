/*
 * Scales and positions a source image into a TYPE_INT_RGB target so that a chosen focus point of
 * the source lands at the target's centre, and returns the target's backing pixel array. fit
 * allocates the target and delegates to fitInto, which derives a contain-style scale times zoom,
 * while fitPrescaledInto passes a caller-given scale straight through. Both end in fitScaledInto,
 * which copies pixels directly when the scale is effectively 1 and otherwise clears the target and
 * draws with bilinear Java2D interpolation. The direct copy reads the source raster itself for
 * packed int RGB and 3-byte BGR layouts, and falls back to getRGB for any other layout.
 */
package de.soldadex.mccinema.video.film;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

final class FilmImageFitter {

    private FilmImageFitter() {}

    /**
     * Each call allocates a fresh TYPE_INT_RGB target of the requested size, so the type check in
     * fitScaledInto always passes on this path.
     */
    public static BufferedImage fit(BufferedImage source, int width, int height, double zoom, double focusX, double focusY) {
        BufferedImage fitted = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fitInto(source, fitted, zoom, focusX, focusY);
        return fitted;
    }

    public static int[] fitInto(BufferedImage source, BufferedImage fitted, double zoom, double focusX, double focusY) {
        // The smaller of the two ratios makes the whole source fit, and zoom then enlarges or
        // shrinks that fit. For example, 1920x1080 into 128x128 gives min(0.0667, 0.1185) =
        // 0.0667, and zoom 2 gives 0.1333, which draws a 256x144 image that is cropped on both
        // axes.
        double scale = Math.min((double) fitted.getWidth() / source.getWidth(), (double) fitted.getHeight() / source.getHeight()) * zoom;
        return fitScaledInto(source, fitted, scale, focusX, focusY);
    }

    /** Fits a source that was already partly scaled, applying only the remaining scale. */
    static int[] fitPrescaledInto(BufferedImage source, BufferedImage fitted, double remainingScale, double focusX, double focusY) {
        return fitScaledInto(source, fitted, remainingScale, focusX, focusY);
    }

    private static int[] fitScaledInto(BufferedImage source, BufferedImage fitted, double scale, double focusX, double focusY) {
        // The target's data buffer is cast to DataBufferInt and written as packed 0xRRGGBB, which
        // matches only this image type.
        if (fitted.getType() != BufferedImage.TYPE_INT_RGB) {
            throw new IllegalArgumentException("Film target must use TYPE_INT_RGB");
        }
        int width = fitted.getWidth();
        int height = fitted.getHeight();
        // The returned array is the target's own backing data, so the result and the image share
        // storage.
        int[] pixels = ((DataBufferInt) fitted.getRaster().getDataBuffer()).getData();

        // focusX and focusY are fractions of the source size. The scaled point at that fraction is
        // placed at the target centre. For example, width 128, source width 200, scale 1 and focus
        // 0.5 give 64 - 100 = -36, so source columns 36 to 163 are shown.
        double targetX = width / 2.0 - source.getWidth() * scale * focusX;
        double targetY = height / 2.0 - source.getHeight() * scale * focusY;
        int integerX = (int) Math.round(targetX);
        int integerY = (int) Math.round(targetY);
        // Within 1e-6 of scale 1 no resampling is needed, so the offsets are rounded to whole
        // pixels and any sub-pixel part of targetX and targetY is dropped.
        if (Math.abs(scale - 1) < 1.0e-6) {
            copyClipped(source, pixels, width, height, integerX, integerY);
            return pixels;
        }
        // drawImage covers only the scaled source's footprint, so the rest must be cleared to
        // black or earlier contents would remain.
        Arrays.fill(pixels, 0);
        Graphics2D graphics = fitted.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            AffineTransform placement = new AffineTransform();
            placement.translate(targetX, targetY);
            placement.scale(scale, scale);
            graphics.drawImage(source, placement, null);
        } finally {
            graphics.dispose();
        }
        return pixels;
    }

    /**
     * Intersects the source, placed at (left, top), with the target rectangle. A negative left
     * means the copy starts -left columns into the source at target column 0.
     */
    private static void copyClipped(BufferedImage source, int[] pixels, int width, int height, int left, int top) {
        int sourceX = Math.max(0, -left);
        int sourceY = Math.max(0, -top);
        int targetX = Math.max(0, left);
        int targetY = Math.max(0, top);
        int copyWidth = Math.min(source.getWidth() - sourceX, width - targetX);
        int copyHeight = Math.min(source.getHeight() - sourceY, height - targetY);
        // With no overlap, the whole target becomes black.
        if (copyWidth <= 0 || copyHeight <= 0) {
            Arrays.fill(pixels, 0);
            return;
        }
        // Clears only when the copied rectangle leaves some of the target uncovered, because a
        // full cover overwrites every pixel anyway.
        if (copyWidth < width || copyHeight < height) {
            Arrays.fill(pixels, 0);
        }
        if (!copyUnscaledPixels(source, pixels, width, sourceX, sourceY, targetX, targetY, copyWidth, copyHeight)) {
            // getRGB fills the rectangle starting at the target index of (targetX, targetY) and
            // uses the target width as the row stride.
            source.getRGB(sourceX, sourceY, copyWidth, copyHeight, pixels, targetY * width + targetX, width);
        }
    }

    /**
     * Returns false when the source is in neither supported layout, which leaves the caller to use
     * getRGB.
     */
    private static boolean copyUnscaledPixels(BufferedImage source, int[] target, int targetWidth,
                                              int sourceX, int sourceY, int targetX, int targetY,
                                              int copyWidth, int copyHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        WritableRaster raster = source.getRaster();
        // A translated sample model means a child raster whose pixels do not start at the buffer
        // origin, and the index math below assumes they do.
        if (raster.getSampleModelTranslateX() != 0 || raster.getSampleModelTranslateY() != 0) return false;
        // The int path requires rows exactly sourceWidth long with no buffer offset, so pixel (x,
        // y) is data[y * width + x] and each row can be copied as one block.
        if (source.getType() == BufferedImage.TYPE_INT_RGB
                && raster.getDataBuffer() instanceof DataBufferInt buffer
                && raster.getSampleModel() instanceof SinglePixelPackedSampleModel sampleModel
                && sampleModel.getScanlineStride() == sourceWidth && buffer.getOffset() == 0
                && buffer.getData().length == sourceWidth * sourceHeight) {
            int[] data = buffer.getData();
            for (int y = 0; y < copyHeight; y++) {
                System.arraycopy(data, (sourceY + y) * sourceWidth + sourceX,
                        target, (targetY + y) * targetWidth + targetX, copyWidth);
            }
            return true;
        }
        // The byte path accepts 3-byte pixels stored in memory as blue, green, red (band offsets
        // 2, 1, 0). Rows may be padded beyond width * 3, and the length check guarantees the last
        // row lies inside the array.
        if (source.getType() != BufferedImage.TYPE_3BYTE_BGR
                || !(raster.getDataBuffer() instanceof DataBufferByte buffer)
                || !(raster.getSampleModel() instanceof ComponentSampleModel sampleModel)
                || sampleModel.getPixelStride() != 3
                || sampleModel.getScanlineStride() < sourceWidth * 3
                || !Arrays.equals(sampleModel.getBandOffsets(), new int[]{2, 1, 0})
                || buffer.getOffset() < 0
                || buffer.getData().length < buffer.getOffset()
                    + (sourceHeight - 1) * sampleModel.getScanlineStride() + sourceWidth * 3) {
            return false;
        }
        byte[] data = buffer.getData();
        for (int y = 0; y < copyHeight; y++) {
            int sourceOffset = buffer.getOffset()
                    + (sourceY + y) * sampleModel.getScanlineStride() + sourceX * 3;
            int targetOffset = (targetY + y) * targetWidth + targetX;
            for (int x = 0; x < copyWidth; x++) {
                // The & 0xff undoes Java's signed bytes, so a stored 0xF0 reads as 240 and not
                // -16.
                int blue = data[sourceOffset++] & 0xff;
                int green = data[sourceOffset++] & 0xff;
                int red = data[sourceOffset++] & 0xff;
                // Repacks each pixel as 0xRRGGBB. For example, bytes 0x10, 0x20, 0x30 become
                // 0x302010.
                target[targetOffset++] = red << 16 | green << 8 | blue;
            }
        }
        return true;
    }
}
