package qhs.codec;

/**
 * 写入带前缀位数的变长整数（RFC 7541 5.1）。
 */
public class VarIntEncoder {

	/**
	 * 在buf[pos]以后写入value；前缀以上的位为0，由调用方填入模式位。
	 * @return 下一位置；buf不足时返回-1
	 */
	public int encode(int value, byte[] buf, int pos, int prefixBits) {
		// For example, prefixBits 5 gives max 31, and 1337 is written as 31, 154, 10. Bytes
		// written before a -1 return stay in buf.
		int max = (1 << prefixBits) - 1;
		if (value >= max) {
			if (pos >= buf.length) {
				return -1;
			}
			buf[pos++] = (byte) max;
			value -= max;
			while (value >= 0x80) {
				if (pos >= buf.length) {
					return -1;
				}
				buf[pos++] = (byte) ((value & 0x7f) | 0x80);
				value >>>= 7;
			}
		}
		if (pos >= buf.length) {
			return -1;
		}
		buf[pos++] = (byte) value;
		return pos;
	}
}
