/*
 * Precomputes every product of two bytes under carry-less multiplication reduced by 0x1b. Any
 * caller can then look up a product in constant time, from its own deep copy of the table.
 */
package qhs.codec;

public class GaloisTable {
    private final byte[][] multiplyTable = new byte[256][256];

    public GaloisTable() {
        for (int i = 0; i <= 255; i++) {
            for (int j = 0; j <= 255; j++) {
                int aa = i;
                int bb = j;
                int result = 0;
                for (int counter = 0; counter < 8; counter++) {
                    if (bb % 2 == 1) {
                        result ^= aa;
                    }

                    // Example 0x80 by 0x02: aa becomes 0x11b, bb reaches 1, result is 0x11b, and
                    // the mask gives 0x1b.
                    int highBit = (0x80 & aa) > 0 ? 1 : 0;
                    aa <<= 1;
                    if (highBit != 0) {
                        aa ^= 0x1b;
                    }
                    bb >>= 1;
                }
                // Bits above 7 that build up in aa never reach the low byte, so this mask yields
                // the reduced product.
                this.multiplyTable[i][j] = (byte) (result & 255);
            }
        }
    }

    /**
     * Clones each row, so callers can change their copy without touching this table.
     */
    public byte[][] copyTable() {
        byte[][] t = new byte[multiplyTable.length][];
        for (int i = 0; i < t.length; i++) {
            t[i] = multiplyTable[i].clone();
        }
        return t;
    }
}
