/*
 * Computes a SHA-256 digest incrementally. update and updateRange collect bytes in a 64-byte
 * buffer and pass each full block to processBlock, which folds it into eight 32-bit chaining words
 * held in longs. digestInto appends the 0x80-then-zero padding and the 64-bit bit length through
 * the same updateRange path, so the last block is compressed the normal way, then writes the eight
 * words big-endian as 32 bytes. All arithmetic runs in longs and is cut back to 32 bits with
 * mask32. reset restores the starting state for a new message.
 */
package qhs.codec;

public class Sha256Digest {

    /**
     * Sets bits 0 to 31 one at a time, giving 0xFFFFFFFF, the mask that keeps every sum to 32
     * bits.
     */
    private static long buildLowMask() {
        long mask = 0L;

        for (long index = 0L; index < 32L; index += 1L)
            mask |= 1L << (int) index;

        return mask;
    }

    protected static final long mask32 = buildLowMask();

    /**
     * Padding source: byte 0 is 0x80 and the rest stay zero, and digestInto feeds a prefix of it.
     */
    private final byte[] padding = new byte[64];

    private static final int DIGEST_LENGTH = 32;

    /**
     * One constant per compression round, indexed by round number 0 to 63.
     */
    private final long[] roundConstants = createRoundConstants();

    /**
     * Bytes hashed since reset; its low 6 bits give how full buffer is, and its value times 8 is
     * the encoded length.
     */
    private long byteCount;
    /**
     * Holds a partial block until 64 bytes have arrived.
     */
    private final byte[] buffer;

    /**
     * Message schedule for the current block, rebuilt by each processBlock call.
     */
    private final long[] schedule;

    /**
     * Big-endian bit length that digestInto appends as the final 8 bytes.
     */
    private final byte[] lengthBytes;

    /**
     * Eight chaining words, each kept within 0 to 0xFFFFFFFF after every block.
     */
    private long state0;
    private long state1;
    private long state2;
    private long state3;
    private long state4;
    private long state5;
    private long state6;
    private long state7;

    private static long[] createRoundConstants() {
        return new long[]{

                0x428a2f98L, 0x71374491L, 0xb5c0fbcfL, 0xe9b5dba5L,
                0x3956c25bL, 0x59f111f1L, 0x923f82a4L, 0xab1c5ed5L,
                0xd807aa98L, 0x12835b01L, 0x243185beL, 0x550c7dc3L,
                0x72be5d74L, 0x80deb1feL, 0x9bdc06a7L, 0xc19bf174L,
                0xe49b69c1L, 0xefbe4786L, 0x0fc19dc6L, 0x240ca1ccL,
                0x2de92c6fL, 0x4a7484aaL, 0x5cb0a9dcL, 0x76f988daL,
                0x983e5152L, 0xa831c66dL, 0xb00327c8L, 0xbf597fc7L,
                0xc6e00bf3L, 0xd5a79147L, 0x06ca6351L, 0x14292967L,
                0x27b70a85L, 0x2e1b2138L, 0x4d2c6dfcL, 0x53380d13L,
                0x650a7354L, 0x766a0abbL, 0x81c2c92eL, 0x92722c85L,
                0xa2bfe8a1L, 0xa81a664bL, 0xc24b8b70L, 0xc76c51a3L,
                0xd192e819L, 0xd6990624L, 0xf40e3585L, 0x106aa070L,
                0x19a4c116L, 0x1e376c08L, 0x2748774cL, 0x34b0bcb5L,
                0x391c0cb3L, 0x4ed8aa4aL, 0x5b9cca4fL, 0x682e6ff3L,
                0x748f82eeL, 0x78a5636fL, 0x84c87814L, 0x8cc70208L,
                0x90befffaL, 0xa4506cebL, 0xbef9a3f7L, 0xc67178f2L
        };
    }

    public Sha256Digest() {

        for (int index = 1; index < this.padding.length; index++)
            this.padding[index] = 0;

        this.padding[0] = (byte) 0x80;

        this.byteCount = 0L;
        this.buffer = new byte[64];
        this.schedule = new long[64];
        this.lengthBytes = new byte[8];

        this.state0 = 0L;
        this.state1 = 0L;
        this.state2 = 0L;
        this.state3 = 0L;
        this.state4 = 0L;
        this.state5 = 0L;
        this.state6 = 0L;
        this.state7 = 0L;

        // reset overwrites the zeroed fields with the fixed starting words, so the constructor
        // only has to allocate.
        this.reset();
    }

    /**
     * digestInto leaves the padded byte count and final words in place, so a new message needs
     * this call first.
     */
    public void reset() {

        this.byteCount = 0L;

        this.state0 = 0x6a09e667L;
        this.state1 = 0xbb67ae85L;
        this.state2 = 0x3c6ef372L;
        this.state3 = 0xa54ff53aL;
        this.state4 = 0x510e527fL;
        this.state5 = 0x9b05688cL;
        this.state6 = 0x1f83d9abL;
        this.state7 = 0x5be0cd19L;

        for (int index = 0; index < this.buffer.length; index++)
            this.buffer[index] = 0;
    }

    /**
     * Compresses the 64 bytes dataBlock[startPos..startPos+63] into the chaining words; callers
     * only pass ranges that exist.
     */
    private void processBlock(byte[] dataBlock, int startPos) {

        // Loads 16 words big-endian, so bytes 01 02 03 04 become 0x01020304.
        for (int index = 0; index < 16; index++) {
            schedule[index] = ((dataBlock[startPos + index * 4] & 0xFFL) << 24);
            schedule[index] |= ((dataBlock[startPos + index * 4 + 1] & 0xFFL) << 16);
            schedule[index] |= ((dataBlock[startPos + index * 4 + 2] & 0xFFL) << 8);
            schedule[index] |= ((dataBlock[startPos + index * 4 + 3] & 0xFFL));
        }

        // Each rotate is built as x >> n | x << (32 - n); with x nonnegative and below 2^32 the
        // low 32 bits equal a 32-bit rotation, and the extra bits above bit 31 are dropped by the
        // final mask because additions only carry upward.
        for (int index = 16; index < 64; index++) {
            long m2 = schedule[index - 2];
            long s = m2 >> 17 | m2 << 15;
            long t = m2 >> 19 | m2 << 13;
            long u = m2 >> 10;             // lowercase sigma1

            long m1 = schedule[index - 7];

            long sum = (s ^ t ^ u) + m1;

            m2 = schedule[index - 15];
            s = m2 >> 7 | m2 << 25;
            t = m2 >> 18 | m2 << 14;
            u = m2 >> 3;                   // lowercase sigma0

            long v = schedule[index - 16];

            schedule[index] = (sum + (s ^ t ^ u) + v) & mask32;
        }

        long a = state0;
        long b = state1;
        long c = state2;
        long d = state3;
        long e = state4;
        long f = state5;
        long g = state6;
        long h = state7;

        long s, t, m;

        // s and m are masked or built from masked words, while t is left wide because only its low
        // 32 bits reach e and a through their masked updates.
        for (int index = 0; index < 64; index++) {

            s = ((e >> 6) | (e << 26)) ^ ((e >> 11) | (e << 21)) ^ ((e >> 25) | (e << 7));
            s &= mask32;

            // ~e sets every high bit, but g is already masked, so m stays below 2^32.
            m = (e & f) ^ ((~e) & g);
            t = h + s + m + roundConstants[index] + schedule[index];

            s = ((a >> 2) | (a << 30)) ^ ((a >> 13) | (a << 19)) ^ ((a >> 22) | (a << 10));
            s &= mask32;

            m = (a & b) ^ (a & c) ^ (b & c);

            long t2 = s + m;

            h = g;
            g = f;
            f = e;
            e = (d + t) & mask32;

            d = c;
            c = b;
            b = a;

            a = (t + t2) & mask32;
        }

        // Adds the block result into the chaining words modulo 2^32.
        state0 = (state0 + a) & mask32;
        state1 = (state1 + b) & mask32;
        state2 = (state2 + c) & mask32;
        state3 = (state3 + d) & mask32;
        state4 = (state4 + e) & mask32;
        state5 = (state5 + f) & mask32;
        state6 = (state6 + g) & mask32;
        state7 = (state7 + h) & mask32;
    }

    /**
     * Appends in[startPos..endPos] with both ends inclusive; a null or empty array or an
     * out-of-range request is ignored silently, so the caller gets no sign that nothing was added.
     */
    public void updateRange(byte[] in, int startPos, int endPos) {
        if (in == null)
            return;
        if (in.length == 0)
            return;
        if (startPos < 0)
            return;
        if (startPos > endPos)
            return;
        if (endPos >= in.length)
            return;

        long length = endPos - startPos + 1;

        // Current fill of buffer, read before byteCount grows.
        int index = (int) (byteCount & 0x3FL);

        int pos = startPos;

        byteCount += length;

        int spaceLeft = 64 - index;

        int rlength;

        // Example: with 60 bytes buffered and 10 new ones, 4 fill and flush the buffer, no whole
        // block fits after that, and the other 6 start the buffer again at index 0.
        if ((int) length >= spaceLeft) {

            rlength = spaceLeft;

            for (int copyIndex = 0; copyIndex < rlength; copyIndex++)
                buffer[index++] = in[pos++];

            processBlock(buffer, 0);

            // Whole blocks are compressed straight from in without copying; pos + 63 is the last
            // byte of the next candidate block.
            while ((pos + 63) <= endPos) {

                processBlock(in, pos);

                pos += 64;
            }

            index = 0;
        }

        // The remainder, fewer than 64 bytes, waits in buffer for the next call.
        rlength = endPos + 1 - pos;

        if (rlength > 0) {

            for (int copyIndex = 0; copyIndex < rlength; copyIndex++)
                buffer[index++] = in[pos++];
        }

    }

    /**
     * Hashes the whole array; null and empty arrays add nothing.
     */
    public void update(byte[] in) {
        if (in == null)
            return;
        if (in.length <= 0)
            return;

        updateRange(in, 0, in.length - 1);
    }

    /**
     * out must be exactly 32 bytes, otherwise false is returned and no state changes.
     */
    public boolean digestInto(byte[] out) {
        if (out == null)
            return false;
        if (out.length != DIGEST_LENGTH)
            return false;

        // The bit length is captured before padding, since the padding calls raise byteCount.
        long swap = byteCount * 8;

        lengthBytes[0] = (byte) ((swap >> 56) & 0xFFL);
        lengthBytes[1] = (byte) ((swap >> 48) & 0xFFL);
        lengthBytes[2] = (byte) ((swap >> 40) & 0xFFL);
        lengthBytes[3] = (byte) ((swap >> 32) & 0xFFL);
        lengthBytes[4] = (byte) ((swap >> 24) & 0xFFL);
        lengthBytes[5] = (byte) ((swap >> 16) & 0xFFL);
        lengthBytes[6] = (byte) ((swap >> 8) & 0xFFL);
        lengthBytes[7] = (byte) ((swap) & 0xFFL);

        int length, pos = (int) (byteCount & 0x3FL);

        // Pads so the fill reaches 56 and the 8 length bytes close a block: 3 bytes buffered gives
        // 53 padding bytes, while 60 buffered needs 60 to reach 120, which is 56 into the
        // following block.
        if (pos < 56)
            length = 56 - pos;
        else
            length = 120 - pos;

        updateRange(this.padding, 0, length - 1);
        updateRange(this.lengthBytes, 0, 8 - 1);

        // Writes each chaining word big-endian, four bytes per word.
        out[0] = (byte) ((state0 >> 24) & 0xFFL);
        out[1] = (byte) ((state0 >> 16) & 0xFFL);
        out[2] = (byte) ((state0 >> 8) & 0xFFL);
        out[3] = (byte) (state0 & 0xFFL);

        out[4] = (byte) ((state1 >> 24) & 0xFFL);
        out[5] = (byte) ((state1 >> 16) & 0xFFL);
        out[6] = (byte) ((state1 >> 8) & 0xFFL);
        out[7] = (byte) (state1 & 0xFFL);

        out[8] = (byte) ((state2 >> 24) & 0xFFL);
        out[9] = (byte) ((state2 >> 16) & 0xFFL);
        out[10] = (byte) ((state2 >> 8) & 0xFFL);
        out[11] = (byte) (state2 & 0xFFL);

        out[12] = (byte) ((state3 >> 24) & 0xFFL);
        out[13] = (byte) ((state3 >> 16) & 0xFFL);
        out[14] = (byte) ((state3 >> 8) & 0xFFL);
        out[15] = (byte) (state3 & 0xFFL);

        out[16] = (byte) ((state4 >> 24) & 0xFFL);
        out[17] = (byte) ((state4 >> 16) & 0xFFL);
        out[18] = (byte) ((state4 >> 8) & 0xFFL);
        out[19] = (byte) (state4 & 0xFFL);

        out[20] = (byte) ((state5 >> 24) & 0xFFL);
        out[21] = (byte) ((state5 >> 16) & 0xFFL);
        out[22] = (byte) ((state5 >> 8) & 0xFFL);
        out[23] = (byte) (state5 & 0xFFL);

        out[24] = (byte) ((state6 >> 24) & 0xFFL);
        out[25] = (byte) ((state6 >> 16) & 0xFFL);
        out[26] = (byte) ((state6 >> 8) & 0xFFL);
        out[27] = (byte) (state6 & 0xFFL);

        out[28] = (byte) ((state7 >> 24) & 0xFFL);
        out[29] = (byte) ((state7 >> 16) & 0xFFL);
        out[30] = (byte) ((state7 >> 8) & 0xFFL);
        out[31] = (byte) (state7 & 0xFFL);

        return true;
    }

    /**
     * The 32-byte array always passes digestInto's length check.
     */
    public byte[] digest() {

        byte[] retval = new byte[DIGEST_LENGTH];

        digestInto(retval);

        return retval;
    }

    public int getDigestLength() {

        return DIGEST_LENGTH;
    }

    /**
     * Produces lowercase hex, two characters per byte, and an empty string for null or empty
     * input; for 0xAB, nibble 10 maps to 0x57 + 10 = 'a' and 11 to 'b', while digits use 0x30 + n.
     */
    public static String toHex(final byte[] dataBytes) {
        if (dataBytes == null || dataBytes.length == 0)
            return new String();

        StringBuilder strbld = new StringBuilder();

        try {
            int buf;

            for (int byteIndex = 0; byteIndex < dataBytes.length; byteIndex++) {
                // Masking with 0xff undoes sign extension, so 0xAB reads as 171, not -85.
                buf = ((int) dataBytes[byteIndex]) & 0xff;
                int nibble0 = buf >> 4;
                int nibble1 = buf & 0x0f;
                if (0 <= nibble0 && nibble0 <= 9)
                    strbld.append((char) (0x30 + nibble0));
                else
                    strbld.append((char) (0x57 + nibble0));
                if (0 <= nibble1 && nibble1 <= 9)
                    strbld.append((char) (0x30 + nibble1));
                else
                    strbld.append((char) (0x57 + nibble1));
            }

            // toString copies the text before the finally block clears the builder, so the
            // returned string is unaffected.
            return strbld.toString();
        } finally {

            strbld.setLength(0);
        }
    }

}
