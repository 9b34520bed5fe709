package app.core;

/**
 * Every method writes into outBuf starting at outpos and returns an int. EncodeStatus lists the
 * negative status values.
 */
public interface FieldEncoder {

    /**
     * pending.take() hands back the value and resets it to -1, which means no update is pending.
     */
    int encodeTableSizeUpdate(byte[] outBuf, int outpos, TableSizeUpdate pending);

    int encodeIndexed(byte[] outBuf, int outpos, int index);

    /**
     * The name comes from table index nameIndex, and the value bytes come from inBuf between inpos
     * and inLimit. huffman selects Huffman coding for the value.
     */
    int encodeWithIndexing(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit,
            boolean huffman);

    /**
     * The NewName variants take a literal name in place of a table index, and name and value each
     * have their own Huffman flag.
     */
    int encodeNewNameWithIndexing(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit, boolean huffmanName,
            byte[] valueBuf, int valuepos, int valueLimit, boolean huffmanValue);

    int encodeWithoutIndexing(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit,
            boolean huffman);

    int encodeNewNameWithoutIndexing(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit, boolean huffmanName,
            byte[] valueBuf, int valuepos, int valueLimit, boolean huffmanValue);

    int encodeNeverIndexed(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit,
            boolean huffman);

    int encodeNewNameNeverIndexed(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit,
            boolean huffmanName, byte[] valueBuf, int valuepos, int valueLimit, boolean huffmanValue);

    /**
     * The HuffmanCoded variants take no huffman flag parameters.
     */
    int encodeHuffmanCodedWithIndexing(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos,
            int inLimit);

    int encodeHuffmanCodedNewNameWithIndexing(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit,
            byte[] valueBuf, int valuepos, int valueLimit);

    int encodeHuffmanCodedWithoutIndexing(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit);

    int encodeHuffmanCodedNewNameWithoutIndexing(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit, byte[] valueBuf,
            int valuepos, int valueLimit);

    int encodeHuffmanCodedNeverIndexed(byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit);

    int encodeHuffmanCodedNewNameNeverIndexed(byte[] outBuf, int outpos, byte[] nameBuf, int namepos, int nameLimit,
            byte[] valueBuf, int valuepos, int valueLimit);

    /**
     * All status values are negative.
     */
    static class EncodeStatus {
        /**
         * 输入不足
         */
        public static final int STATUS_NEED_INPUT = -1;

        /**
         * 输出不足
         */
        public static final int STATUS_OUTPUT_FULL = -2;

        /**
         * 失败
         */
        public static final int STATUS_FAILED = -3;
    }

}
