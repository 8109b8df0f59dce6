/*
 * Fixes the final granule position of a finished Ogg Vorbis file so it equals an exact sample
 * count. The file is read whole and its pages are walked while each header is validated. The last
 * page is kept, and it must carry the end-of-stream flag. Its granule is patched, the page CRC is
 * recomputed, and the file is written back.
 */
package de.soldadex.mccinema.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Trims the granule position of a finished Vorbis stream to the given sample count.
 * The sample data itself remains bit‑for‑bit intact.
 */
final class OggGranuleTrimmer {

    private OggGranuleTrimmer() {
    }

    static void trim(Path file, long sampleFrames) throws IOException {
        byte[] data = Files.readAllBytes(file);
        int pagePosition = -1;
        int pageLength = 0;
        // Each page has a 27-byte header, a segment table, and a body that is the sum of the
        // lacing values. For example, lacing values 255,255,10 give 27+3+520=550 bytes.
        for (int position = 0; position < data.length; ) {
            if (position + 27 > data.length
                    || data[position] != 'O' || data[position + 1] != 'g'
                    || data[position + 2] != 'g' || data[position + 3] != 'S'
                    || data[position + 4] != 0) {
                throw new IOException("Invalid Ogg page in " + file);
            }
            int segmentCount = data[position + 26] & 0xff;
            if (position + 27 + segmentCount > data.length) {
                throw new IOException("Truncated Ogg page in " + file);
            }
            int length = 27 + segmentCount;
            for (int index = 0; index < segmentCount; index++) {
                length += data[position + 27 + index] & 0xff;
            }
            if (position + length > data.length) {
                throw new IOException("Truncated Ogg data in " + file);
            }
            pagePosition = position;
            pageLength = length;
            position += length;
        }
        // Header-type bit 0x04 marks the end-of-stream page.
        if (pagePosition < 0 || (data[pagePosition + 5] & 0x04) == 0) {
            throw new IOException("Ogg end page missing in " + file);
        }

        // The granule is the 64-bit little-endian field at header offset 6.
        long granule = readLong(data, pagePosition + 6);
        if (granule == sampleFrames) {
            return;
        }
        // If granule is 44200 and sampleFrames is 44100, the excess is 100 and gets patched. An
        // excess of 1100, or a granule below the target, is rejected.
        if (granule < sampleFrames || granule - sampleFrames >= 1024) {
            throw new IOException("Unexpected Vorbis padding in " + file
                    + ": " + granule + " vs " + sampleFrames);
        }

        // Only an excess of fewer than 1024 samples is corrected; the page CRC is then recomputed.
        writeLong(data, pagePosition + 6, sampleFrames);
        // The checksum field must read as zero while the CRC is computed over the page.
        for (int index = 22; index < 26; index++) data[pagePosition + index] = 0;
        int checksum = 0;
        // This is an MSB-first CRC-32 with polynomial 0x04c11db7, initial value 0 and no final
        // XOR. It is stored little-endian below.
        for (int index = pagePosition; index < pagePosition + pageLength; index++) {
            checksum ^= (data[index] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                checksum = (checksum << 1) ^ (checksum < 0 ? 0x04c11db7 : 0);
            }
        }
        for (int index = 0; index < 4; index++) {
            data[pagePosition + 22 + index] = (byte) (checksum >>> (index * 8));
        }
        Files.write(file, data);
    }

    private static long readLong(byte[] data, int offset) {
        long value = 0;
        // Bytes are read from the highest offset down, so the first byte ends up least significant
        // (little-endian).
        for (int index = 7; index >= 0; index--) {
            value = (value << 8) | (data[offset + index] & 0xffL);
        }
        return value;
    }

    private static void writeLong(byte[] data, int offset, long value) {
        for (int index = 0; index < 8; index++) {
            data[offset + index] = (byte) (value >>> (index * 8));
        }
    }
}
