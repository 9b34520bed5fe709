/*
 * Computes a hex digest over an array of strings or an array of string groups, using a digest
 * whose state is seeded from a shared static key buffer. setKey overwrites that buffer in place.
 * decode picks the flat or nested walk by the argument's exact runtime class. Both public entry
 * points are synchronized on the class, so a key change cannot interleave with a digest in
 * progress.
 */
package qhs.codec;

public class StringDecoder {
    // Key material (60 bytes) goes here
    private static byte[] initialKeyBytes() {return new byte[60];}

    /**
     * Shared, mutable key buffer; its fixed length caps how much of any key setKey uses, and every
     * digest seeds its state from it.
     */
    private static final byte[] keyBytes = initialKeyBytes();
    private static final String charsetName = "utf-8";

    // Overwrites the leading key bytes with as many bytes of the given key as fit
    public static synchronized void setKey(byte[] key) {
        // Copies the smaller of the two lengths: a 20-byte key replaces bytes 0 to 19 and leaves
        // the rest unchanged, while a longer key has its excess ignored.
        int length;
        if(keyBytes.length < key.length)
            length = keyBytes.length;
        else
            length = key.length;
        for (int i = 0; i < length; i++) {
            keyBytes[i] = key[i];
        }
    }

    private static String decodeStringArray(String[] strings) {
        try {
            // A fresh digest per call means no state carries over between decodes.
            Sha1Digest digest = new Sha1Digest();
            digest.loadState(keyBytes);
            byte[] zero = new byte[]{0};
            for(String s : strings) {
                digest.update(zero, 0, zero.length - 1);
                // Null or empty entries add no string bytes.
                if(s == null || s.isEmpty())
                    continue;
                byte[] bytes = s.getBytes(charsetName);
                digest.update(bytes, 0, bytes.length - 1);
            }
            return digest.hexDigest();
        } catch (Throwable e) {
            return null;
        }
    }

    private static String decodeNestedStrings(String[][] strings) {
        try {
            Sha1Digest digest = new Sha1Digest();
            digest.loadState(keyBytes);
            byte[] newline = new String("\r\n").getBytes();
            byte[] zero = new byte[]{0};
            for(String[] group : strings) {
                digest.update(newline, 0, newline.length - 1);
                // A null or empty group adds no strings.
                if(group == null || group.length == 0)
                    continue;
                for (String s : group) {
                    digest.update(zero, 0, zero.length - 1);
                    if(s != null && !s.isEmpty()) {
                        byte[] bytes = s.getBytes(charsetName);
                        digest.update(bytes, 0, bytes.length - 1);
                    }
                }
            }
            return digest.hexDigest();
        } catch (Throwable e) {
            return null;
        }
    }

    // Digests a String[] or String[][] with the keyed state; any other type gives an empty string
    public static synchronized String decode(Object o) {
        // The comparison is by exact class, so an Object[] holding only strings is not matched and
        // gets the empty string; a null argument throws NullPointerException.
        if(o.getClass() == new String[0].getClass())
            return decodeStringArray((String[])o);
        if(o.getClass() == new String[0][].getClass())
            return decodeNestedStrings((String[][])o);
        return new String();
    }

    private static void  doNothing() {

    }

}
