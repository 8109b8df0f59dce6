/*
 * Clears, in a tile's byte data, exactly the bits that belong to one of 16 records' fields from
 * index 24 up to FilmCodec.RECORD_BITS. The static initializer works out once, per record, which
 * 7-bit carrier symbols those fields fall in and which bits of each symbol they use.
 * clearMotionPadding only reads these tables and rewrites the matching bytes in place.
 */
package de.soldadex.mccinema.video.film;

final class FilmCarrierMasks {

    /**
     * SYMBOLS[record] holds symbol indices in ascending order, and MASKS[record][i] is the bit
     * mask used inside SYMBOLS[record][i], so both arrays of a record have the same length.
     */
    private static final int[][] SYMBOLS = new int[16][];
    private static final int[][] MASKS = new int[16][];

    static {
        // Per record, collect the 7-bit carrier symbols touched by its motion fields and the bits used in each.
        for (int record = 0; record < 16; record++) {
            int[] symbols = new int[FilmCodec.MACRO_DATA_SYMBOLS];
            for (int field = 24; field < FilmCodec.RECORD_BITS; field++) {
                // Three formulas map a field to a bit position, and every field from 108 on maps
                // to the same bit; for record 0, field 24 gives 259 + 8 = 267, which is symbol 38,
                // bit 1.
                int bit = field < 32
                        ? 259 + record * 28 + field - 16
                        : field < 96
                        ? 707 + record * 64 + field - 32
                        : field < 108
                        ? 259 + record * 28 + field - 80
                        : 1736 + record * 3;
                // The remainder is taken before the shift, so this sets bit (bit % 7) of symbol
                // (bit / 7).
                symbols[bit / 7] |= 1 << bit % 7;
            }
            /**
             * The symbols are counted first so the compact per-record arrays can be sized exactly
             * before the second pass fills them.
             */
            int count = 0;
            for (int symbol : symbols) {
                if (symbol != 0) {
                    count++;
                }
            }
            SYMBOLS[record] = new int[count];
            MASKS[record] = new int[count];
            int index = 0;
            for (int symbol = 0; symbol < symbols.length; symbol++) {
                if (symbols[symbol] != 0) {
                    SYMBOLS[record][index] = symbol;
                    MASKS[record][index] = symbols[symbol];
                    index++;
                }
            }
        }
    }

    private FilmCarrierMasks() {
    }

    static void clearMotionPadding(byte[] data, int macroX, int macroY, int record) {
        int[] symbols = SYMBOLS[record];
        int[] masks = MASKS[record];
        for (int i = 0; i < symbols.length; i++) {
            int symbol = symbols[i];
            // Each macroblock holds its symbols as 16 rows of 16 bytes in a buffer 128 bytes wide;
            // symbol 38 of macroblock (1, 0) lands at (0 + 2) * 128 + 16 + 6 = 278.
            int index = (macroY * 16 + symbol / 16) * 128 + macroX * 16 + symbol % 16;
            // Stored bytes carry an offset of 4, which is removed before masking and added back
            // afterwards, so the mask clears bits of the symbol value rather than of the raw byte.
            int value = (data[index] & 0xff) - 4;
            value &= ~masks[i];
            data[index] = (byte) (value + 4);
        }
    }
}
