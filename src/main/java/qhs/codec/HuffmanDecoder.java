/*
 * Decodes HPACK Huffman data by walking a binary tree that a static block builds from
 * HuffmanTable. decodeRange reads each byte from its most significant bit down, following TREE
 * until a leaf yields a symbol. It tracks the bits since the last symbol so it can check the
 * trailing padding at the end. When dst is null, the same walk only counts symbols. decodeAll uses
 * that count to allocate an exact array before decoding for real.
 */
package qhs.codec;

import app.core.Decoder;

/**
 * HPACK的Huffman解码（RFC 7541 5.2）。<br>
 * 含EOS、超过7位的填充或非EOS前缀的填充都是解码错误。
 */
public class HuffmanDecoder implements Decoder {

	// 二叉树：TREE[节点*2+位]为子节点（正数），叶子为-(符号+1)，0为无
	private static final int[] TREE = new int[256 * 2];

	static {
		// Node 0 is the root and is never a child, so 0 can mean "no child". New internal nodes
		// are numbered from 1. Each code's bits, except the last, are followed from the most
		// significant bit down, creating missing nodes. The last bit then stores the leaf
		// -(symbol+1).
		int nodeCount = 1;
		for (HuffmanTable.HuffmanCode code : new HuffmanTable().getCodes()) {
			int node = 0;
			for (int i = code.length - 1; i > 0; i--) {
				int slot = node * 2 + ((code.code >>> i) & 1);
				if (TREE[slot] == 0) {
					TREE[slot] = nodeCount++;
				}
				node = TREE[slot];
			}
			TREE[node * 2 + (code.code & 1)] = -(code.symbol + 1);
		}
	}

	/**
	 * 对src[from, toExclusive)进行解码，写入dst[dstOffset]以后。
	 * @return dstOffset+解码长度；dst为null时返回解码长度；失败时返回DecodeResult的负值
	 */
	@Override
	public int decodeRange(byte[] src, int from, int toExclusive, byte[] dst, int dstOffset) {
		// When dst is null, pos starts at 0, so the result is the symbol count rather than an end
		// offset.
		int pos = dst == null ? 0 : dstOffset;
		int node = 0;
		// 上一个符号之后的位数，以及这些位是否全为1
		int pending = 0;
		boolean ones = true;
		for (int i = from; i < toExclusive; i++) {
			for (int shift = 7; shift >= 0; shift--) {
				// Bits are taken most significant first, the order in which compressRange packed
				// them.
				int bit = (src[i] >>> shift) & 1;
				int next = TREE[node * 2 + bit];
				// An internal node means the code is not finished yet. pending and ones describe
				// the bits that would be padding if the input ended here.
				if (next > 0) {
					node = next;
					pending++;
					ones &= bit == 1;
					continue;
				}
				// The leaf for symbol 256 is stored as -257.
				if (next == -(256 + 1)) {
					// EOS不得出现在字符串中
					return DecodeResult.RESULT_DATA_ERROR;
				}
				// In counting mode nothing is written, and no capacity check is needed.
				if (dst != null) {
					if (pos >= dst.length) {
						return DecodeResult.RESULT_BUFFER_ERROR;
					}
					// The leaf value converts back to its symbol. For example, a leaf of -98 gives
					// symbol 97.
					dst[pos] = (byte) (-next - 1);
				}
				pos++;
				node = 0;
				pending = 0;
				ones = true;
			}
		}
		// Input may end only after at most 7 trailing one-bits. For example, a final "11111" after
		// the last symbol passes, but "110" or eight ones fail.
		if (pending > 7 || !ones) {
			return DecodeResult.RESULT_DATA_ERROR;
		}
		return pos;
	}

	@Override
	public int decodeInto(byte[] src, byte[] dst, int dstOffset) {
		return decodeRange(src, 0, src.length, dst, dstOffset);
	}

	/**
	 * @return 解码结果；失败时为null
	 */
	@Override
	public byte[] decodeAll(byte[] src) {
		// The counting pass catches every data error, so the second pass over the same input only
		// fills the exact-size array.
		int length = decodeRange(src, 0, src.length, null, 0);
		if (length < 0) {
			return null;
		}
		byte[] dst = new byte[length];
		decodeRange(src, 0, src.length, dst, 0);
		return dst;
	}
}
