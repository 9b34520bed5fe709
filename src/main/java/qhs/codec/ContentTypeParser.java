/*
 * Scans a Content-Type header value held in the inherited byte buffer and recognises only two
 * media types, application/x-www-form-urlencoded and multipart/form-data, plus the span of a
 * boundary parameter. parse walks the type, then '/', then the subtype, then any ';'-separated
 * name=value parameters, skipping optional whitespace between tokens. Each parameter value may be
 * a bare token or a quoted string. Results are kept as two flags and a start/end offset pair into
 * the buffer, which callers read through the accessors and copyBoundary, and reset clears them.
 * Failures return negative codes and set codeLocation to the failing step, while running out of
 * input after a complete token counts as success.
 */
package qhs.codec;

import qhs.utils.Tool;
import app.core.ContentType;

/**
 * Parses an HTTP header to get content type.
 * <p>
 * This implementation only parses the basic content types BUT NOT all details.
 * </p>
 */
public class ContentTypeParser extends ByteTokenScanner implements
		ContentType {
	
	private boolean urlEncoded = false;
	private boolean multipart = false;
	/**
	 * Together with boundaryEnd, marks a half-open range of indexes into the inherited buffer, so
	 * copyBoundary can only read the right bytes while that buffer still holds the parsed header.
	 */
	private int boundaryStart = 0;
	private int boundaryEnd = 0;

	public ContentTypeParser() {
		super();
	}

	@Override
	protected void reset() {
		// Puts the flags and the boundary range back to their no-match state, so results from an
		// earlier header cannot leak into the next one.
		urlEncoded = false;
		multipart = false;
		boundaryStart = 0;
		boundaryEnd = 0;
	}

	@Override
	protected int parse() {
		int typeCount = 0;
		int subtypeCount = 0;
		int paramCount = 0;
		int pairCount = 0;
		// SkipOptionalWhiteSpace
		byte value = buffer[position];
		// The whitespace skip is entered only when the first byte is whitespace; skipWhitespace
		// returns the next non-blank byte, or a negative code when input runs out.
		if (value == ' ' || value == '\r' || value == '\n' || value == '\t') {
			int code = skipWhitespace(value);
			if (code < 0) {
				codeLocation = 7005;
				return -1030;
			}
			value = (byte) code;
		}
		// ReadType
		int start1 = position;
		int code = readToken(value);
		if (code < 0) {
			codeLocation = 7010;
			return -2000;
		}
		int end1 = position;
		// SkipOptionalWhiteSpace
		value = currentByte;
		if (value != '/') {
			code = skipWhitespace(value);
			if (code < 0) {
				codeLocation = 7020;
				return -2000;
			}
			value = (byte) code;
			if (value != '/') {
				codeLocation = 7030;
				return -2000;
			}
		}
		// SkipOneByte
		position++;
		// A header that stops right after '/' has no subtype and is rejected.
		if (position >= end) {
			codeLocation = 7035;
			return -2000;
		}
		// SkipOptionalWhiteSpace
		value = buffer[position];
		if (value == ' ' || value == '\r' || value == '\n' || value == '\t') {
			code = skipWhitespace(value);
			if (code < 0) {
				codeLocation = 7040;
				return -2000;
			}
			value = (byte) code;
		}
		// Read subtype
		int start2 = position;
		code = readToken(value);
		// Running out of input while reading the subtype is tolerated, so "multipart/form-data"
		// with nothing after it still parses. The check at the end of the match block then returns
		// success.
		if (code < 0 && code != ERROR_END_OF_INPUT) {
			codeLocation = 7050;
			return -2000;
		}
		int end2 = position;
		// The length test runs before any byte comparison, which keeps every index inside the
		// token. Matching is byte-exact and lowercase only, so "Multipart/Form-Data" sets neither
		// flag.
		if (end1 - start1 == 11 && end2 - start2 == 21) {
			if (buffer[start1] == 'a' && buffer[start1 + 1] == 'p'
					&& buffer[start1 + 2] == 'p' && buffer[start1 + 3] == 'l'
					&& buffer[start1 + 4] == 'i' && buffer[start1 + 5] == 'c'
					&& buffer[start1 + 6] == 'a'  && buffer[start1 + 7] == 't'
					&& buffer[start1 + 8] == 'i'  && buffer[start1 + 9] == 'o' 
					&& buffer[start1 + 10] == 'n'      // application
					
					&& buffer[start2] == 'x'
					&& buffer[start2 + 1] == '-'
					&& buffer[start2 + 2] == 'w'
					&& buffer[start2 + 3] == 'w'
					&& buffer[start2 + 4] == 'w'
					&& buffer[start2 + 5] == '-'
					&& buffer[start2 + 6] == 'f' 
					&& buffer[start2 + 7] == 'o'
					&& buffer[start2 + 8] == 'r'
					&& buffer[start2 + 9] == 'm'
					&& buffer[start2 + 10] == '-'
					&& buffer[start2 + 11] == 'u'
					&& buffer[start2 + 12] == 'r'
					&& buffer[start2 + 13] == 'l'
					&& buffer[start2 + 14] == 'e'
					&& buffer[start2 + 15] == 'n'
					&& buffer[start2 + 16] == 'c'
					&& buffer[start2 + 17] == 'o'
					&& buffer[start2 + 18] == 'd'
					&& buffer[start2 + 19] == 'e'
					&& buffer[start2 + 20] == 'd') { // x-www-form-urlencoded
				urlEncoded = true;
			}
		} else if (end1 - start1 == 9 && end2 - start2 == 9
				&& buffer[start1] == 'm'
				&& buffer[start1 + 1] == 'u'
				&& buffer[start1 + 2] == 'l'
				&& buffer[start1 + 3] == 't'	
				&& buffer[start1 + 4] == 'i'
				&& buffer[start1 + 5] == 'p'
				&& buffer[start1 + 6] == 'a'
				&& buffer[start1 + 7] == 'r'
				&& buffer[start1 + 8] == 't'     // multipart
				
				&& buffer[start2] == 'f'
				&& buffer[start2 + 1] == 'o'
				&& buffer[start2 + 2] == 'r'
				&& buffer[start2 + 3] == 'm'
				&& buffer[start2 + 4] == '-'
				&& buffer[start2 + 5] == 'd'
				&& buffer[start2 + 6] == 'a'
				&& buffer[start2 + 7] == 't'
				&& buffer[start2 + 8] == 'a') {      // form-data
			// The flags are set before any parameter is read, so they stay set even if parameter
			// parsing later returns an error.
			multipart = true;
		}
		if (code == ERROR_END_OF_INPUT) {
			resetCodeLocation();
			return 0;
		}
		// SkipOptionalWhiteSpace and Check for ;
		value = currentByte;
		if (value != ';') {
			if (value == ' ' || value == '\r' || value == '\n'
					|| value == '\t') {
				code = skipWhitespace(value);
				if (code < 0) {
					// Whitespace that runs to the end of input after the subtype still counts as
					// success.
					resetCodeLocation();
					return 0;
				}
				value = (byte) code;
			}
			if (value != ';') {
				codeLocation = 7060;
				return -2000;
			}
		}
		// Each pass handles one parameter and starts by stepping over the ';' just found. A
		// trailing ';' with nothing after it fails at 7065.
		for (;;) {
			// SkipOneByte
			position++;
			if (position >= end) {
				codeLocation = 7065;
				return -2003;
			}
			// SkipOptionalWhiteSpace
			value = buffer[position];
			if (value == ' ' || value == '\r' || value == '\n'
					|| value == '\t') {
				code = skipWhitespace(value);
				if (code < 0) {
					codeLocation = 7070;
					return -2003;
				}
				value = (byte) code;
			}
			// Read parameter name
			int start3 = position;
			code = readToken(value);
			int end3 = position;
			if (code < 0 && code != ERROR_END_OF_INPUT) {
				codeLocation = 7080;
				return -2003;
			}
			boolean catchBoundary = false;
			// Parameter names are matched byte-exact, so only lowercase "boundary" is captured.
			if (end3 - start3 == 8
					 && buffer[start3] == 'b' 
					 && buffer[start3 + 1] == 'o'
					 && buffer[start3 + 2] == 'u'
					 && buffer[start3 + 3] == 'n'
					 && buffer[start3 + 4] == 'd'
					 && buffer[start3 + 5] == 'a'
					 && buffer[start3 + 6] == 'r'
					 && buffer[start3 + 7] == 'y') { // check boundary
				catchBoundary = true;
			}
			if (code == ERROR_END_OF_INPUT) {
				// A "boundary" name with no value clears any boundary recorded by an earlier
				// parameter.
				if (catchBoundary) {
					boundaryStart = 0;
					boundaryEnd = 0;
				}
				resetCodeLocation();
				return 0;
			}
			// SkipOptionalWhiteSpace and Check for =
			value = currentByte;
			if (value != '=') {
				if (value == ' ' || value == '\r' || value == '\n'
						|| value == '\t') {
					code = skipWhitespace(value);
					if (code < 0) {
						if (catchBoundary) {
							boundaryStart = 0;
							boundaryEnd = 0;
						}
						resetCodeLocation();
						return 0;
					}
					value = (byte) code;
				}
				// A bare name followed by ';', as in "; charset ;", is skipped and the loop moves
				// to the next parameter.
				if (value == ';') {
					if (catchBoundary) {
						boundaryStart = 0;
						boundaryEnd = 0;
					}
					// SkipOneByte
					continue;
				} else if (value != '=') {
					codeLocation = 7090;
					return -2001;
				}
			}
			// SkipOneByte
			position++;
			if (position >= end) {
				codeLocation = 7095;
				return -2004;
			}
			// SkipOptionalWhiteSpace
			value = buffer[position];
			if (value == ' ' || value == '\r' || value == '\n'
					|| value == '\t') {
				code = skipWhitespace(value);
				if (code < 0) {
					codeLocation = 7100;
					return -2004;
				}
				value = (byte) code;
			}
			// Read value
			int start4;
			int end4;
			if (value == '"') {
				// For boundary="abc", start4 skips the opening quote and end4 steps back one from
				// where readString stops, so the stored range covers only abc, a length of 3.
				start4 = position + 1;
				code = readString(value);
				if (code < 0 && code != ERROR_END_OF_INPUT) {
					codeLocation = 7110;
					return -2002;
				}
				end4 = position - 1;
			} else {
				start4 = position;
				code = readToken(value);
				if (code < 0 && code != ERROR_END_OF_INPUT) {
					codeLocation = 7120;
					return -2002;
				}
				end4 = position;
			}
			// When several boundary parameters appear, the last one with a value wins.
			if (catchBoundary) {
				boundaryStart = start4;
				boundaryEnd = end4;
			}
			if (code == ERROR_END_OF_INPUT) {
				resetCodeLocation();
				return 0;
			}
			// SkipOptionalWhiteSpace and Check for ;
			value = currentByte;
			if (value != ';') {
				if (value == ' ' || value == '\r' || value == '\n'
						|| value == '\t') {
					code = skipWhitespace(value);
					if (code < 0) {
						resetCodeLocation();
						return 0;
					}
					value = (byte) code;
				}
				if (value != ';') {
					codeLocation = 7130;
					return -2002;
				}
			}
		}
	}

	/**
	 * {@code true} if content type is {@code "application/x-www-form-urlencoded"}.
	 */
	@Override
	public boolean isUrlEncoded() {
		return urlEncoded;
	}

	/**
	 * {@code true} if content type is {@code "multipart/form-data"}.
	 */
	@Override
	public boolean isMultipart() {
		return multipart;
	}
	
	/**
	 * Length of the boundary parameter value, or {@code 0} if there is none.
	 */
	@Override
	public int getBoundaryLength() {
		// The result is 0 both when no boundary was found and when the value was empty, for
		// example boundary="".
		if (boundaryEnd > boundaryStart) {
			return boundaryEnd - boundaryStart;
		} else {
			return 0;
		}
	}
	
	@Override
	public int copyBoundary(byte[] buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer == null");
		}
		// The size check runs before anything is copied. The parameter shadows the field, so
		// this.buffer is the source and the argument is the destination.
		if (boundaryEnd - boundaryStart > buffer.length) {
			throw new NullPointerException("buffer too short");
		}
		if (boundaryEnd > boundaryStart) {
			return Tool.copyBytes(this.buffer, boundaryStart, boundaryEnd, buffer);
		} else {
			return 0;
		}
	}
	
}
