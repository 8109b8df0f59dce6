// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.map;

import java.awt.Color;

/**
 * The map colour table. Colour index = base * 4 + shade. Base 0 is transparent; the other bases
 * are generated here (a grey ramp and hues at three strengths) and each is shown at four shades
 * (x180/255, x220/255, x1, x135/255) as map colours are. Indices past the table are unusable.
 */
public final class MapPalette {
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] colors = build();

    private MapPalette() {
    }

    /**
     * These computed colours differ from the real server's table, which lists the game's fixed map
     * colours, so an index looks different there.
     */
    private static Color[] build() {
        java.util.List<int[]> bases = new java.util.ArrayList<>();
        for (int i = 0; i < 8; i++) {
            int v = 25 + i * 230 / 7;
            bases.add(new int[] {v, v, v});
        }
        float[][] strengths = {{0.85f, 0.95f}, {0.55f, 0.7f}, {0.7f, 0.45f}};
        for (float[] strength : strengths) {
            for (int hue = 0; hue < 18; hue++) {
                int rgb = Color.HSBtoRGB(hue / 18f, strength[0], strength[1]);
                bases.add(new int[] {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255});
            }
        }
        Color[] table = new Color[(bases.size() + 1) * 4];
        for (int shade = 0; shade < 4; shade++) table[shade] = new Color(0, 0, 0, 0);
        for (int base = 0; base < bases.size(); base++) {
            for (int shade = 0; shade < 4; shade++) {
                int[] c = bases.get(base);
                table[(base + 1) * 4 + shade] = new Color(c[0] * SHADES[shade] / 255, c[1] * SHADES[shade] / 255, c[2] * SHADES[shade] / 255);
            }
        }
        return table;
    }

    /** The colour of an index; alpha 0 for transparent; IndexOutOfBoundsException past the table. */
    public static Color getColor(byte index) {
        return colors[index & 0xFF];
    }
}
