/*
 * Detects 16x16 macroblocks that are made of sixteen flat 4x4 blocks using at most four colors,
 * then stores them exactly in a frame of 7-bit symbols. find scans the pixels and returns four
 * palette colors followed by sixteen block indices, or null. write packs them into the
 * macroblock's symbols, and color reads one block back. The macroblock owns 16 bytes in each of 16
 * rows of a 128-byte-wide array, and each byte holds a symbol plus 4. Colors take bits 0..95, the
 * 2-bit indices take bits 96..127, and a flag bit marks palette blocks for isPalette.
 */
package de.soldadex.mccinema.video.film;

import java.util.Arrays;

/**
 * Encodes an exact palette of up to four colors into one macroblock using 7-bit symbols.
 */
final class FilmRegionPalette {

    /**
     * Bit 1784 is symbol 254 at shift 6, which is row 15, column 14, the highest bit of the last
     * symbol that clear resets.
     */
    private static final int FLAG_BIT = 1784;

    private FilmRegionPalette() {
    }

    static int[] find(int[] pixels, int stride, int originX, int originY, int macroX, int macroY) {
        // Slots 0..3 hold the distinct colors and slots 4..19 the palette index of each 4x4 block
        // in row-major order; unused color slots stay 0.
        int[] palette = new int[20];
        int count = 0;
        int x0 = originX + macroX * 16;
        int y0 = originY + macroY * 16;
        for (int by = 0; by < 4; by++) {
            for (int bx = 0; bx < 4; bx++) {
                int x = x0 + bx * 4;
                int y = y0 + by * 4;
                // Alpha is masked off, so pixels that differ only in alpha count as the same
                // color.
                int color = pixels[y * stride + x] & 0xFFFFFF;
                for (int row = 0; row < 4; row++) {
                    int offset = (y + row) * stride + x;
                    for (int col = 0; col < 4; col++) {
                        // Any pixel in the 4x4 block that differs from its top-left pixel means
                        // the macroblock cannot be stored this way.
                        if ((pixels[offset + col] & 0xFFFFFF) != color) return null;
                    }
                }
                int index;
                // Linear search of the colors seen so far; ending at count means the color is new.
                for (index = 0; index < count && palette[index] != color; index++) {
                }
                if (index == count) {
                    // A fifth distinct color rejects the whole macroblock.
                    if (count == 4) return null;
                    palette[count++] = color;
                }
                palette[4 + by * 4 + bx] = index;
            }
        }
        return palette;
    }

    static boolean isPalette(byte[] data, int macroX, int macroY) {
        // A null frame never reports a palette block.
        return data != null && getRaw(data, macroX, macroY, FLAG_BIT, 1) != 0;
    }

    static void clear(byte[] data, int macroX, int macroY) {
        for (int row = 0; row < 16; row++) {
            int start = (macroY * 16 + row) * 128 + macroX * 16;
            // Byte 4 decodes to symbol 0; row 15 fills only 15 bytes, so symbol 255 keeps its
            // previous value.
            Arrays.fill(data, start, start + (row == 15 ? 15 : 16), (byte) 4);
        }
    }

    static void clearFlag(byte[] data, int macroX, int macroY) {
        putRaw(data, macroX, macroY, FLAG_BIT, 1, 0);
    }

    static void write(byte[] data, int macroX, int macroY, int[] palette) {
        // Clearing first zeroes every bit that the loops below do not write, including the flag
        // bit.
        clear(data, macroX, macroY);
        for (int i = 0; i < 4; i++) {
            int color = palette[i];
            putRaw(data, macroX, macroY, i * 24, 8, color >>> 16 & 0xff);
            putRaw(data, macroX, macroY, i * 24 + 8, 8, color >>> 8 & 0xff);
            putRaw(data, macroX, macroY, i * 24 + 16, 8, color & 0xff);
        }
        // Indices occupy two bits each from bit 96, ending at bit 127, inside symbol 18.
        for (int i = 0; i < 16; i++) putRaw(data, macroX, macroY, 96 + i * 2, 2, palette[4 + i]);
        putRaw(data, macroX, macroY, FLAG_BIT, 1, 1);
    }

    static int color(byte[] data, int macroX, int macroY, int block) {
        // The 2-bit index selects a 24-bit color slot: index 2 reads bits 48..71.
        int index = getRaw(data, macroX, macroY, 96 + block * 2, 2);
        int base = index * 24;
        return getRaw(data, macroX, macroY, base, 8) << 16
                | getRaw(data, macroX, macroY, base + 8, 8) << 8
                | getRaw(data, macroX, macroY, base + 16, 8);
    }

    static int changedSymbols(byte[] current, byte[] previous, int macroX, int macroY) {
        // Without a previous frame, every data symbol counts as changed.
        if (previous == null) return FilmCodec.MACRO_DATA_SYMBOLS;
        int changed = 0;
        for (int symbol = 0; symbol < FilmCodec.MACRO_DATA_SYMBOLS; symbol++) {
            int index = symbolIndex(macroX, macroY, symbol);
            if (current[index] != previous[index]) changed++;
        }
        return changed;
    }

    private static void putRaw(byte[] data, int macroX, int macroY, int bit, int count, int value) {
        // A field at any shift of up to 8 bits fits in at most two symbols. Green of color 1 sits
        // at bit 32, which is symbol 4 at shift 4: its low 3 bits land in symbol 4 and its high 5
        // bits in symbol 5.
        int symbol = bit / 7;
        int shift = bit % 7;
        int mask = ((1 << count) - 1) << shift;
        int packed = getSymbol(data, macroX, macroY, symbol);
        // The next symbol is joined into a 14-bit word so the mask can cover both symbols at once.
        if (shift + count > 7) packed |= getSymbol(data, macroX, macroY, symbol + 1) << 7;
        packed = packed & ~mask | ((value << shift) & mask);
        setSymbol(data, macroX, macroY, symbol, packed & 127);
        if (shift + count > 7) setSymbol(data, macroX, macroY, symbol + 1, packed >>> 7 & 127);
    }

    private static int getRaw(byte[] data, int macroX, int macroY, int bit, int count) {
        int symbol = bit / 7;
        int shift = bit % 7;
        int packed = getSymbol(data, macroX, macroY, symbol);
        if (shift + count > 7) packed |= getSymbol(data, macroX, macroY, symbol + 1) << 7;
        return packed >>> shift & ((1 << count) - 1);
    }

    private static int getSymbol(byte[] data, int macroX, int macroY, int symbol) {
        // Removes the offset of 4 that setSymbol adds, giving the raw symbol value 0..127.
        return (data[symbolIndex(macroX, macroY, symbol)] & 0xff) - 4;
    }

    private static void setSymbol(byte[] data, int macroX, int macroY, int symbol, int value) {
        data[symbolIndex(macroX, macroY, symbol)] = (byte) (value + 4);
    }

    private static int symbolIndex(int macroX, int macroY, int symbol) {
        // The array is 128 bytes wide, so eight macroblocks sit side by side; macroblock (1,2),
        // symbol 17 maps to (32+1)*128+16+1 = 4241.
        return (macroY * 16 + symbol / 16) * 128 + macroX * 16 + symbol % 16;
    }
}
