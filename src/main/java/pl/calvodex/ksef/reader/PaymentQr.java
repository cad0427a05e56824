/*
 * Builds the module grid of a 49 by 49 QR symbol (the VERSION 8 layout) that holds UTF-8 text, and
 * assembles that text from labelled invoice fields within the byte budget. encode creates a fresh
 * instance and draws every fixed pattern first, which also marks those cells in function. It then
 * fills only the unmarked cells with interleaved data and error-correction codewords. The modules
 * and function arrays are the shared state, and drawCodewords depends on function being complete,
 * so the two draw calls cannot be swapped. The result is indexed [y][x], with true meaning a dark
 * cell.
 */
package pl.calvodex.ksef.reader;

import java.nio.charset.StandardCharsets;

/** Static version-8 QR code encoder for invoice payment data. */
final class PaymentQr {
    /**
     * BYTE_CAPACITY is 2 × 97 − 4 = 190 payload bytes. Of the 194 data bytes, 3 go to the 24
     * header bits (ECI, assignment, mode, count) and 1 to the terminator and byte alignment.
     */
    private static final int VERSION = 8, SIZE = 49, DATA_PER_BLOCK = 97, ECC_PER_BLOCK = 24, BLOCKS = 2,
        BYTE_CAPACITY = BLOCKS * DATA_PER_BLOCK - 4;
    /**
     * modules holds dark or light per cell. function flags cells owned by fixed patterns, and
     * drawCodewords skips those cells.
     */
    private final boolean[][] modules = new boolean[SIZE][SIZE];
    private final boolean[][] function = new boolean[SIZE][SIZE];

    PaymentQr() {}

    static boolean[][] encode(String text) {
        PaymentQr qr = new PaymentQr();
        qr.drawFunctionPatterns();
        qr.drawCodewords(codewords(text.getBytes(StandardCharsets.UTF_8)));
        return qr.modules;
    }

    /**
     * Fields are appended in a fixed order, and each is capped both by its own byte limit and by
     * what is left of the 190 bytes. The seller line gets whatever remains, and empty fields
     * produce no line at all.
     */
    static String invoiceData(String ksefNumber, String invoiceNumber, String seller, String amountLabel,
        String amount) {
        StringBuilder text = new StringBuilder("Dane faktury");
        appendLine(text, "Numer KSeF", ksefNumber, 40);
        appendLine(text, "Faktura", invoiceNumber, 45);
        appendLine(text, amountLabel, amount, 40);
        appendLine(text, "Sprzedawca", seller, BYTE_CAPACITY);
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String label, String value, int bytes) {
        // Runs of control, format and separator characters collapse to one space, so each value
        // stays on its own line. A value made only of such characters becomes empty and is
        // skipped.
        String clean = value.replaceAll("[\\p{Cntrl}\\p{Cf}\\p{Z}]+", " ").trim();
        if (clean.isEmpty()) return;
        String prefix = "\n" + label + ": ";
        // The budget already subtracts the prefix. For example, if the text plus the prefix takes
        // 185 bytes, remaining = min(40, 5) = 5.
        int remaining = Math.min(bytes, BYTE_CAPACITY - (text + prefix).getBytes(StandardCharsets.UTF_8).length);
        int index = 0;
        // Values are cut at whole code points. A 2-byte character with 1 byte left drives
        // remaining to −1, and the loop stops before it. If nothing fits, index stays 0 and the
        // label is dropped too.
        while (index < clean.length() && remaining > 0) {
            int next = clean.offsetByCodePoints(index, 1);
            remaining -= clean.substring(index, next).getBytes(StandardCharsets.UTF_8).length;
            if (remaining < 0) break;
            index = next;
        }
        if (index > 0) text.append(prefix).append(clean, 0, index);
    }

    /**
     * Returns 242 bytes: 194 data bytes, then 48 ECC bytes, each section interleaved between the
     * two blocks.
     */
    private static byte[] codewords(byte[] data) {
        Bits bits = new Bits(BLOCKS * DATA_PER_BLOCK);
        if (data.length > BYTE_CAPACITY) throw new IllegalArgumentException("QR data exceeds capacity");
        bits.put(0b0111, 4);        // ECI mode
        bits.put(26, 8);            // UTF-8 assignment
        bits.put(0b0100, 4);        // byte mode
        bits.put(data.length, 8);
        for (byte value : data) bits.put(value & 0xff, 8);
        // Adds a terminator of up to four zero bits, then zero bits up to a byte boundary, then
        // alternating 0xec and 0x11 bytes until the buffer is full. With a 190-byte payload
        // exactly 8 bits remain, so the terminator and alignment use them and no pad bytes are
        // added.
        bits.put(0, Math.min(4, bits.bytes.length * 8 - bits.length));
        bits.put(0, (8 - bits.length % 8) % 8);
        for (int index = 0; bits.length < bits.bytes.length * 8; index++)
            bits.put(index % 2 == 0 ? 0xec : 0x11, 8);

        byte[] output = new byte[BLOCKS * DATA_PER_BLOCK + BLOCKS * ECC_PER_BLOCK];
        int[] generator = generator();
        // Each of the 97 data bytes of a block feeds a polynomial long division by the generator.
        // ecc ends as the 24-byte remainder.
        for (int block = 0; block < BLOCKS; block++) {
            int[] ecc = new int[ECC_PER_BLOCK];
            for (int index = 0; index < DATA_PER_BLOCK; index++) {
                byte value = bits.bytes[block * DATA_PER_BLOCK + index];
                // Byte i of block b lands at 2i + b, so byte 0 of block 1 goes to output[1]. The
                // ECC bytes follow the same pattern from offset 194.
                output[index * BLOCKS + block] = value;
                int feedback = (value & 0xff) ^ ecc[0];
                for (int term = 0; term < ECC_PER_BLOCK - 1; term++)
                    ecc[term] = ecc[term + 1] ^ multiply(generator[term], feedback);
                ecc[ECC_PER_BLOCK - 1] = multiply(generator[ECC_PER_BLOCK - 1], feedback);
            }
            for (int index = 0; index < ECC_PER_BLOCK; index++)
                output[bits.bytes.length + index * BLOCKS + block] = (byte) ecc[index];
        }
        return output;
    }

    /**
     * Multiplies out (x − 2^0)…(x − 2^23) in GF(256). The array holds the 24 coefficients below
     * the leading 1, highest degree first, which is the order the division loop reads them.
     */
    private static int[] generator() {
        int[] generator = new int[ECC_PER_BLOCK];
        generator[ECC_PER_BLOCK - 1] = 1;
        int root = 1;
        for (int degree = 0; degree < ECC_PER_BLOCK; degree++) {
            for (int term = 0; term < ECC_PER_BLOCK; term++) {
                generator[term] = multiply(generator[term], root);
                if (term + 1 < ECC_PER_BLOCK) generator[term] ^= generator[term + 1];
            }
            root = multiply(root, 2);
        }
        return generator;
    }

    /**
     * The timing lines are drawn first, and the finders then overwrite the cells where they cross;
     * alignment, format and version areas follow. Every write goes through set, so each of these
     * cells becomes a function cell.
     */
    private void drawFunctionPatterns() {
        for (int index = 0; index < SIZE; index++) {
            set(6, index, index % 2 == 0);
            set(index, 6, index % 2 == 0);
        }
        finder(3, 3);
        finder(SIZE - 4, 3);
        finder(3, SIZE - 4);

        // Skips the three centres that fall on finders, (6,6), (6,42) and (42,6), leaving six 5x5
        // patterns. Each has a dark centre, a light ring at distance 1 and a dark outer ring.
        int[] alignments = {6, 24, 42};
        for (int y : alignments) for (int x : alignments) {
            if ((x == 6 && y != 24) || (x == SIZE - 7 && y == 6)) continue;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++)
                set(x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        }

        // The 15 bits of 0x77c4 are written twice. One copy goes around the top-left finder,
        // skipping row and column 6. The other is split between row 8 at the right edge and column
        // 8 at the bottom.
        for (int index = 0; index <= 5; index++) set(8, index, bit(0x77c4, index));
        set(8, 7, bit(0x77c4, 6));
        set(8, 8, bit(0x77c4, 7));
        set(7, 8, bit(0x77c4, 8));
        for (int index = 9; index < 15; index++) set(14 - index, 8, bit(0x77c4, index));
        for (int index = 0; index < 8; index++) set(SIZE - 1 - index, 8, bit(0x77c4, index));
        for (int index = 8; index < 15; index++) set(8, index + SIZE - 15, bit(0x77c4, index));
        set(8, SIZE - 8, true);

        // Computes a 12-bit remainder by shifting 12 times and XORing 0x1f25 whenever bit 12 would
        // be set. It is then joined with VERSION in the upper bits to give 18 bits.
        int remainder = 8;
        for (int index = 0; index < 12; index++) remainder = (remainder << 1) ^ ((remainder >>> 11) * 0x1f25);
        int version = VERSION << 12 | remainder;
        // Writes the 18 bits into a 3-wide by 6-tall block at x 38..40, y 0..5, and mirrors it by
        // swapping x and y.
        for (int index = 0; index < 18; index++) {
            int x = SIZE - 11 + index % 3;
            int y = index / 3;
            set(x, y, bit(version, index));
            set(y, x, bit(version, index));
        }
    }

    /**
     * Draws a 9x9 square centred on (x, y). Distances 2 and 4 are light, so distance 4 forms the
     * separator ring; cells outside the grid are clipped.
     */
    private void finder(int x, int y) {
        for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
            int cx = x + dx, cy = y + dy, distance = Math.max(Math.abs(dx), Math.abs(dy));
            if (cx >= 0 && cy >= 0 && cx < SIZE && cy < SIZE) set(cx, cy, distance != 2 && distance != 4);
        }
    }

    /**
     * Walks two-column strips from the right, alternating upward and downward, and steps from
     * column 6 to 5 to avoid the timing column. For right 48, (49 & 2) == 0, so the strip runs
     * upward from y = 48; for right 46 it runs downward.
     */
    private void drawCodewords(byte[] codewords) {
        int index = 0;
        for (int right = SIZE - 1; right >= 1; right -= 2) {
            if (right == 6) right--;
            for (int step = 0; step < SIZE; step++) for (int offset = 0; offset < 2; offset++) {
                int x = right - offset;
                int y = (right + 1 & 2) == 0 ? SIZE - 1 - step : step;
                if (function[y][x]) continue;
                // Bits are read most significant first. Each bit is inverted where x + y is even.
                boolean value = index < codewords.length * 8 && bit(codewords[index / 8], 7 - index % 8);
                modules[y][x] = value ^ ((x + y) % 2 == 0);
                index++;
            }
        }
        // Every non-function cell consumes one bit, so the free cells must number exactly 242 × 8
        // = 1936.
        if (index != codewords.length * 8) throw new IllegalStateException("Unexpected QR module count");
    }

    /**
     * Marking the cell in function is what makes drawCodewords skip it.
     */
    private void set(int x, int y, boolean dark) {
        modules[y][x] = dark;
        function[y][x] = true;
    }

    private static boolean bit(int value, int index) {
        return (value >>> index & 1) != 0;
    }

    /**
     * Shift-and-add over the bits of right, from 7 down to 0. When a shift sets bit 8, XOR with
     * 0x11d clears it, keeping the result in 0..255 for byte inputs.
     */
    private static int multiply(int left, int right) {
        int result = 0;
        for (int index = 7; index >= 0; index--) {
            result = (result << 1) ^ (result >>> 7) * 0x11d;
            if (bit(right, index)) result ^= left;
        }
        return result;
    }

    private static final class Bits {
        final byte[] bytes;
        int length;

        Bits(int bytes) {
            this.bytes = new byte[bytes];
        }

        /**
         * Appends the low count bits of value, most significant first. Zero bits only advance
         * length, because the array starts zeroed.
         */
        void put(int value, int count) {
            for (int index = count - 1; index >= 0; index--, length++)
                if (bit(value, index)) bytes[length / 8] |= (byte) (1 << 7 - length % 8);
        }
    }
}
