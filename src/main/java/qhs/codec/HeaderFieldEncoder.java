/*
 * Encodes header fields into a caller-supplied byte array, writing at outpos and returning the
 * position just past the bytes written. Table size updates and indexed fields write a single
 * prefixed integer, indexed-name literals go through encodeBlock, and literal-name fields go
 * through encodeFramed. Integers are written by VarIntEncoder, and flag bits are then ORed into
 * the first byte above the prefix. Failures return -2 for rejected arguments or -3 when encoding
 * or space runs out, and record the failing check in codeLocation, which every entry point resets
 * first.
 */
package qhs.codec;

import app.core.FieldEncoder;
import app.core.TableSizeUpdate;

public class HeaderFieldEncoder implements FieldEncoder {

	/**
	 * Prefix width for indexed entries and for every string length prefix, leaving the top bit of
	 * that byte free for a flag.
	 */
	private final int prefixBits = 7;
	private final VarIntEncoder varIntEncoder = new VarIntEncoder();
	private final Compressor compressor = new Compressor();

	/**
	 * Called first on each path so that getCodeLocation reflects only the latest call.
	 */
	private void clearCodeLocation() {
		codeLocation = 0;
	}

	// Identifies the check that failed in the last call; 0 when none did.
	private int codeLocation;

	/**
	 * Meaningful right after a call returns a negative value; the next call overwrites it.
	 */
	public int getCodeLocation() { return codeLocation; }

	@Override
	public int encodeTableSizeUpdate(byte[] outBuf, int outpos, TableSizeUpdate pending) {
		clearCodeLocation();

		// Taken before the buffer checks; a negative result means no update is pending, so nothing
		// is written and outpos comes back unchanged.
		int length = pending.take();

		if (length < 0) {
			return outpos;
		}
		if (outpos < 0) {
			codeLocation = 1010;
			return -2;
		}
		if (outpos >= outBuf.length) {
			codeLocation = 1020;
			return -2;
		}

		// Five-bit prefix, so the 0x20 flag ORed in afterwards sits just above it in the first
		// byte.
		int newpos = varIntEncoder.encode(length, outBuf, outpos, 5);

		if (newpos == -1) {
			codeLocation = 1040;
			return -3;
		}

		// Applied after encoding so that it lands in the first byte the encoder just wrote.
		outBuf[outpos] |= 0x20;

		return newpos;
	}

	@Override
	public int encodeIndexed(byte[] outBuf, int outpos, int index) {
		clearCodeLocation();

		if (outpos < 0) {
			codeLocation = 2010;
			return -2;
		}
		if (outpos >= outBuf.length) {
			codeLocation = 2020;
			return -2;
		}
		// Indexes must be non-negative; zero passes this check.
		if (index < 0) {
			codeLocation = 2030;
			return -2;
		}

		int newpos = varIntEncoder.encode(index, outBuf, outpos, prefixBits);

		if (newpos == -1) {
			codeLocation = 2040;
			return -3;
		}

		// 0x80 marks the indexed form; with the 7-bit prefix it occupies the one bit left over.
		outBuf[outpos] |= 0x80;

		return newpos;
	}

	// type selects the header flag bits; mode 1 routes the payload through the compressor, other modes copy it
	private int encodeBlock(int type, byte[] outBuf, int outpos, int nameIndex, byte[] inBuf, int inpos, int inLimit, int mode) {
		clearCodeLocation();

		if (outpos < 0) {
			codeLocation = 3010;
			return -2;
		}
		if (outpos >= outBuf.length) {
			codeLocation = 3020;
			return -2;
		}

		if (nameIndex < 0) { 
			codeLocation = 3030;
			return -2;
		}
		if (inpos < 0) {
			codeLocation = 3040;
			return -2;
		}
		// Empty input (inpos == inLimit) is allowed even when inpos equals inBuf.length, because
		// the start index is checked against the array only when there are bytes to read.
		int inputLength = inLimit - inpos;
		if (inputLength > 0 && inpos >= inBuf.length) {
			codeLocation = 3050;
			return -2;
		}
		if (inLimit < 0) {
			codeLocation = 3060;
			return -2;
		}
		if (inLimit > inBuf.length) {
			codeLocation = 3070;
			return -2;
		}
		if (inLimit < inpos) {
			codeLocation = 3080;
			return -2;
		}

		// Type 0 uses a 6-bit index prefix with flag 0x40; types 1 and 2 use 4 bits, with type 1
		// leaving the upper bits clear and type 2 setting 0x10.
		int indexPrefixBits;
		if (type == 0) {
			indexPrefixBits = 6;
		}
		else if (type == 1) {
			indexPrefixBits = 4;
		}
		else {
			indexPrefixBits = 4;
		}

		// Writes the name index; the returned position is where the value length prefix starts,
		// kept in lengthPos so its flag can be set later.
		int lengthPos = varIntEncoder.encode(nameIndex, outBuf, outpos, indexPrefixBits);

		if (lengthPos == -1) {
			codeLocation = 3090;
			return -3;
		}

		if (type == 0) {
			outBuf[outpos] |= 0x40;
		}
		else if (type == 2) {
			outBuf[outpos] |= 0x10;
		}

		// The length prefix must hold the compressed size, so a first pass with a null target is
		// made only for its returned length; empty input skips this and keeps the length at 0.
		if (mode == 1 && inputLength > 0) {
			inputLength = compressor.compressRange(inBuf, inpos, inLimit, null, 0);
		}

		outpos = varIntEncoder.encode(inputLength, outBuf, lengthPos, prefixBits);

		if (outpos == -1) {
			codeLocation = 3100;
			return -3;
		}

		// Modes 1 and 2 both set the 0x80 flag on the length; mode 2 differs only in copying the
		// bytes as given instead of compressing them.
		if (mode == 1) {
			outBuf[lengthPos] |= 0x80;
		}
		else if (mode == 2) {
			outBuf[lengthPos] |= 0x80;
		}

		if (inputLength > 0) {

			if (mode == 1) {
				// The compressor receives only the start position, so at least one free byte is
				// checked here; its return value becomes the new output position.
				if (outpos >= outBuf.length) {
					codeLocation = 3120;
					return -3;
				}
				int compressedLength = compressor.compressRange(inBuf, inpos, inLimit, outBuf, outpos);
				if (compressedLength < 0) {
					codeLocation = 3110;
					return -3;
				}
				outpos = compressedLength;
			}
			else {
				// A raw copy needs exactly inputLength free bytes; checking the room first keeps
				// the copy loop inside outBuf.
				if (inputLength > outBuf.length - outpos) {
					codeLocation = 3130;
					return -3;
				}
				for (int i = inpos; i < inLimit; i++) {
					outBuf[outpos] = inBuf[i];
					outpos++;
				}
			}

		}

		return outpos;
	}

	/**
	 * Works like encodeBlock but with a literal name: a first byte holding a zero index and the
	 * type flag, then a length-prefixed name and a length-prefixed value, each with its own mode.
	 */
	private int encodeFramed(int type, byte[] outBuf, int outpos, byte[] inBuf, int inpos, int inLimit, int mode, byte[] valueBuf, int valuepos, int valueLimit, int valueMode) {
		clearCodeLocation();

		if (outpos < 0) {
			codeLocation = 4010;
			return -2;
		}
		if (outpos >= outBuf.length) {
			codeLocation = 4020;
			return -2;
		}

		if (inpos < 0) {
			codeLocation = 4030;
			return -2;
		}
		// Unlike the value, the name must be non-empty: inpos must lie inside inBuf and inLimit
		// must exceed it.
		if (inpos >= inBuf.length) {
			codeLocation = 4040;
			return -2;
		}
		if (inLimit < 0) {
			codeLocation = 4050;
			return -2;
		}
		if (inLimit > inBuf.length) {
			codeLocation = 4060;
			return -2;
		}
		if (inLimit <= inpos) {
			codeLocation = 4070;
			return -2;
		}

		if (valuepos < 0) {
			codeLocation = 4080;
			return -2;
		}
		int valueLength = valueLimit - valuepos;
		if (valueLength > 0 && valuepos >= valueBuf.length) {
			codeLocation = 4090;
			return -2;
		}
		if (valueLimit < 0) {
			codeLocation = 4100;
			return -2;
		}
		if (valueLimit > valueBuf.length) {
			codeLocation = 4110;
			return -2;
		}
		if (valueLimit < valuepos) {
			codeLocation = 4120;
			return -2;
		}

		// The first byte is assigned outright rather than ORed, since a zero index needs no
		// integer encoding; 0x40, 0x00 and 0x10 match the flags encodeBlock uses for types 0, 1
		// and 2.
		if (type == 0) {
			outBuf[outpos] = (byte)0x40;
		}
		else if (type == 1) {
			outBuf[outpos] = (byte)0;
		}
		else {
			outBuf[outpos] = (byte)0x10;
		}
		outpos++;

		int inputLength = inLimit - inpos;

		// The name is known to be non-empty here, so no length guard is needed before measuring
		// its compressed size.
		if (mode == 1) {
			inputLength = compressor.compressRange(inBuf, inpos, inLimit, null, 0);
		}

		int lengthPos = outpos;
		outpos = varIntEncoder.encode(inputLength, outBuf, lengthPos, prefixBits);

		if (outpos == -1) {
			codeLocation = 4130;
			return -3;
		}

		if (mode == 1) {
			outBuf[lengthPos] |= 0x80;
		}
		else if (mode == 2) {
			outBuf[lengthPos] |= 0x80;
		}

		int compressedLength;
		if (mode == 1) {
			if (outpos >= outBuf.length) {
				codeLocation = 4150;
				return -3;
			}
			compressedLength = compressor.compressRange(inBuf, inpos, inLimit, outBuf, outpos);
			if (compressedLength < 0) {
				codeLocation = 4140;
				return -3;
			}
			outpos = compressedLength;
		}
		else {
			if (inputLength > outBuf.length - outpos) {
				codeLocation = 4160;
				return -3;
			}
			for (int i = inpos; i < inLimit; i++) {
				outBuf[outpos] = inBuf[i];
				outpos++;
			}
		}

		// The value repeats the name steps using valueMode, but an empty value skips measuring and
		// copying and writes only a zero length.
		if (valueMode == 1 && valueLength > 0) {
			valueLength = compressor.compressRange(valueBuf, valuepos, valueLimit, null, 0);
		}

		lengthPos = outpos;
		outpos = varIntEncoder.encode(valueLength, outBuf, lengthPos, prefixBits);

		if (outpos == -1) {
			codeLocation = 4170;
			return -3;
		}

		if (valueMode == 1) {
			outBuf[lengthPos] |= 0x80;
		}
		else if (valueMode == 2) {
			outBuf[lengthPos] |= 0x80;
		}

		if (valueLength > 0) {

			if (valueMode == 1) {
				if (outpos >= outBuf.length) {
					codeLocation = 4190;
					return -3;
				}
				compressedLength = compressor.compressRange(valueBuf, valuepos, valueLimit, outBuf, outpos);
				if (compressedLength < 0) {
					codeLocation = 4180;
					return -3;
				}
				outpos = compressedLength;
			}
			else {
				if (valueLength > outBuf.length - outpos) {
					codeLocation = 4200;
					return -3;
				}
				for (int i = valuepos; i < valueLimit; i++) {
					outBuf[outpos] = valueBuf[i];
					outpos++;
				}
			}

		}

		return outpos;
	}

	/**
	 * huffman true selects mode 1 (compressed here); false selects mode 0 (raw copy with no 0x80
	 * flag).
	 */
	@Override
	public int encodeWithIndexing(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit, boolean huffman) {

		return encodeBlock(0, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, huffman ? 1 : 0
		);
	}

	@Override
	public int encodeNewNameWithIndexing(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, boolean huffmanName, byte[] valueBuf
		, int valuepos, int valueLimit, boolean huffmanValue) {

		return encodeFramed(0, outBuf, outpos
			, nameBuf, namepos, nameLimit, huffmanName ? 1 : 0
			, valueBuf, valuepos, valueLimit, huffmanValue ? 1 : 0
		);
	}

	@Override
	public int encodeWithoutIndexing(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit, boolean huffman) {

		return encodeBlock(1, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, huffman ? 1 : 0
		);
	}

	@Override
	public int encodeNewNameWithoutIndexing(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, boolean huffmanName, byte[] valueBuf
		, int valuepos, int valueLimit, boolean huffmanValue) {

		return encodeFramed(1, outBuf, outpos
			, nameBuf, namepos, nameLimit, huffmanName ? 1 : 0
			, valueBuf, valuepos, valueLimit, huffmanValue ? 1 : 0
		);
	}

	@Override
	public int encodeNeverIndexed(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit, boolean huffman) {

		return encodeBlock(2, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, huffman ? 1 : 0
		);
	}

	@Override
	public int encodeNewNameNeverIndexed(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, boolean huffmanName, byte[] valueBuf
		, int valuepos, int valueLimit, boolean huffmanValue) {

		return encodeFramed(2, outBuf, outpos
			, nameBuf, namepos, nameLimit, huffmanName ? 1 : 0
			, valueBuf, valuepos, valueLimit, huffmanValue ? 1 : 0
		);
	}

	/**
	 * Mode 2: the length gets the 0x80 flag while the bytes are copied unchanged from inBuf.
	 */
	@Override
	public int encodeHuffmanCodedWithIndexing(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit) {

		return encodeBlock(0, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, 2
		);
	}

	/**
	 * Both name and value use mode 2, so each is flagged and copied as supplied.
	 */
	@Override
	public int encodeHuffmanCodedNewNameWithIndexing(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, byte[] valueBuf
		, int valuepos, int valueLimit) {

		return encodeFramed(0, outBuf, outpos
			, nameBuf, namepos, nameLimit, 2
			, valueBuf, valuepos, valueLimit, 2
		);
	}

	@Override
	public int encodeHuffmanCodedWithoutIndexing(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit) {

		return encodeBlock(1, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, 2
		);
	}

	@Override
	public int encodeHuffmanCodedNewNameWithoutIndexing(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, byte[] valueBuf
		, int valuepos, int valueLimit) {

		return encodeFramed(1, outBuf, outpos
			, nameBuf, namepos, nameLimit, 2
			, valueBuf, valuepos, valueLimit, 2
		);
	}

	@Override
	public int encodeHuffmanCodedNeverIndexed(byte[] outBuf, int outpos, int nameIndex
		, byte[] inBuf, int inpos, int inLimit) {

		return encodeBlock(2, outBuf, outpos, nameIndex
			, inBuf, inpos, inLimit, 2
		);
	}

	@Override
	public int encodeHuffmanCodedNewNameNeverIndexed(byte[] outBuf, int outpos
		, byte[] nameBuf, int namepos 
		, int nameLimit, byte[] valueBuf
		, int valuepos, int valueLimit) {

		return encodeFramed(2, outBuf, outpos
			, nameBuf, namepos, nameLimit, 2
			, valueBuf, valuepos, valueLimit, 2
		);
	}

}
