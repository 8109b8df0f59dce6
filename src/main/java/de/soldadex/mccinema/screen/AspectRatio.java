/*
 * Names the fixed screen shapes and their default map counts, and parses user input into one of
 * them.
 */
package de.soldadex.mccinema.screen;

/**
 * Screen aspect ratios. Each ratio carries the size in maps a screen gets when no width and
 * height are given; CUSTOM has none and needs both.
 */
public enum AspectRatio {
    /**
     * 8×5 maps give 1024×640 pixels, a ratio of 1.6.
     */
    WIDESCREEN("16:9", 8, 5),
    CINEMASCOPE("21:9", 7, 3),
    STANDARD("4:3", 4, 3),
    SQUARE("1:1", 4, 4),
    UNIVISIUM("2:1", 6, 3),
    CUSTOM("Custom", 0, 0);

    private final String displayName;
    private final int defaultWidth;
    private final int defaultHeight;

    AspectRatio(String displayName, int defaultWidth, int defaultHeight) {
        this.displayName = displayName;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Width in maps when none is given; 0 for CUSTOM. */
    public int getDefaultWidth() {
        return defaultWidth;
    }

    /** Height in maps when none is given; 0 for CUSTOM. */
    public int getDefaultHeight() {
        return defaultHeight;
    }

    /**
     * Accepts a display name ("16:9") or a constant name in any case ("cinemascope").
     *
     * @throws IllegalArgumentException for anything else
     */
    public static AspectRatio fromString(String value) {
        for (AspectRatio ratio : values()) {
            // Both comparisons ignore case, so "Custom", "CUSTOM" and "custom" all match. A null
            // value matches nothing and ends in the exception.
            if (ratio.displayName.equalsIgnoreCase(value) || ratio.name().equalsIgnoreCase(value)) return ratio;
        }
        throw new IllegalArgumentException("Unknown aspect ratio: " + value);
    }
}
