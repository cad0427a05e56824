/*
 * Reads DER-encoded data one tag-length-value element at a time, moving a cursor forward through a
 * fixed byte range. take() consumes one element and returns a child reader over just its value,
 * sharing the same array, so nested structures are read by taking the outer element and then
 * reading from the child. Every accessor checks the tag, the length bounds and minimal encoding,
 * and throws IOException on any mismatch. end() is called last to confirm the range holds nothing
 * more.
 */
package pl.calvodex.ksef.reader;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

final class KsefDer {
    static final int SEQUENCE = 0x30;
    static final int INTEGER = 0x02;
    static final int OID = 0x06;
    static final int OCTETS = 0x04;
    static final int NULL = 0x05;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] data;
    private final int end;
    private int position;

    KsefDer(byte[] data) {
        this(data, 0, data.length);
    }

    private KsefDer(byte[] data, int start, int end) {
        this.data = data;
        position = start;
        this.end = end;
    }

    /**
     * Returns the next tag byte as 0–255 without consuming it, or -1 when the range is exhausted.
     */
    int peek() {
        return position == end ? -1 : data[position] & 0xff;
    }

    private int read() throws IOException {
        if (position == end) throw new IOException("Incomplete DER object");
        return data[position++] & 0xff;
    }

    KsefDer take(int tag) throws IOException {
        if (read() != tag) throw new IOException("Unexpected DER tag");
        int first = read(), length = first;
        // Long-form length: the low bits give 1 to 3 following length bytes, so the value stays
        // below 2^24 and cannot overflow an int. A zero first byte, or a result under 0x80 that
        // short form could hold, is rejected; for example 0x81 0x80 gives 128, while 0x81 0x7f
        // fails.
        if (length >= 0x80) {
            int bytes = length & 0x7f;
            if (bytes == 0 || bytes > 3) throw new IOException("Unsupported DER length");
            length = read();
            if (length == 0) throw new IOException("Non-minimal DER length");
            for (int i = 1; i < bytes; i++) {
                length = (length << 8) | read();
            }
            if (length < 0x80) throw new IOException("Non-minimal DER length");
        }
        // Compares against the remaining byte count rather than computing position + length, so a
        // huge length cannot wrap around.
        if (length > end - position) throw new IOException("Incomplete DER value");
        KsefDer value = new KsefDer(data, position, position + length);
        position += length;
        return value;
    }

    byte[] bytes(int tag) throws IOException {
        KsefDer value = take(tag);
        // The child reader's position and end mark exactly the value bytes, and the copy leaves
        // the shared array untouched.
        return Arrays.copyOfRange(data, value.position, value.end);
    }

    int number() throws IOException {
        BigInteger value = positiveInteger();
        // More than 31 bits would not fit a positive int, so anything from 2^31 up is rejected.
        if (value.bitLength() > 31) throw new IOException("Invalid DER integer size");
        return value.intValue();
    }

    BigInteger positiveInteger() throws IOException {
        byte[] value = bytes(INTEGER);
        // Accepts only minimal non-negative encodings of 1 to 128 bytes: a set top bit (negative)
        // fails, and a leading zero is allowed only before a byte with its top bit set, so 00 80
        // gives 128 but 00 7f fails.
        if (value.length < 1 || value.length > 128 ||
                (value[0] & 0x80) != 0 || (value.length > 1 && value[0] == 0 && (value[1] & 0x80) == 0))
            throw new IOException("Invalid DER integer");
        return new BigInteger(1, value);
    }

    /**
     * Returns the raw content bytes as lowercase hex, two characters per byte (bytes 2a 86 give
     * "2a86"), not dotted notation.
     */
    String oid() throws IOException {
        byte[] value = bytes(OID);
        if (value.length == 0 || value.length > 32) throw new IOException("Invalid object identifier");
        char[] text = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int item = value[i] & 0xff;
            text[i * 2] = HEX[item >>> 4];
            text[i * 2 + 1] = HEX[item & 0x0f];
        }
        return new String(text);
    }

    void end() throws IOException {
        if (peek() != -1) throw new IOException("Unexpected trailing DER data");
    }
}
