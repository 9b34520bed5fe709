/*
 * Parses URL-encoded form bytes (name=value pairs joined by '&') in a given range,
 * percent-decoding each name and value, decoding UTF-8 into UTF-16 chars, and passing each result
 * to the listener's parsedName and parsedValue callbacks. parse checks its arguments, stores the
 * byte array, listener and char buffer in instance fields for the call, runs parseFields, and
 * clears those fields in a finally block. parseFields splits fields on '=' and '&' and calls
 * decodeSegment for each part. Failures are recorded in parsingResult and errorLocation;
 * decodeSegment signals one by returning -1 through setError.
 */
package qhs.impl;

import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;

/**
 * UFormDataParser接口的实现类
 */
public class UFormDataParserImpl implements UFormDataParser {
	/**
	 * formData, tempCharBuffer and listener hold the caller's objects only while parse runs.
	 */
	private byte[] formData = null;
	/**
	 * Each decoded name or value is written from index 0, so this buffer's length limits one
	 * component in UTF-16 chars, not the whole form.
	 */
	private char[] tempCharBuffer = null;
	private UFormDataListener listener = null;
	private int parsingResult;
	/**
	 * Codes in the 1000s mark argument checks, 3000s decoding failures, 4000s field-structure
	 * failures, and 1100 an exception thrown during parsing; 0 means none was recorded.
	 */
	private int errorLocation;

	/**
	 * 获取错误位置，用于排查源码问题
	 */
	public int getErrorLocation() {
		return errorLocation;
	}

	@Override
	public int getParsingResult() {
		return parsingResult;
	}

	@Override
	public String getParsingResultString(int parsingResult) {
		if (parsingResult == ParsingResults.BREAKED_PARSING) {
			return "中断分析过程";
		} else if (parsingResult == ParsingResults.INVALID_FORM_DATA) {
			return "无效表单数据";
		} else if (parsingResult == ParsingResults.INVALID_PCTENCODED_COMPONENT) {
			return "无效pct-encoded部件";
		} else if (parsingResult == ParsingResults.NAME_COMPONENT_TOO_LONG) {
			return "name部件太长";
		} else if (parsingResult == ParsingResults.NO_NAME_COMPONENT) {
			return "不存在name部件";
		} else if (parsingResult == ParsingResults.NO_VALUE_COMPONENT) {
			return "不存在value部件";
		} else if (parsingResult == ParsingResults.OK) {
			return "ok";
		} else if (parsingResult == ParsingResults.VALUE_COMPONENT_TOO_LONG) {
			return "value部件太长";
		}
		// Any code not matched above, UNKNOWN_ERROR included, gets the unknown-error text.
		return "未知错误";
	}

	@Override
	public String getParsingResultString() {
		return getParsingResultString(parsingResult);
	}

	/**
	 * 将错误识别码写入parsingResult<br>
	 * <b>注意</b>“太长”类错误码（-50、-80）按isNameField分别转化为name部件太长（-50）或value部件太长（-80）
	 * @param parsingResult 错误识别码
	 * @param isNameField -- 该字段指示当前处于分析"表单字段name部分"的过程
	 */
	private int setError(int parsingResult, boolean isNameField) {
		// decodeSegment's buffer-overflow checks always pass VALUE_COMPONENT_TOO_LONG; this branch
		// turns it into the name code while a name is being decoded.
		if (parsingResult == ParsingResults.NAME_COMPONENT_TOO_LONG || parsingResult == ParsingResults.VALUE_COMPONENT_TOO_LONG) {
			if (isNameField) {
				this.parsingResult = ParsingResults.NAME_COMPONENT_TOO_LONG;
			} else {
				this.parsingResult = ParsingResults.VALUE_COMPONENT_TOO_LONG;
			}
		} else {
			this.parsingResult = parsingResult;
		}
		// Always -1, so decodeSegment can return this call directly as its failure sign while the
		// real code sits in parsingResult.
		return -1;
	}

	/**
	 * 解码name和value部件
	 * @param i 开始位置
	 * @param endIndex 结束位置
	 * @param isNameField -- 该字段指示当前处于分析"表单字段name部分"的过程
	 * @return 返回tempCharBuffer累积字符的数目<br>
	 * 如果该方法返回-1，那么必须读取parsingResult值分析错误原因
	 */
	private int decodeSegment(int i, int endIndex, boolean isNameField) {
		int formData_length = endIndex;

		int c_i = 0; // 累积写入的字符数目

		// Each pass consumes one UTF-8 sequence, raw or in %XX form, and writes one or two chars,
		// so a non-empty range never yields zero chars.
		while (i < formData_length) {
			boolean isPct = false;
			// Bytes are signed, so a raw byte of 0x80 or above arrives negative and fails the
			// 33..126 test, becoming U+FFFD like raw spaces and control bytes.
			int c = formData[i++];

			// 从pct-encoded三字节中解码单字节
			if (c == '%') {
				if (i >= formData_length) {
					errorLocation = 3001;
					return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
				}
				int d = formData[i++];
				if ('0' <= d && d <= '9') {
					c = (byte) (d - '0');
				} else if ('a' <= d && d <= 'f') {
					c = (byte) (d - 'a' + 10);
				} else if ('A' <= d && d <= 'F') {
					c = (byte) (d - 'A' + 10);
				} else {
					errorLocation = 3000;
					return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
				}
				if (i >= formData_length) {
					errorLocation = 3003;
					return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
				}
				d = formData[i++];
				if ('0' <= d && d <= '9') {
					d = (byte) (d - '0');
				} else if ('a' <= d && d <= 'f') {
					d = (byte) (d - 'a' + 10);
				} else if ('A' <= d && d <= 'F') {
					d = (byte) (d - 'A' + 10);
				} else {
					errorLocation = 3002;
					return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
				}

				// c是高位半字节（high）；d是低位半字节（low）
				c &= 0xf;
				c <<= 4;
				d &= 0xf;
				c |= d;

				isPct = true;
			} else if (!(33 <= c && c <= 126)) { // 当前字节不属于原始字节范围--范围33至126包括表单中的= &等字符
				c = 0xfffd;
			}

			// 从UTF-8单字节编码（byte0）中解出Uincode码位
			int bytes_n = 0; // UTF-8字符首字节后面跟随的字节数
			if (c == 0xfffd) { // 已被替换的字节不再按UTF-8首字节解析
				bytes_n = 0;
			} else if ((0x00 <= c) && (c <= 0x7f)) {
				bytes_n = 0;
				// Only a literal '+' becomes a space; "%2B" stays '+' because isPct is set.
				if ((!isPct) && c == '+') {
					c = ' ';
				}
			} else if ((c & 0xe0) == 0xc0) {
				// The masks keep the payload bits: 0xC3 & 0x1f = 0x03, with one continuation byte
				// to follow. Bytes 0x80..0xBF, 0xFE and 0xFF reach the final else.
				c = (c & 0x1f);
				bytes_n = 1;
			} else if ((c & 0xf0) == 0xe0) {
				c = (c & 0x0f);
				bytes_n = 2;
			} else if ((c & 0xf8) == 0xf0) {
				c = (c & 0x07);
				bytes_n = 3;
			} else if ((c & 0xfc) == 0xf8) {
				c = (c & 0x03);
				bytes_n = 4;
			} else if ((c & 0xfe) == 0xfc) {
				c = (c & 0x01);
				bytes_n = 5;
			} else {
				c = 0xfffd;
			}

			// 从UTF-8多字节继续编码（byte1-byteN）中解出Uincode码位
			int W = 0;
			// Continuation bytes are accepted only in %XX form; if the range ends first, the W <
			// bytes_n check below yields U+FFFD.
			for (; (W < bytes_n) && (i < formData_length); ++W) {
				c <<= 6;

				// 解码pct-encoded三字节格式的继续字节
				if (formData[i++] == '%') {
					if (i >= formData_length) {
						errorLocation = 3005;
						return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
					}
					int d = formData[i++];
					if ('0' <= d && d <= '9') {
						d = (byte) (d - '0');
					} else if ('a' <= d && d <= 'f') {
						d = (byte) (d - 'a' + 10);
					} else if ('A' <= d && d <= 'F') {
						d = (byte) (d - 'A' + 10);
					} else {
						errorLocation = 3004;
						return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
					}
					if (i >= formData_length) {
						errorLocation = 3007;
						return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
					}
					int e = formData[i++];
					if ('0' <= e && e <= '9') {
						e = (byte) (e - '0');
					} else if ('a' <= e && e <= 'f') {
						e = (byte) (e - 'a' + 10);
					} else if ('A' <= e && e <= 'F') {
						e = (byte) (e - 'A' + 10);
					} else {
						errorLocation = 3006;
						return setError(ParsingResults.INVALID_PCTENCODED_COMPONENT, isNameField);
					}
					// For %A9, d & 0xc0 is 0x80 and d & 0x3f adds 0x29, so the earlier 0x03
					// shifted left by 6 becomes U+00E9.
					d = (byte) ((d & 0xf) << 4 | e & 0xf);
					if ((d & 0xc0) != 0x80) { // 不是继续字节
						// The next outer pass rereads this %XX as a new lead byte instead of
						// losing it.
						i -= 3; // 退回到该pct-encoded三字节的开头
						c = 0xfffd;
						break;
					}
					c |= d & 0x3f;

				} else {
					// The raw byte is not consumed; the outer loop rereads it as the start of the
					// next character.
					--i; // 读指针左移一个字节
					c = 0xfffd;
					break;
				}
			}

			if (W < bytes_n) { // 继续字节不足
				c = 0xfffd;
			}

			// Five- and six-byte forms can decode past 0x10FFFF; those become U+FFFD instead of a
			// surrogate pair.
			if (c > 0x10ffff) { // Uincode的码位上限是0x10ffff
				c = 0xfffd;
			}

			// 最后，将c以UTF-16拆分成1~2个字符，写入缓冲区
			if (c <= 0xffff) {
				if (c_i >= tempCharBuffer.length) { // 不得超过全局目标缓冲区的大小
					errorLocation = 3008;
					return setError(ParsingResults.VALUE_COMPONENT_TOO_LONG, isNameField);
				}
				tempCharBuffer[c_i++] = (char) c;
			} else { // Java的char使用UTF-16编码
				int c2 = c;
				// Example: U+1F600 gives c2 = 0xF600, high surrogate 0xD800|0x3D = 0xD83D, low
				// 0xDC00|0x200 = 0xDE00.
				c2 -= 0x10000;

				if (c_i >= tempCharBuffer.length) { // 不得超过全局目标缓冲区的大小
					errorLocation = 3009;
					return setError(ParsingResults.VALUE_COMPONENT_TOO_LONG, isNameField);
				}
				tempCharBuffer[c_i++] = (char) (0xd800 | (c2 >> 10));
				// With only one slot left, the high surrogate is written and the call still fails.
				if (c_i >= tempCharBuffer.length) {
					errorLocation = 3010;
					return setError(ParsingResults.VALUE_COMPONENT_TOO_LONG, isNameField);
				}
				tempCharBuffer[c_i++] = (char) (0xdc00 | (c2 & 0x3ff));
			}
		}

		// The chars sit in tempCharBuffer[0..c_i); callers pass this count to the listener.
		return c_i;
	}

	/**
	 * 分析name和value部件--处理单独的name字段或name=value格式，同时还判断结束的等号、不结束的等号、name字段太长等
	 * @param i 开始位置
	 * @param endIndex 结束位置
	 * @return 返回0表示成功，返回负数表示失败
	 */
	private int parseFields(int i, int endIndex) {
		// Each pass handles one field: a name ended by '=', '&' or endIndex, then, after '=', a
		// value ended by '&' or endIndex.
		while (i < endIndex) {
			// 定位等号或& 本区块用于分析及判断结束的等号、不结束的等号、name字段太长等
			int k = i;
			int nameIsOnly = 0; // 是否只有name而没有value？
			// If neither '=' nor '&' appears, k stops at endIndex with nameIsOnly 0, and the k <
			// endIndex test below skips the value.
			while (k < endIndex) {
				byte b = formData[k++];
				if (b == '=') {
					--k; // k==位置的是'='等号
					break;
				} else if (b == '&') {
					--k; // k==位置的是'&'
					nameIsOnly = 1;
					break;
				}
			}
			// Catches "=x", a leading '&' and "a&&b".
			if (i >= k) { // 当k==i意味着当前字段的name部件为空
				errorLocation = 4002;
				this.parsingResult = ParsingResults.NO_NAME_COMPONENT;
				return this.parsingResult;
			}

			// 解码name
			int temp_num;
			if ((temp_num = decodeSegment(i, k, true)) < 0) {
				return parsingResult; // parsingResult值已由decodeSegment()设置
			}

			// 读取name调用回调函数
			if (!listener.parsedName(tempCharBuffer, temp_num)) {
				errorLocation = 4003;
				this.parsingResult = ParsingResults.BREAKED_PARSING;
				return ParsingResults.BREAKED_PARSING;
			}

			// 解码value，如果有value就调用回调函数
			if (nameIsOnly == 0 && k < endIndex) {
				i = k + 1; // k指向的是'='，跳过这个'='以从value位置开始

				// 查找&
				k = i; // k从value字段开始
				// Only '&' ends a value, so "a=b=c" yields the value "b=c".
				while (k < endIndex) {
					byte b = formData[k++];
					if (b == '&') {
						--k; // k==指向'&'
						break;
					}
				}

				// 处理value
				if (i >= k) {
					// "a=" and "a=&b" still report an empty value to parsedValue with length 0.
					temp_num = 0;
				} else if ((temp_num = decodeSegment(i, k, false)) < 0) {
					return parsingResult;
				}

				// 调用回调函数
				if (!listener.parsedValue(tempCharBuffer, temp_num)) {
					errorLocation = 4004;
					this.parsingResult = ParsingResults.BREAKED_PARSING;
					return ParsingResults.BREAKED_PARSING;
				}
			}

			// If k is endIndex, i becomes endIndex + 1 and the outer loop ends.
			i = k + 1; // 从'&'中跳过
			// "a&" and "a=b&" fail here; "a=" does not, since i passes endIndex.
			if (i == endIndex) { // 表单数据以'&'结尾，缺少后续的name部件
				errorLocation = 4005;
				this.parsingResult = ParsingResults.NO_NAME_COMPONENT;
				return this.parsingResult;
			}
		}
		return 0;
	}

	@Override
	public int parse(byte[] formData, int startIndex, int endIndex, UFormDataListener listener, char[] tempCharBuffer)
			throws Exception {
		// Reset first so a failed check does not leave an earlier call's result.
		errorLocation = 0;
		parsingResult = ParsingResults.UNKNOWN_ERROR;
		if (formData == null) {
			errorLocation = 1000;
			throw new NullPointerException("formData == null");
		}
		// Together the checks require 0 <= startIndex < endIndex <= formData.length, so the range
		// holds at least one byte; each throws NullPointerException.
		if (startIndex < 0) {
			errorLocation = 1010;
			throw new NullPointerException("startIndex < 0");
		}
		if (formData.length <= startIndex) {
			errorLocation = 1020;
			throw new NullPointerException("formData.length <= startIndex");
		}
		if (endIndex <= startIndex) {
			errorLocation = 1030;
			throw new NullPointerException("endIndex <= startIndex");
		}
		if (formData.length < endIndex) {
			errorLocation = 1040;
			throw new NullPointerException("formData.length < endIndex");
		}
		if (listener == null) {
			errorLocation = 1050;
			throw new NullPointerException("listener == null");
		}

		// An empty buffer is refused because every non-empty component needs at least one char.
		if (tempCharBuffer == null) {
			errorLocation = 1080;
			throw new NullPointerException("tempCharBuffer == null");
		} else if (tempCharBuffer.length == 0) {
			errorLocation = 1090;
			throw new NullPointerException("tempCharBuffer.length == 0");
		}

		try {
			this.formData = formData;
			this.listener = listener;
			this.tempCharBuffer = tempCharBuffer;
			return parsingResult = parseFields(startIndex, endIndex);
		} catch (Exception e) {
			// A listener exception lands here; parsingResult still reads UNKNOWN_ERROR because no
			// return path set it.
			errorLocation = 1100;
			throw e; // 原样重新抛出
		} finally {
			// Runs on every exit, normal or thrown, so the instance keeps no reference to the
			// caller's data between calls.
			this.formData = null;
			this.listener = null;
			this.tempCharBuffer = null;
		}
	}

}
