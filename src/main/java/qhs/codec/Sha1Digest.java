/*
 * Computes a SHA-1 shaped digest whose five starting state words and four round constants come
 * from a caller-supplied 36-byte block rather than being fixed. Callers call loadState first,
 * which resets the byte count, buffer and padding block. They then feed bytes through update,
 * which buffers partial 64-byte blocks and runs processBlock on each full one. hexDigest finishes
 * by padding through update itself and renders part of the 20-byte result as hex. The state,
 * buffer and byte count are shared mutable fields, so one instance serves one message at a time.
 */
package qhs.codec;

/**
 * SHA-1 style digest whose initial state and round constants are loaded
 * from a 36-byte block instead of being fixed.
 */
public class Sha1Digest {

    /**
     * Equals 0xffffffffL; every addition and rotation is masked with it so each word stays an
     * unsigned 32-bit value inside a long.
     */
    private static final long MASK_32 = (0xffffffffL << 32) >>> 32;
    /**
     * Padding block
     */
    private final byte[] padBlock = new byte[64];
    /**
     * Number of bytes so far
     */
    private long byteCount;
    /**
     * 512-bit input block
     */
    private final byte[] blockBuffer;
    /**
     * Expanded message schedule (80 words)
     */
    private final long[] schedule;
    /**
     * Message length in bits, big-endian
     */
    private final byte[] lengthBytes;
    /**
     * State variable for digest so far
     */
    private long state0;
    private long state1;
    private long state2;
    private long state3;
    private long state4;
    /**
     * Round constants
     */
    private long roundKey0;
    private long roundKey1;
    private long roundKey2;
    private long roundKey3;

    public Sha1Digest() {
        byteCount = 0;
        blockBuffer = new byte[64];
        schedule = new long[80];
        lengthBytes = new byte[8];
        state0 = 0L;
        state1 = 0L;
        state2 = 0L;
        state3 = 0L;
        state4 = 0L;
        roundKey0 = 0L;
        roundKey1 = 0L;
        roundKey2 = 0L;
        roundKey3 = 0L;
    }

    /**
     * Reads four bytes big-endian into an int, which can be negative when the top byte is 0x80 or
     * above, so callers mask it.
     */
    private int readInt(final byte[] buffer, final int pos) {
        return ((buffer[pos] & 0xFF) << 24) | ((buffer[pos + 1] & 0xFF) << 16) | ((buffer[pos + 2] & 0xFF) << 8)
                | (buffer[pos + 3] & 0xFF);
    }

    /**
     * Resets the digest and loads the five state words and four round
     * constants from the first 36 bytes of the given array.
     */
    public void loadState(final byte[] state) {
        // Only the first 36 bytes are copied, as nine big-endian words in order: five state words,
        // then four round keys; longer arrays have their tail ignored and shorter ones are
        // rejected.
        byte[] holder = new byte[36];
        if (state.length < holder.length) {
            throw new IllegalArgumentException("1");
        }
        for (int i = 0; i < holder.length; i++) {
            holder[i] = state[i];
        }
        int pos = 0;
        this.byteCount = 0L;
        // Same value as MASK_32; it strips the sign extension readInt leaves, so 0x80000000
        // becomes 2147483648 rather than a negative long.
        long lowMask = -1L >>> 32;
        state0 = readInt(holder, pos) & lowMask;
        pos += 4;
        state1 = readInt(holder, pos) & lowMask;
        pos += 4;
        state2 = readInt(holder, pos) & lowMask;
        pos += 4;
        state3 = readInt(holder, pos) & lowMask;
        pos += 4;
        state4 = readInt(holder, pos) & lowMask;
        pos += 4;
        roundKey0 = readInt(holder, pos) & lowMask;
        pos += 4;
        roundKey1 = readInt(holder, pos) & lowMask;
        pos += 4;
        roundKey2 = readInt(holder, pos) & lowMask;
        pos += 4;
        roundKey3 = readInt(holder, pos) & lowMask;
        for (int i = 1; i < padBlock.length; i++) {
            padBlock[i] = 0;
        }
        padBlock[0] = (byte) 0x80;
        for (int i = 0; i < blockBuffer.length; i++) {
            blockBuffer[i] = 0x0;
        }
    }

    /**
     * Compresses the 64 bytes at block[start] into the five state words, with the schedule array
     * as scratch space.
     */
    private void processBlock(final byte[] block, final int start) {
        long temp;
        // expand binary data into 32-bit words
        for (int i = 0; i < 16; i++) {
            // Each word is assembled from its four bytes in the order 1, 2, 0, 3 from most to
            // least significant, not in plain byte order; any change alters every digest.
            schedule[i] = (block[start + i * 4 + 1] & 0xFFL) << 24;
            schedule[i] |= (block[start + i * 4 + 2] & 0xFFL) << 16;
            schedule[i] |= (block[start + i * 4 + 0] & 0xFFL) << 8;
            schedule[i] |= (block[start + i * 4 + 3] & 0xFFL);
        }
        // extend message schedule
        for (int i = 16; i < 80; i++) {
            temp = schedule[i - 3] ^ schedule[i - 8] ^ //
                    schedule[i - 14] ^ schedule[i - 16];
            // Rotates the XOR left by one bit; the mask drops the bit shifted past position 31.
            schedule[i] = ((temp << 1) | (temp >> 31)) & MASK_32;
        }
        // The working registers are loaded from state words in the order 0, 2, 1, 4, 3 and written
        // back in a different pairing at the end, so both lists must change together.
        long a = state0;
        long b = state2;
        long c = state1;
        long d = state4;
        long e = state3;
        // compression rounds
        for (int i = 0; i < 20; i++) {
            // Rounds 0 to 19 use the choose function, 20 to 39 and 60 to 79 use parity, and 40 to
            // 59 use majority, each quarter adding its own loaded round key.
            temp = (((a << 5) | (a >> 27)) & MASK_32) + //
                    ((b & c) | ((~b) & d)) + //
                    e + schedule[i] + roundKey0;
            e = d;
            d = c;
            c = ((b << 30) | (b >> 2)) & MASK_32;
            b = a;
            a = temp & MASK_32;
        }
        for (int i = 20; i < 40; i++) {
            temp = (((a << 5) | (a >> 27)) & MASK_32) + //
                    (b ^ c ^ d) + e + schedule[i] + roundKey1;
            e = d;
            d = c;
            c = ((b << 30) | (b >> 2)) & MASK_32;
            b = a;
            a = temp & MASK_32;
        }
        for (int i = 40; i < 60; i++) {
            temp = (((a << 5) | (a >> 27)) & MASK_32) + //
                    ((b & c) | (b & d) | (c & d)) + //
                    e + schedule[i] + roundKey2;
            e = d;
            d = c;
            c = ((b << 30) | (b >> 2)) & MASK_32;
            b = a;
            a = temp & MASK_32;
        }
        for (int i = 60; i < 80; i++) {
            temp = (((a << 5) | (a >> 27)) & MASK_32) + //
                    (b ^ c ^ d) + e + schedule[i] + roundKey3;
            e = d;
            d = c;
            c = ((b << 30) | (b >> 2)) & MASK_32;
            b = a;
            a = temp & MASK_32;
        }
        state0 = (state0 + a) & MASK_32;
        state1 = (state1 + c) & MASK_32;
        state2 = (state2 + d) & MASK_32;
        state3 = (state3 + b) & MASK_32;
        state4 = (state4 + e) & MASK_32;
    }

    /**
     * Feeds input[start..len] (inclusive end index) into the digest.
     */
    public void update(final byte[] input, final int start, final int len) {
        if (input == null) {
            return;
        }
        // Bad arguments return silently with nothing recorded; because len is an inclusive end
        // index, it must stay below input.length.
        if ((input.length <= 0) || (start < 0) || (start > len) || (len >= input.length)) {
            return;
        }
        int bytesDone;
        // Count of bytes taken, e.g. start 0 and len 9 gives 10.
        long bytesLimit = (len - start) + 1;
        // Bytes already waiting in blockBuffer, read before byteCount is advanced.
        int bytesLeft = (int) (byteCount & 63);
        byteCount += bytesLimit;
        // CASE 1: not enough bytes to fill a block
        if (bytesLeft + (int) bytesLimit < 64) {
            bytesDone = start;
            for (int i = 0; i < (int) bytesLimit; i++) {
                blockBuffer[bytesLeft++] = input[bytesDone++];
            }
            return;
        }
        // CASE 2: enough bytes to fill the buffered block
        bytesDone = start;
        int nextOffset;
        // Example: 50 buffered bytes and 30 new ones give toFill 14; that block is processed, no
        // full 64 remain, and the last 16 bytes are buffered.
        int toFill = 64 - bytesLeft;
        for (int i = 0; i < toFill; i++) {
            blockBuffer[bytesLeft++] = input[bytesDone++];
        }
        processBlock(blockBuffer, 0);
        nextOffset = bytesDone;
        // Full blocks are hashed straight from the input without copying; the loop stops once
        // fewer than 64 bytes remain up to len.
        while ((nextOffset + 63) <= len) {
            processBlock(input, nextOffset);
            nextOffset += 64;
        }
        bytesLeft = 0;
        bytesDone = nextOffset;
        int remaining = len - bytesDone + 1;
        for (int i = 0; i < remaining; i++) {
            blockBuffer[bytesLeft++] = input[bytesDone++];
        }
    }

    /**
     * Returns false and leaves the state untouched unless output is exactly 20 bytes long.
     */
    private boolean finishDigest(final byte[] output) {
        if (output == null) {
            return false;
        }
        if (output.length != 20) { // has to be same size
            return false;
        }
        // The bit length is captured before padding, since the update calls below also advance
        // byteCount.
        long bits = byteCount * 8;
        // append the counter
        lengthBytes[0] = (byte) ((bits >> 56) & 0xFF);
        lengthBytes[1] = (byte) ((bits >> 48) & 0xFF);
        lengthBytes[2] = (byte) ((bits >> 40) & 0xFF);
        lengthBytes[3] = (byte) ((bits >> 32) & 0xFF);
        lengthBytes[4] = (byte) ((bits >> 24) & 0xFF);
        lengthBytes[5] = (byte) ((bits >> 16) & 0xFF);
        lengthBytes[6] = (byte) ((bits >> 8) & 0xFF);
        lengthBytes[7] = (byte) (bits & 0xFF);
        int index = (int) (byteCount & 63L);
        int padding;
        // Padding brings the buffer to 56 bytes so the 8 length bytes end a block: index 10 pads
        // 46 bytes for one block, while index 60 pads 60 bytes, ending at 128 for two blocks.
        if (index < 56) {
            padding = 56 - index; // only requires one block
        } else {
            padding = 120 - index; // requires two blocks
        }
        // End indexes are inclusive, hence padding - 1 and 7.
        update(padBlock, 0, padding - 1);
        update(lengthBytes, 0, 7);
        // State words are written big-endian, state0 first.
        output[0] = (byte) ((state0 >> 24) & 0xFF);
        output[1] = (byte) ((state0 >> 16) & 0xFF);
        output[2] = (byte) ((state0 >> 8) & 0xFF);
        output[3] = (byte) (state0 & 0xFF);
        output[4] = (byte) ((state1 >> 24) & 0xFF);
        output[5] = (byte) ((state1 >> 16) & 0xFF);
        output[6] = (byte) ((state1 >> 8) & 0xFF);
        output[7] = (byte) (state1 & 0xFF);
        output[8] = (byte) ((state2 >> 24) & 0xFF);
        output[9] = (byte) ((state2 >> 16) & 0xFF);
        output[10] = (byte) ((state2 >> 8) & 0xFF);
        output[11] = (byte) (state2 & 0xFF);
        output[12] = (byte) ((state3 >> 24) & 0xFF);
        output[13] = (byte) ((state3 >> 16) & 0xFF);
        output[14] = (byte) ((state3 >> 8) & 0xFF);
        output[15] = (byte) (state3 & 0xFF);
        output[16] = (byte) ((state4 >> 24) & 0xFF);
        output[17] = (byte) ((state4 >> 16) & 0xFF);
        output[18] = (byte) ((state4 >> 8) & 0xFF);
        output[19] = (byte) (state4 & 0xFF);
        return true;
    }

    /**
     * Finishes the digest and returns the hex form of its first 8 bytes.
     */
    public String hexDigest() {
        // The finished state is not reset, so loadState must run again before another message.
        byte[] output = new byte[20];
        finishDigest(output);
        return toHex(output);
    }

    /**
     * Lower-case hex of at most the first 8 bytes of the buffer.
     */
    private static String toHex(final byte[] buffer) {
        // An empty string comes back for a null or empty buffer.
        if ((buffer == null) || (buffer.length == 0)) {
            return new String();
        }
        int oldLen = buffer.length;
        // Only the first 8 bytes are rendered, so a 20-byte digest yields 16 hex characters.
        if (oldLen > 8) {
            oldLen = 8;
        }
        StringBuilder hexifier = new StringBuilder();
        for (int i = 0; i < oldLen; i++) {
            int next = buffer[i] & 0xFF;
            int higher = next >> 4;
            // Each nibble maps to a digit or a lower-case letter, e.g. 0xAB gives "ab".
            if ((0 <= higher) && (higher <= 9)) {
                hexifier.append((char) ('0' + higher));
            } else {
                hexifier.append((char) ('a' + (higher - 10)));
            }
            int lower = next & 0x0F;
            if ((0 <= lower) && (lower <= 9)) {
                hexifier.append((char) ('0' + lower));
            } else {
                hexifier.append((char) ('a' + (lower - 10)));
            }
        }
        try {
            return hexifier.toString();
        } finally {
            hexifier.setLength(0);
        }
    }

    /**
     * Size of the output array finishDigest requires.
     */
    public static final int DIGEST_LENGTH = 20;

}
