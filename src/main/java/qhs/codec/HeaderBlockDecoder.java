package qhs.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.core.DynamicTableState;
import qhs.sys.StaticName;

/**
 * HPACK头部块的解码（RFC 7541）。一个连接一个实例，按收到的顺序解码。<br>
 * 解码失败即COMPRESSION_ERROR，之后不可再使用。
 */
public class HeaderBlockDecoder {

	/**
	 * 接收解码出的头部字段。数组可能被动态表引用，不得修改。
	 */
	public interface Listener {
		void field(byte[] name, byte[] value);
	}

	private final VarIntReader intReader = new VarIntReader();
	private final HuffmanDecoder huffman = new HuffmanDecoder();
	private final DynamicHeaderTable table;
	private final int maxTableSize;

	// 当前读取位置，以及当前字段的名称和值
	private int pos;
	private byte[] name;
	private byte[] value;

	// 最后一次调用中失败的检查位置；成功时为0
	private int codeLocation;

	public int getCodeLocation() { return codeLocation; }

	/**
	 * @param maxTableSize 本方通告的SETTINGS_HEADER_TABLE_SIZE
	 * @param headerMaxCount 动态表条目数的上限
	 */
	public HeaderBlockDecoder(int maxTableSize, int headerMaxCount) {
		this.maxTableSize = maxTableSize;
		this.table = new DynamicHeaderTable(maxTableSize, headerMaxCount);
	}

	public DynamicHeaderTable getDynamicTable() {
		return table;
	}

	/**
	 * 解码一个完整的头部块block[offset, endExclusive)，逐个字段交给listener。
	 * @return 失败（COMPRESSION_ERROR）时为false
	 */
	public boolean decode(byte[] block, int offset, int endExclusive, Listener listener) {
		codeLocation = 0;
		pos = offset;
		// 动态表尺寸更新只能出现在块首
		boolean atStart = true;
		// Every branch either advances pos or returns, so the loop always ends.
		while (pos < endExclusive) {
			int first = block[pos] & 0xff;
			if (first >= 0x80) {
				// 索引字段
				if (!lookup(readInt(block, endExclusive, 7))) {
					codeLocation = 1010;
					return false;
				}
			}
			else if (first >= 0x20 && first < 0x40) {
				// 动态表尺寸更新
				if (!atStart) {
					codeLocation = 1020;
					return false;
				}
				int size = readInt(block, endExclusive, 5);
				// A negative size means the integer itself could not be read.
				if (size < 0 || size > maxTableSize) {
					codeLocation = 1030;
					return false;
				}
				table.setMaxSize(size);
				// Skips clearing atStart, so several size updates in a row at the block start are
				// accepted. They are not passed to the listener.
				continue;
			}
			else {
				// 字面字段：0x40为带增量索引，0x10为永不索引，0x00为不索引
				boolean indexing = first >= 0x40;
				int index = readInt(block, endExclusive, indexing ? 6 : 4);
				// Name index 0 means the name follows as a literal string. Otherwise lookup also
				// sets value, which is overwritten below.
				if (index == 0) {
					name = readString(block, endExclusive);
				}
				else if (!lookup(index)) {
					name = null;
				}
				if (name == null) {
					codeLocation = 1040;
					return false;
				}
				value = readString(block, endExclusive);
				if (value == null) {
					codeLocation = 1050;
					return false;
				}
				// Only incremental-indexing literals enter the table. The entry is added before
				// the listener sees the field.
				if (indexing && !table.add(name, value)) {
					// 按条目数淘汰会与对端的动态表不一致
					codeLocation = 1060;
					return false;
				}
			}
			atStart = false;
			// For indexed dynamic-table fields, the arrays passed here are the table's own.
			listener.field(name, value);
		}
		return true;
	}

	// 按索引（静态表1～61，动态表62～）取出名称和值；无效的索引时返回false
	private boolean lookup(int index) {
		if (index <= 0) {
			return false;
		}
		if (index <= StaticName.TABLE_SIZE) {
			name = StaticName.of(index).getName().getBytes(StandardCharsets.ISO_8859_1);
			value = StaticName.getValue(index).getBytes(StandardCharsets.ISO_8859_1);
			return true;
		}
		// Dynamic entry 0 is the newest, so the first index past the static table maps to 0.
		DynamicTableState.HeaderField entry = table.getEntry(index - StaticName.TABLE_SIZE - 1);
		if (entry == null) {
			return false;
		}
		name = entry.getName();
		value = entry.getValue();
		return true;
	}

	// 读取整数；数据不足、超出int范围或编码过长（超过6字节）时返回-1
	private int readInt(byte[] block, int endExclusive, int prefixBits) {
		int next = intReader.decode(block, pos, endExclusive, prefixBits);
		// Encodings longer than 6 bytes are refused even when the value fits in an int.
		if (next < 0 || next - pos > 6) {
			return -1;
		}
		pos = next;
		return intReader.getValue();
	}

	// 读取字符串（必要时进行Huffman解码）；错误时返回null
	private byte[] readString(byte[] block, int endExclusive) {
		if (pos >= endExclusive) {
			return null;
		}
		// The Huffman flag is the top bit of the length prefix byte, so it is read before readInt
		// consumes that byte.
		boolean huffmanCoded = (block[pos] & 0x80) != 0;
		int length = readInt(block, endExclusive, 7);
		// length is checked against the bytes left after the prefix, so a string cannot run past
		// the block end.
		if (length < 0 || length > endExclusive - pos) {
			return null;
		}
		int start = pos;
		pos += length;
		if (!huffmanCoded) {
			return Arrays.copyOfRange(block, start, pos);
		}
		// The first pass, with null output, only measures the decoded length. The second pass
		// fills the exact-size array.
		length = huffman.decodeRange(block, start, pos, null, 0);
		if (length < 0) {
			return null;
		}
		byte[] decoded = new byte[length];
		huffman.decodeRange(block, start, pos, decoded, 0);
		return decoded;
	}
}
