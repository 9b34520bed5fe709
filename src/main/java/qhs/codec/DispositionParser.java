/*
 * Scans a disposition header held in the inherited byte buffer: optional leading whitespace, a
 * type token, then ';'-separated key=value parameters whose values are plain tokens or quoted
 * strings. Parsing copies nothing; it only records start/end offsets into this.buffer for the type
 * and for the last "name" and "filename" values. parse returns 0 when the input ends cleanly, or a
 * negative code with codeLocation set. reset zeroes every offset so the getters report empty until
 * parse runs again. The getters read the recorded ranges straight from this.buffer, so they only
 * give the parsed text while that buffer still holds the scanned bytes.
 */
package qhs.codec;

import app.core.ContentDisposition;
import qhs.utils.Tool;

public class DispositionParser extends ByteTokenScanner implements ContentDisposition{

	/**
	 * Tags which recognised key the current parameter has, so its value offsets land in the right
	 * pair; values under KEY_NONE are read and dropped.
	 */
	private static final int KEY_NONE = -1;
	private static final int KEY_NAME = 0;
	private static final int KEY_FILENAME = 1;
	
	/**
	 * Half-open range [markStart, markEnd) of the disposition type; the name and filename pairs
	 * follow the same rule, and equal values mean absent.
	 */
	private int markStart = 0;
	private int markEnd = 0;
	private int nameStart = 0;
	private int nameEnd = 0; 
	private int fileNameStart = 0;
	private int fileNameEnd = 0;
	
	@Override
	protected void reset() {
		this.markEnd = 0;
		this.markStart = 0;
		this.nameEnd = 0;
		this.nameStart = 0;
		this.fileNameEnd = 0;
		this.fileNameStart = 0;
	}

	/**
	 * Parses a leading token followed by ';'-separated parameters, remembering
	 * the values of the "name" and "filename" parameters.
	 */
	@Override
	protected int parse() {
		byte b = this.buffer[this.position];
		
		if(b == SPACE || b == CR || b == LF || b == TAB) {
			int skipped;
			// A negative result means nothing but whitespace was left; otherwise the result is
			// used as the byte now under position.
			if((skipped = skipWhitespace(b)) < 0) {
				this.codeLocation = 7005;
				return -1030;
			}
			b = (byte) skipped;
		}
		
		this.markStart = this.position;
		
		int res = readToken(b);
		this.markEnd = this.position;
		
		// Input ending right after the type is a complete header with no parameters, so it counts
		// as success.
		if(res != 0) {
			if(res == ERROR_END_OF_INPUT) {
				resetCodeLocation();
				return 0;
			}else {
				this.codeLocation = 7010;
				return -2000;
			}
		}
		
		b = this.currentByte;
		// Already on the separator, so there is nothing to skip.
		if(b == 59) {
			
		}else {
			if(b == SPACE || b == CR || b == LF || b == TAB) {
				int skipped;
				if((skipped = skipWhitespace(b)) == ERROR_END_OF_INPUT) {
					resetCodeLocation();
					return 0;
				}
				b = (byte) skipped;
			}
			if(b != 59) {
				this.codeLocation = 7020;
				return -2000;
			}	
		}
		
		// Each pass handles one parameter, first stepping past the ';' that ended the previous
		// item; a trailing ';' with nothing after it fails with code 7025.
		for(;;) {
			this.position++;
			if(this.position >= this.end) {
				this.codeLocation = 7025;
				return -2003;
			}
			
			b = this.buffer[this.position];
			if(b == SPACE || b == CR || b == LF || b == TAB) {
				int skipped;
				if((skipped = skipWhitespace(b)) == ERROR_END_OF_INPUT) {
					this.codeLocation = 7030;
					return -2003;
				}
				b = (byte) skipped;
			}
			
			int key = KEY_NONE;
			int preStart = this.position;
			
			res = readToken(b);
			
			int preEnd = this.position;			
			
			if(res == -1070) {
				this.codeLocation = 7040;
				return -2003;
			}
			
			// Keys match case-sensitively by length and bytes, so "Name" stays KEY_NONE. A match
			// clears the earlier range, so a repeated key keeps only its last value and a key with
			// no value reads as empty.
			if((preEnd - preStart) == 4) {
				// "name"
				if(this.buffer[preStart] == 110 
						&& this.buffer[preStart + 1] == 97
						&& this.buffer[preStart + 2] == 109
						&& this.buffer[preStart + 3] == 101) {
					key = KEY_NAME;
					this.nameEnd = 0;
					this.nameStart = 0;
				}
			}else if((preEnd - preStart) == 8) {
				// "filename"
				if(this.buffer[preStart] == 102 
						&& this.buffer[preStart + 1] == 105
						&& this.buffer[preStart + 2] == 108
						&& this.buffer[preStart + 3] == 101
						&& this.buffer[preStart + 4] == 110
						&& this.buffer[preStart + 5] == 97
						&& this.buffer[preStart + 6] == 109
						&& this.buffer[preStart + 7] == 101) {
					key = KEY_FILENAME;
					this.fileNameEnd = 0;
					this.fileNameStart = 0;
				}
			}
			
			// Input ended right after a key, so the parameter has no value and parsing stops
			// successfully.
			if(res == ERROR_END_OF_INPUT) {
				resetCodeLocation();
				return 0;
			}
			
			b = this.currentByte;
			
			if(b == SPACE || b == CR || b == LF || b == TAB) {
				int skipped;
				if((skipped = skipWhitespace(b)) == ERROR_END_OF_INPUT) {
					resetCodeLocation();
					if(key == KEY_NAME) {
						this.nameEnd = 0;
						this.nameStart = 0;
					}else if(key == KEY_FILENAME) {
						this.fileNameEnd = 0;
						this.fileNameStart = 0;
					}	
					return 0;
				}
				b = (byte) skipped;
			}
			
			// A key followed directly by ';' is accepted as a parameter without a value.
			if(b == 59) {
				continue;
			}
			
			if(b != 61) {
				this.codeLocation = 7050;
				return -2001;
			}
			
			this.position++;
			if(this.position >= this.end) {
				this.codeLocation = 7055;
				return -2004;
			}
			
			b = this.buffer[this.position];
			if(b == SPACE || b == CR || b == LF || b == TAB) {
				int skipped;
				if((skipped = skipWhitespace(b)) == ERROR_END_OF_INPUT) {
					this.codeLocation = 7060;
					return -2004;
				}
				b = (byte) skipped;
			}
			
			int start;
			int end;
			
			// For a quoted value, start skips the opening byte and end sits one byte before where
			// readString stops; reaching end of input here still records the range and succeeds.
			if(b == 34) {
				start = this.position + 1;
				res = readString(b);
				if(res != 0) {
					if(res == ERROR_END_OF_INPUT) {
						end = this.position - 1;
						if(key == KEY_NAME) {
							this.nameStart = start;
							this.nameEnd = end;
						}else if(key == KEY_FILENAME) {
							this.fileNameStart = start;
							this.fileNameEnd = end;
						}
						resetCodeLocation();
						return 0;
					}else {
						this.codeLocation = 7070;
						return -2002;
					}	
				}
				end = this.position - 1;				
			}else {
				start = this.position;
				res = readToken(b);
				if(res != 0) {
					if(res == ERROR_END_OF_INPUT) {
						end = this.position;
						if(key == KEY_NAME) {
							this.nameStart = start;
							this.nameEnd = end;
						}else if(key == KEY_FILENAME) {
							this.fileNameStart = start;
							this.fileNameEnd = end;
						}
						resetCodeLocation();
						return 0;
					}else {
						this.codeLocation = 7080;
						return -2002;
					}	
				}
				
				end = this.position;				
			}
			
			// Only recognised keys store their range; other parameters are checked for syntax and
			// discarded.
			if(key == KEY_NAME) {
				this.nameStart = start;
				this.nameEnd = end;
			}else if(key == KEY_FILENAME) {
				this.fileNameStart = start;
				this.fileNameEnd = end;
			}			
			
			b = this.currentByte;
			if(b == SPACE || b == CR || b == LF || b == TAB) {
				int skipped;
				if((skipped = skipWhitespace(b)) == ERROR_END_OF_INPUT) {
					resetCodeLocation();
					return 0;
				}
				b = (byte) skipped;
			}
			
			// After a value only ';' or trailing whitespace may follow; anything else fails with
			// code 7090.
			if(b != 59) {
				this.codeLocation = 7090;
				return -2002;
			}
		}
	}

	@Override
	public int getDispositionTypeLength() {
		return this.markEnd - this.markStart;
	}

	@Override
	public byte[] getDispositionType() {
		if(this.markEnd > this.markStart) {
			int length = this.markEnd - this.markStart;
			byte [] array = new byte[length];
			for(int i = 0; i < length; i++) {
				array[i] = this.buffer[this.markStart + i];
			}
			return array;
		}else {
			return new byte[0];
		}
	}

	@Override
	public int getDispositionType(byte[] buffer) {
		if(buffer == null) {
			throw new NullPointerException("buffer == null");
		}
		
		if((this.markEnd - this.markStart) > buffer.length) {
			throw new NullPointerException("buffer too short");
		}
		
		if(this.markEnd > this.markStart) {
			return Tool.copyBytes(this.buffer, this.markStart, this.markEnd, buffer);
		}else {
			return 0;
		}
	}

	@Override
	public int getNameParameterValueLength() {
		return this.nameEnd - this.nameStart;
	}

	@Override
	public byte[] getNameParameterValue() {
		if(this.nameEnd > this.nameStart) {
			int length = this.nameEnd - this.nameStart;
			byte [] array = new byte[length];
			final byte [] buffer = this.buffer;
			for(int i = 0; i < length; i++) {
				array[i] = buffer[this.nameStart + i];
			}
			return array;
		}else {
			return new byte[0]; 
		}
	}

	@Override
	public boolean compareNameParameterValue(byte[] value) {
		if(value == null) {
			throw new NullPointerException("value == null");
		}	
		if(this.end > this.startOffset) {
			// Equal only when the lengths match and every byte agrees with the recorded name
			// range.
			int length = this.nameEnd - this.nameStart;
			if(length != value.length) {
				return false;
			}
			for(int i = 0; i < length; i++) {
				if(value[i] != this.buffer[this.nameStart + i]) {
					return false;
				}
			}
			return true;
		}else {
			return false;
		}
	}

	@Override
	public int getFilenameParameterValueLength() {
		return this.fileNameEnd - this.fileNameStart;
	}

	@Override
	public byte[] getFilenameParameterValue() {
		if(this.fileNameEnd > this.fileNameStart) {
			int length = this.fileNameEnd - this.fileNameStart;
			byte [] array = new byte[length];
			final byte [] buffer = this.buffer;
			for(int i = 0; i < length; i++) {
				array[i] = buffer[this.fileNameStart + i];
			}
			return array;
		}else {
			return new byte[0];
		}
	}

	@Override
	public int getFilenameParameterValue(byte[] buffer) {
		if(buffer == null) {
			throw new NullPointerException("buffer == null");
		}
		
		if((this.fileNameEnd - this.fileNameStart) > buffer.length) {
			throw new NullPointerException("buffer too short");
		}
		
		if(this.fileNameEnd > this.fileNameStart) {
			return Tool.copyBytes(this.buffer, this.fileNameStart, this.fileNameEnd, buffer);
		}else {
			return 0;
		}
	}
	
 
}
