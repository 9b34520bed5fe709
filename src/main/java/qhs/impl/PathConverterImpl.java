/*
 * Validates and normalizes absolute URL paths stored as UTF-8 bytes in a caller-supplied array,
 * where only the first urlPathBytes bytes count. check makes one pass and accepts only non-empty
 * '/'-separated segments made of ASCII letters, digits, '-', '_', space, '.', or two- and
 * three-byte UTF-8 sequences. reduce rewrites the array in place: it first drops "." segments,
 * then folds each ".." into its parent, and returns the new length. convertSeparators turns '/'
 * into '\\' only on Windows. check and reduce both begin with checkArguments, which resets
 * errorCode and errorLocation, so the getters report on the latest of those calls.
 */
package qhs.impl;

import qhs.interfaces.PathConverter;

public class PathConverterImpl implements PathConverter {
	/**
	 * Codes are zero or negative, while errorLocation holds a positive number naming the exact
	 * test that failed (1001–1005 for arguments, 2001–2009 for check, 4001 for reduce).
	 */
	public static class ErrorCode { //在此规定，所有返回的错误码均为负值，而错误时返回的错误索引均为正值。
		public static final int OK = 0;
		public static final int NOT_A_ABSOLUTE_PATH = -1;
		public static final int INVALID_ARGUMENT = -2;
		public static final int INVALID_CHAR = -3;
		public static final int REDUCE_FAILED = -4;
		public static final int EMPTY_PATH_SEGMENT_EXIST = -5;
		public static final int INVALID_UTF8_ENCODED_BYTES = -6;
		public static final int PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY = -7;
		public static final int CODEPOINT_BETWEEN_0XD800_AND_0XDFFF = -8;		
	}
	
	/**
	 * Evaluated once when the class loads; it is true when the os.name property contains
	 * "Windows", and only then does convertSeparators change anything.
	 */
	private static final boolean isInWindows = (System.getProperty("os.name").indexOf("Windows") >= 0);
	
	/**
	 * Stays 0 after any passing check or reduce, because checkArguments clears it before anything
	 * else runs.
	 */
	private int errorLocation = 0;
	private void clearErrorLocation() {
		errorLocation = 0;
	}
	
	public int getErrorLocation() {
		return errorLocation;
	}
	
	/**
	 * Written by checkArguments, check and reduce; read through getErrorCode and
	 * getErrorCodeString.
	 */
	private int errorCode = ErrorCode.OK;
	
	/**
	 * Shared guard for check and reduce. It resets both error fields, then requires a non-empty
	 * array, 0 < urlPathBytes <= array length, and '/' as the first byte, so later scans can rely
	 * on index 0 being a separator.
	 */
	private boolean checkArguments(final byte[] utf8EncodedURLPathBytes, int urlPathBytes) {
		clearErrorLocation();
		
		errorCode = ErrorCode.OK;
		if (utf8EncodedURLPathBytes == null) {
			errorLocation = 1001;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (utf8EncodedURLPathBytes.length == 0) {
			errorLocation = 1002;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (urlPathBytes <= 0) {
			errorLocation = 1003;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (urlPathBytes > utf8EncodedURLPathBytes.length) {
			errorLocation = 1004;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (utf8EncodedURLPathBytes[0] != '/') {
			errorLocation = 1005;
			errorCode = ErrorCode.NOT_A_ABSOLUTE_PATH;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Scans left to right with i on either a '/' or a byte inside a segment; each '/' first judges
	 * the segment that just ended, then measures the segment that follows it.
	 */
	@Override
	public boolean check(byte[] utf8EncodedURLPathBytes, int urlPathBytes) {
		if (checkArguments(utf8EncodedURLPathBytes, urlPathBytes) == false) {
			return false; 
		}
		
		// Becomes true once the current segment holds a byte other than space or '.', or is
		// exactly "." or ".."; for "/.../" it stays false, so the second '/' fails with 2001.
		boolean thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = false;
		for (int i=0; i<urlPathBytes; ) {
			int b = utf8EncodedURLPathBytes[i];
			
			if (b == '/') {
				// At i == 0 no segment has ended yet, so only later separators judge the previous
				// segment.
				if (i>0 && thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment == false) {
					errorLocation = 2001;
					errorCode = ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY;
					return false;
				}
				
				int nextIndex = i + 1;
				// A trailing '/' ends the path successfully, as in "/a/" or the root "/".
				if (nextIndex >= urlPathBytes) { //该url路径如是一绝对路径，如是绝对根路径'/'的话，则其已经到达结尾。该url路径已完全处理完，故为真。
					return true;
				}
				
				//如果存在|pathSegmentSize|等于0的情形，则失败。
				for (; (nextIndex < urlPathBytes) && (utf8EncodedURLPathBytes[nextIndex] != '/') ; ++nextIndex) { //注意此++nextIndex，不可删除。！
				}
				int pathSegmentSize = nextIndex - (i+1);
				
				thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = false;
				// Two adjacent '/' bytes, as in "/a//b", give size 0.
				if (pathSegmentSize == 0) {
					errorLocation = 2002;
					errorCode = ErrorCode.EMPTY_PATH_SEGMENT_EXIST;
					return false;
				}
				// "." and ".." are accepted whole, and i jumps to the following '/' or the end;
				// otherwise ++i steps onto the segment's first byte.
				if (pathSegmentSize == 1) {
					if (utf8EncodedURLPathBytes[(i+1)] == '.') {
						thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = true;
						
						i = nextIndex;
						continue;
					}
				}
				else {
					if (pathSegmentSize == 2) {
						if (utf8EncodedURLPathBytes[(i+1)] == '.' && utf8EncodedURLPathBytes[(i+2)] == '.') {
							thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = true;
							
							i = nextIndex;
							continue;
						}
					}
				}
				
				//本路径段看起来没什么问题，则继续下一个字符的检查
				++i; 
			}
			else {
				// Bytes are signed, so this range covers 0 to 0x7e; bytes 0x80 and above are
				// negative and fall through to the UTF-8 branch or the final error.
				if ((byte)0x00 <= b && b <= (byte)0x7e) {
					if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
													|| b == '.' || b == ' ' || b == '-' || b == '_') {
						if (b != ' ' && b != '.') {
							thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = true;
						}
						
						++i;
						continue;
					} 
					else {
						errorLocation = 2003;
						errorCode = ErrorCode.INVALID_CHAR;
						return false;
					}
				}
				else if ((b & (byte)0xc0) == (byte)0xc0) {
					//UTF8 Encoded
					//110x xxxx	0x80 ~ 0x7ff (DEC:128 ~ 2047)
					//1110 xxxx	0x800 ~ 0xffff (DEC:2048 ~ 65535)
					//#1111 0xxx	0x10000 ~ 0x1fffff 暂不考虑
					//#1111 10xx	0x200000 ~ 0x3ffffff 暂不考虑
					//#1111 110x	0x4000000 ~ 0x7fffffff 暂不考虑					
					int m = 0;							
					// Sign extension keeps these masks comparable: a 110xxxxx lead needs one
					// continuation byte, 1110xxxx needs two, and any four-byte or longer lead is
					// rejected with 2005.
					if ((byte)0xc0 == (b & (byte)0xe0)) {
						m = 1;
					} 
					else {
						if ((byte)0xe0 == (b & (byte)0xf0)) {
							m = 2;
						}
						else {
							errorLocation = 2005;
							errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
							return false;
						}
					}
					
					//检验是否有足够的字节
					if ( (i+m) >= urlPathBytes )
					{
						// The lead byte plus m continuation bytes must fit before urlPathBytes;
						// for example, a lead at i=5 with m=2 needs urlPathBytes >= 8.
						errorLocation = 2006;
						errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
						return false;
					}
					
					//检验随后的字节是否合法
					++i;
					// i now points at the first continuation byte, and each one must match
					// 10xxxxxx.
					for (int j=0; j<m; ++j)
					{
						b = utf8EncodedURLPathBytes[(i + j)];
						
						if ( (b & 0xc0) != 0x80 ) {
							errorLocation = 2007;
							errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
							return false;
						}
					}
					
					
					//是否含有0xdxxx的情形
					if (m == 2) {
						// Rebuilds the three-byte code point from 4+6+6 bits; ED A0 80 gives 0xD,
						// then 0x360, then 0xD800, which is rejected.
						int cp = utf8EncodedURLPathBytes[i-1] & 0x0f;
						for (int j=0; j<m; ++j)
						{
							cp = (cp << 6) | (utf8EncodedURLPathBytes[(i + j)] & 0x3f);
						}
						if (0xd800 <= cp && cp <= 0xdfff){
							errorLocation = 2008;
							errorCode = ErrorCode.CODEPOINT_BETWEEN_0XD800_AND_0XDFFF;
							return false;
						}
					}
						
					// Leaves i on the byte after the sequence; any such character counts as
					// content that is neither space nor dot.
					i += m;
					
					thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment = true;
				}
				else {
					errorLocation = 2004;
					errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
					return false;
				}
			}
		}
		
		// The last segment has no closing '/', so it is judged here; for example, "/a/ ." fails
		// with 2009.
		if (utf8EncodedURLPathBytes[(urlPathBytes - 1)] != '/' && 
				thereIsNotWhitespaceOrDotCharInNonEmptyPathSegment == false) {
			errorLocation = 2009;
			errorCode = ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY;
			return false;
		}		
		
		return true;
	}
	
	/**
	 * 先去除路径中的“.”路径段，再缩减“..”路径段。
	 * @返回 缩减后的路径字节数；出错时返回-1。
	 */
	@Override
	public int reduce(byte[] utf8EncodedURLPathBytes, int urlPathBytes) {
		// Works in place on the caller's array and leaves bytes past the returned length
		// unchanged; it does not apply check's character rules, so segments are found only by '/'.
		if (checkArguments(utf8EncodedURLPathBytes, urlPathBytes) == false) {
			return -1;
		}
		
		int pathSegmentSize = -1;
		int i = 0;
		// First pass: i sits on a '/'. A "." segment is removed by copying the rest of the path
		// down over "/.", and i stays put to re-examine that spot; "/a/./b" (6 bytes) becomes
		// "/a/b" (4).
		while (true) {
			int nextIndex = i + 1;
			if (nextIndex >= urlPathBytes) {
				break;
			}
			
			for (; (nextIndex < urlPathBytes) && (utf8EncodedURLPathBytes[nextIndex] != '/') ; ++nextIndex) { //注意此++nextIndex，不可删除。！
			}
			pathSegmentSize = nextIndex - (i+1);
			
			if (pathSegmentSize != 1 || utf8EncodedURLPathBytes[(i+1)] != '.') {
				i = nextIndex;
				continue;
			}
			
			//此为".",即本级路径.
			//丢弃本路径段
			if (nextIndex >= urlPathBytes) { //已到达url路径结尾。
				//去除url路径末尾的'.'字符，保留其前的'/'
				--urlPathBytes;
				break;
			}
			
			int startIndex = i;
			for (int j = nextIndex; j<urlPathBytes; ++j)
				utf8EncodedURLPathBytes[startIndex++] = utf8EncodedURLPathBytes[j];
			
			urlPathBytes = startIndex;
		}
		
		// Only the root "/" is this short after the first pass; for example, "/." shrinks to
		// length 1.
		if (urlPathBytes <= 1) {
			return urlPathBytes;
		}
		
		i = 0;
		// Second pass: each ".." segment is folded into the segment before it.
		while (true) {
			int nextIndex = i + 1;
			if (nextIndex >= urlPathBytes) {
				return urlPathBytes;
			}
			
			for (; (nextIndex < urlPathBytes) && (utf8EncodedURLPathBytes[nextIndex] != '/') ; ++nextIndex) { //注意此++nextIndex，不可删除。！
			}
			pathSegmentSize = nextIndex - (i+1);
			
			if (pathSegmentSize == 2 && utf8EncodedURLPathBytes[(i+1)] == '.' && utf8EncodedURLPathBytes[(i+2)] == '.') {
				//此为"..",即上一级路径.
				int startIndex = i-1;
				// A ".." directly after the leading '/' has no parent, so "/../a" fails with 4001
				// and returns -1.
				if (startIndex<0) {
					errorLocation = 4001;
					errorCode = ErrorCode.REDUCE_FAILED;
					return -1;
				}
				
				// Walks back to the '/' that opens the parent segment; index 0 is always '/', so
				// the walk stops there at the latest.
				for (; utf8EncodedURLPathBytes[startIndex] != '/'; --startIndex)
				{
				}
				
				// "/a/b/.." returns 3, leaving "/a/".
				if (nextIndex >= urlPathBytes) { //已到达url路径结尾。
					//保留上一级路径末尾的'/'符号
					return startIndex + 1;
				}
				
				// Copies from the '/' after ".." over the parent; "/a/../b" (7 bytes) becomes "/b"
				// (2). i restarts at that '/', so a following ".." sees the new parent.
				i = startIndex;
				for (int j = nextIndex; j<urlPathBytes; ++j)
				{
					utf8EncodedURLPathBytes[startIndex++] = utf8EncodedURLPathBytes[j];
				}

				urlPathBytes = startIndex;
				
				continue;
			}

			i = nextIndex;
		}
	}
	
	/**
	 * Replaces separators in place within the first urlPathBytes bytes; it does not touch the
	 * error fields.
	 */
	@Override
	public void convertSeparators(byte[] utf8EncodedURLPathBytes, int urlPathBytes) {
		if (isInWindows == false) {
			return;
		}
		
		for(int i=0; i<urlPathBytes; ++i)
		{
			if (utf8EncodedURLPathBytes[i] == (byte)'/') {
				utf8EncodedURLPathBytes[i] = (byte)'\\';
			}
		}
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Maps a code to its Chinese message; any value that is not an ErrorCode constant gives an
	 * empty string.
	 */
	public static String getErrorCodeString(int errorCode) {
		if (errorCode == ErrorCode.CODEPOINT_BETWEEN_0XD800_AND_0XDFFF) {
			return "URL路径包含的Unicode代码点处于0xd800与0xdfff";
		} else {
			if (errorCode == ErrorCode.EMPTY_PATH_SEGMENT_EXIST) {
				return "URL路径包含空路径段";
			} else {
				if (errorCode == ErrorCode.INVALID_ARGUMENT) {
					return "无效参数";
				} else {
					if (errorCode == ErrorCode.INVALID_CHAR) {
						return "URL路径包含除'/'、'a'至'z'、'A'至'Z'、'0'至'9'、'-'、'_'、空格、'.'、utf-8字节组等字节值范围外的字节值";
					} else {
						if (errorCode == ErrorCode.INVALID_UTF8_ENCODED_BYTES) {
							return "URL路径包含无效的utf-8字节组";
						} else {
							if (errorCode == ErrorCode.NOT_A_ABSOLUTE_PATH) {
								return "URL路径不是一个绝对路径";
							} else {
								if (errorCode == ErrorCode.OK) {
									return "ok";
								} else {
									if (errorCode == ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY) {
										return "URL路径包含的路径段由空白、'.'等字符组成";
									} else {
										if (errorCode == ErrorCode.REDUCE_FAILED) {
											return "缩减URL路径中的“.”、“..”路径段的操作出错";
										} else {
											return new String();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Describes the code left by the latest check or reduce on this instance.
	 */
	@Override 
	public String getErrorCodeString() {
		return getErrorCodeString(this.errorCode);
	}
}
