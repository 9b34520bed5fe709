/*
 * Encodes bytes with the HPACK Huffman code. A static block copies each byte symbol's code and bit
 * length from HuffmanTable into two arrays indexed by byte value. compressRange first sums bit
 * lengths to size the output. It then either returns that size or packs the codes into dst and
 * pads the final byte with one-bits. compressInto and compressAll wrap it. compressAll uses one
 * measuring call to allocate an exact array, then a second call to fill it.
 */
package qhs.codec;

/**
 * HPACK的Huffman编码（RFC 7541 5.2，附录B）。
 */
public class Compressor implements app.core.Compressor {

	/**
	 * Both arrays are indexed by byte value 0..255. Symbol 256, the end-of-string code, is left
	 * out by the check in the static block, because strings never encode it.
	 */
	private static final int[] CODES = new int[256];
	private static final int[] LENGTHS = new int[256];

	static {
		for (HuffmanTable.HuffmanCode code : new HuffmanTable().getCodes()) {
			if (code.symbol < 256) {
				CODES[code.symbol] = code.code;
				LENGTHS[code.symbol] = code.length;
			}
		}
	}

	/**
	 * 对src[from, toExclusive)进行编码，写入dst[dstOffset]以后。
	 * @return dstOffset+编码长度；dst为null时返回编码长度；失败时返回ResultStatus的负值
	 */
	@Override
	public int compressRange(byte[] src, int from, int toExclusive, byte[] dst, int dstOffset) {
		// The first pass only sums code lengths. A long keeps the total bit count from overflowing
		// on large inputs.
		long bits = 0;
		for (int i = from; i < toExclusive; i++) {
			bits += LENGTHS[src[i] & 0xff];
		}
		// The bit count is rounded up to whole bytes. For example, 13 bits gives (13+7)>>>3 = 2
		// bytes.
		int length = (int) ((bits + 7) >>> 3);
		// In measuring mode the result is the plain byte length, not dstOffset plus length.
		// compressAll relies on this to size its array.
		if (dst == null) {
			return length;
		}
		// The check is written as length > dst.length - dstOffset after dstOffset is known to be
		// non-negative, so the comparison cannot overflow.
		if (dstOffset < 0 || length > dst.length - dstOffset) {
			return ResultStatus.STATUS_OUTPUT_FULL;
		}

		// buffer holds bits not yet written in its low count bits. Each time count reaches 8, the
		// top eight of those bits are written and count drops by 8. Older bits shift out above bit
		// 63 and are never read again.
		long buffer = 0;
		int count = 0;
		for (int i = from; i < toExclusive; i++) {
			int symbol = src[i] & 0xff;
			buffer = (buffer << LENGTHS[symbol]) | CODES[symbol];
			count += LENGTHS[symbol];
			while (count >= 8) {
				count -= 8;
				dst[dstOffset++] = (byte) (buffer >>> count);
			}
		}
		// For example, with 3 bits left: shifting by 5 puts them at the top of the byte, and
		// 0xff>>>3 = 0x1f sets the lower 5 bits to one.
		if (count > 0) {
			// 用EOS的前缀（全1）填充
			dst[dstOffset++] = (byte) ((buffer << (8 - count)) | (0xff >>> count));
		}
		return dstOffset;
	}

	@Override
	public int compressInto(byte[] src, byte[] dst, int dstOffset) {
		return compressRange(src, 0, src.length, dst, dstOffset);
	}

	@Override
	public byte[] compressAll(byte[] src) {
		// A measuring pass with dst null gives the exact size. The second pass then cannot run out
		// of space.
		byte[] dst = new byte[compressRange(src, 0, src.length, null, 0)];
		compressRange(src, 0, src.length, dst, 0);
		return dst;
	}
}
