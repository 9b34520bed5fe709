package qhs.codec;

import java.nio.charset.StandardCharsets;

import app.core.ExtendedHeader;
import qhs.interfaces.ResponseHeader;
import qhs.sys.StaticName;

/**
 * 响应的HPACK头部块编码（RFC 7541）。一个连接一个实例，按发送的顺序编码。<br>
 * 失败（out不足）后动态表可能已与对端不一致，不可再使用。
 */
public class HeaderBlockEncoder {

	private static final byte[] EMPTY = new byte[0];

	private final HeaderFieldEncoder encoder = new HeaderFieldEncoder();
	private final HuffmanDecoder huffman = new HuffmanDecoder();
	// 待发送的动态表尺寸更新（最终的尺寸）
	private final PendingIntSlot pendingSize = new PendingIntSlot();
	private final DynamicHeaderTable table;
	private final int configMaxTableSize;
	// 两个头部块之间出现过的最小尺寸
	private int smallestSize = Integer.MAX_VALUE;

	/**
	 * @param configMaxTableSize 配置的动态表最大尺寸
	 * @param headerMaxCount 动态表条目数的上限
	 */
	public HeaderBlockEncoder(int configMaxTableSize, int headerMaxCount) {
		this.configMaxTableSize = configMaxTableSize;
		// The slot array is sized from the configured maximum, so later raises up to that maximum
		// keep the same count limit.
		this.table = new DynamicHeaderTable(configMaxTableSize, headerMaxCount);
		// 对端的SETTINGS_HEADER_TABLE_SIZE初始为4096；首个头部块总是以尺寸更新开始
		table.setMaxSize(Math.min(configMaxTableSize, 4096));
		pendingSize.set(table.getMaxSize());
	}

	public DynamicHeaderTable getDynamicTable() {
		return table;
	}

	/**
	 * 收到对端的SETTINGS_HEADER_TABLE_SIZE时调用。
	 * 实际尺寸为配置值与对端值中较小的一个，变更时在下一个头部块的开头通知。
	 */
	public void setPeerMaxTableSize(int peerMaxTableSize) {
		int size = Math.min(configMaxTableSize, peerMaxTableSize);
		// An equal size queues nothing. smallestSize keeps the lowest size seen since the last
		// block.
		if (size != table.getMaxSize()) {
			table.setMaxSize(size);
			smallestSize = Math.min(smallestSize, size);
			pendingSize.set(size);
		}
	}

	/**
	 * 把":status"和headers[0, count)编码为一个头部块，写入out[offset]以后。
	 * @return 结束位置；out不足时为负值
	 */
	public int encode(int statusCode, ResponseHeader[] headers, int count, byte[] out, int offset) {
		int pos = encodeSizeUpdates(out, offset);
		if (pos < 0) {
			return pos;
		}

		// A status with its own static entry goes out as one indexed field. Any other status is a
		// literal on the :status name, not compressed and not added to the table.
		String status = Integer.toString(statusCode);
		int index = StaticName.indexOf(StaticName.status, status);
		if (index > 0) {
			pos = encoder.encodeIndexed(out, pos, index);
		}
		else {
			byte[] digits = status.getBytes(StandardCharsets.ISO_8859_1);
			pos = encoder.encodeWithoutIndexing(out, pos, StaticName.status.getIndex(), digits, 0, digits.length, false);
		}
		return encodeFields(headers, count, out, pos);
	}

	/**
	 * 把headers[0, count)编码为一个没有":status"的头部块（PUSH_PROMISE的请求伪头部）。
	 * @return 结束位置；out不足时为负值
	 */
	public int encodeRequest(ResponseHeader[] headers, int count, byte[] out, int offset) {
		int pos = encodeSizeUpdates(out, offset);
		// Uses the same size-update handling as encode, without the status field.
		return pos < 0 ? pos : encodeFields(headers, count, out, pos);
	}

	private int encodeFields(ResponseHeader[] headers, int count, byte[] out, int pos) {
		// Stops at the first negative result and returns it.
		for (int i = 0; i < count && pos >= 0; i++) {
			pos = encodeField(headers[i], out, pos);
		}
		return pos;
	}

	// 头部块开头的动态表尺寸更新。
	private int encodeSizeUpdates(byte[] out, int offset) {
		int pos = offset;
		// A negative value means no update is pending.
		int size = pendingSize.take();
		if (size >= 0 && smallestSize < size) {
			// 尺寸在两个块之间曾经更小时，先通知最小的尺寸（RFC 7541 4.2）
			pendingSize.set(smallestSize);
			pos = encoder.encodeTableSizeUpdate(out, pos, pendingSize);
			if (pos < 0) {
				return pos;
			}
		}
		// The pending value has already been taken, so if the write below fails the update is not
		// retried.
		smallestSize = Integer.MAX_VALUE;
		// A negative value goes back unchanged, and encodeTableSizeUpdate writes nothing for a
		// negative pending value.
		pendingSize.set(size);
		return encoder.encodeTableSizeUpdate(out, pos, pendingSize);
	}

	private int encodeField(ResponseHeader header, byte[] out, int pos) {
		StaticName staticName = header.getStaticName();
		int nameIndex = staticName == null ? 0 : staticName.getIndex();
		// ExtendedHeader带有Huffman编码后的字节，其他头部由HeaderFieldEncoder编码
		boolean plain = !(header instanceof ExtendedHeader);
		byte[] name = null;
		byte[] value;
		if (plain) {
			value = header.getValue().getBytes(StandardCharsets.UTF_8);
			if (nameIndex == 0) {
				name = header.getName().getBytes(StandardCharsets.UTF_8);
			}
		}
		else {
			ExtendedHeader extended = (ExtendedHeader) header;
			// An encoded length of 0 sends an empty value.
			value = extended.getEncodedLength() > 0 ? extended.getRawBytes() : EMPTY;
			if (nameIndex == 0) {
				name = extended.getValueBytes();
			}
		}

		boolean indexing = false;
		// If getWriteType is false, the field is sent as a literal without indexing and the table
		// is untouched.
		if (header.getWriteType()) {
			// 动态表中保存对端解码所得的字节
			byte[] tableName = nameIndex > 0 ? staticName.getName().getBytes(StandardCharsets.ISO_8859_1)
					: plain ? name : huffman.decodeAll(name);
			byte[] tableValue = plain ? value : huffman.decodeAll(value);
			// find compares the bytes the peer will store, whichever form this header arrived in.
			int found = table.find(tableName, tableValue);
			if (found >= 0) {
				// With static indices 1 to 61, dynamic entry 0 is sent as 62.
				return encoder.encodeIndexed(out, pos, StaticName.TABLE_SIZE + 1 + found);
			}
			// 条目数已满时以不索引的方式发送
			indexing = table.add(tableName, tableValue);
		}

		if (plain) {
			if (nameIndex > 0) {
				return indexing ? encoder.encodeWithIndexing(out, pos, nameIndex, value, 0, value.length, true)
						: encoder.encodeWithoutIndexing(out, pos, nameIndex, value, 0, value.length, true);
			}
			return indexing ? encoder.encodeNewNameWithIndexing(out, pos, name, 0, name.length, true, value, 0, value.length, true)
					: encoder.encodeNewNameWithoutIndexing(out, pos, name, 0, name.length, true, value, 0, value.length, true);
		}
		if (nameIndex > 0) {
			return indexing ? encoder.encodeHuffmanCodedWithIndexing(out, pos, nameIndex, value, 0, value.length)
					: encoder.encodeHuffmanCodedWithoutIndexing(out, pos, nameIndex, value, 0, value.length);
		}
		return indexing ? encoder.encodeHuffmanCodedNewNameWithIndexing(out, pos, name, 0, name.length, value, 0, value.length)
				: encoder.encodeHuffmanCodedNewNameWithoutIndexing(out, pos, name, 0, name.length, value, 0, value.length);
	}
}
