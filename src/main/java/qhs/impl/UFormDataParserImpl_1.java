/*
 * Splits a byte range of form data into name=value fields separated by '&', percent-decodes each
 * part and decodes the resulting bytes as UTF-8 into a caller-supplied char buffer, then hands
 * each name and value to a listener. parseFields checks its arguments and holds the data, listener
 * and buffer in fields only while it runs parseEntries. parseEntries finds the field boundaries
 * and calls decodeComponent once per part. A failure yields a negative result code plus a numeric
 * errorLocation, and messageForCode turns the code into text. The listener gets the same buffer
 * for every part, so the next decode overwrites its contents.
 */
package qhs.impl;

import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser_1;

public class UFormDataParserImpl_1 implements UFormDataParser_1
{
	/**
	 * Marks the check that failed: the 1000 range is argument checks and the exception handler,
	 * the 3000 range is decodeComponent and the 4000 range is parseEntries. It is 0 when nothing
	 * failed.
	 */
	public int getErrorLocation()
	{
		return errorLocation;
	}

	@Override
	public int getFieldCount()
	{
		// Counts the names the listener accepted in the latest parseFields call; a parse that
		// fails midway keeps the count it had reached.
		return fieldCount;
	}

	@Override
	public String messageForCode(int code)
	{
		// Code -10, which each parse sets first, falls to the final branch, so it reads as an
		// unknown error until parseEntries stores its own result.
		if (code == -20)
		{
			return "中断分析过程";
		}
		else if (code == -30)
		{
			return "无效表单数据";
		}
		else if (code == -40)
		{
			return "无效pct-encoded部件";
		}
		else if (code == -50)
		{
			return "name部件太长";
		}
		else if (code == -60)
		{
			return "不存在name部件";
		}
		else if (code == -70)
		{
			return "不存在value部件";
		}
		else if (code == 0)
		{
			return "ok";
		}
		else if (code == -80)
		{
			return "value部件太长";
		}
		else
		{
			return "未知错误";
		}
	}

	@Override
	public String getErrorMessage()
	{
		return messageForCode(resultCode);
	}

	/**
	 * Stores code as resultCode and always returns -1, so decodeComponent can exit in one
	 * statement. The two overflow codes are interchangeable here: decodeName selects -50 for a
	 * name part and -80 for a value part, whichever one was passed.
	 */
	private int fail(int code, boolean decodeName)
	{
		if (code == -50 || code == -80)
		{
			if (decodeName)
			{
				resultCode = -50;
			}
			else
			{
				resultCode = -80;
			}
		}
		else
		{
			resultCode = code;
		}
		return -1;
	}

	// 对URI部件进行解码, 错误返回-1, 成功返回解码后得到字符个数
	private int decodeComponent(int startIndex, int endIndex, boolean decodeName)
	{
		int start = startIndex;
		int tempCharIndex = 0;
		int lastChar = 0;

		while (start < endIndex)
		{
			int tempCharCount = -1;
			int tempChar = 0;
			byte readByte = formData[start++];
			if (readByte == '%')
			{
				// A '%' needs two more bytes inside the range; a truncated triplet such as a
				// trailing "%4" fails with -40.
				if (start >= endIndex)
				{
					errorLocation = 3001;
					return fail(-40, decodeName);
				}
				byte temp1 = formData[start++];
				byte temp2 = 0;
				if ('0' <= temp1 && temp1 <= '9')
				{
					temp1 = (byte) (temp1 - '0');
				}
				else if ('a' <= temp1 && temp1 <= 'f')
				{
					temp1 = (byte) (temp1 - 'a' + 10);
				}
				else if ('A' <= temp1 && temp1 <= 'F')
				{
					temp1 = (byte) (temp1 - 'A' + 10);
				}
				else
				{
					errorLocation = 3000;
					return fail(-40, decodeName);
				}

				if (start >= endIndex)
				{
					errorLocation = 3003;
					return fail(-40, decodeName);
				}
				temp2 = formData[start++];
				if ('0' <= temp2 && temp2 <= '9')
				{
					temp2 = (byte) (temp2 - '0');
				}
				else if ('a' <= temp2 && temp2 <= 'f')
				{
					temp2 = (byte) (temp2 - 'a' + 10);
				}
				else if ('A' <= temp2 && temp2 <= 'F')
				{
					temp2 = (byte) (temp2 - 'A' + 10);
				}
				else
				{
					errorLocation = 3002;
					return fail(-40, decodeName);
				}
				// Joins the two hex digits: for "%C3", temp1=12 and temp2=3 give 0xC3. lastChar=1
				// marks the byte as escaped, so %2B stays '+' instead of becoming a space.
				readByte = (byte) (((temp1 & 0x0F) << 4) | (temp2 & 0x0F));
				lastChar = 1;
			}
			else if ((33 <= readByte) && (readByte <= 126))
			{
				lastChar = 0;
			}
			else
			{
				// 其它字符暂不处理
				tempChar = 0xFFFD; // REPLACEMENT_CHARACTER=“\uFFFD” UTF-8中规定的替代符
				tempCharCount = 0; // 不需要再读取后续字节
			}

			// 判断是否是UTF-8的首字节报文
			if (tempCharCount < 0)
			{
				// Byte is signed, so escaped bytes 0x80..0xFF arrive negative and fail this test.
				// The masks below still read their high bits as the UTF-8 lead pattern.
				if (0 <= readByte && readByte <= 127)
				{
					// 首字节最高位为0, 不需要再读取后续字节
					tempCharCount = 0;
					if ((lastChar == 0) && (readByte == '+'))
					{
						tempChar = 32; // 空格
					}
					else
					{
						tempChar = readByte;
					}
				}
				else if (192 == (readByte & 224))
				{
					// 首字节前3位为110,需要再读取一个后续字节
					tempCharCount = 1;
					tempChar = (readByte & 31);
				}
				else if (224 == (readByte & 240))
				{
					// 前4位为1110,需要再读取2个后续字节
					tempCharCount = 2;
					tempChar = (readByte & 15);
				}
				else if (240 == (readByte & 248))
				{
					// 前5位为11110,需要再读取3个后续字节
					tempCharCount = 3;
					tempChar = (readByte & 7);
				}
				else if (248 == (readByte & 252))
				{
					// 前6位为111110,需要再读取4个后续字节
					tempCharCount = 4;
					tempChar = (readByte & 3);
				}
				else if (252 == (readByte & 254))
				{
					// 前7位为1111110,需要再读取5个后续字节
					tempCharCount = 5;
					tempChar = (readByte & 1);
				}
				else
				{
					// 首字节最高位为1时的位数不在[2, 6]
					tempChar = 0xFFFD; // REPLACEMENT_CHARACTER=“\uFFFD” UTF-8中规定的替代符
					tempCharCount = 0; // 不需要再读取后续字节
				}
			}

			// Worked example: %E4%B8%AD gives lead bits 4 with two bytes to follow; 4<<6|0x38 =
			// 312, then 312<<6|0x2D = 20013 (0x4E2D), which is stored as one char.
			if (tempCharCount > 0) // 处理后续字节
			{
				int tempCount = 0;
				while ((tempCount < tempCharCount) && (start < endIndex))
				{
					readByte = formData[start++];
					tempCount++;
					if (readByte == '%')
					{
						if (start >= endIndex)
						{
							errorLocation = 3005;
							return fail(-40, decodeName);
						}
						byte temp1 = formData[start++];
						byte temp2 = 0;
						if ('0' <= temp1 && temp1 <= '9')
						{
							temp1 = (byte) (temp1 - '0');
						}
						else if ('a' <= temp1 && temp1 <= 'f')
						{
							temp1 = (byte) (temp1 - 'a' + 10);
						}
						else if ('A' <= temp1 && temp1 <= 'F')
						{
							temp1 = (byte) (temp1 - 'A' + 10);
						}
						else
						{
							errorLocation = 3004;
							return fail(-40, decodeName);
						}

						if (start >= endIndex)
						{
							errorLocation = 3007;
							return fail(-40, decodeName);
						}
						temp2 = formData[start++];
						if ('0' <= temp2 && temp2 <= '9')
						{
							temp2 = (byte) (temp2 - '0');
						}
						else if ('a' <= temp2 && temp2 <= 'f')
						{
							temp2 = (byte) (temp2 - 'a' + 10);
						}
						else if ('A' <= temp2 && temp2 <= 'F')
						{
							temp2 = (byte) (temp2 - 'A' + 10);
						}
						else
						{
							errorLocation = 3006;
							return fail(-40, decodeName);
						}

						byte temp = (byte) (((temp1 & 0x0F) << 4) | (temp2 & 0x0F));
						// A decoded byte that is not 10xxxxxx ends the sequence as U+FFFD.
						// Stepping back over its three-byte triplet lets the outer loop decode it
						// again as a new lead byte.
						if ((temp & 0xC0) != 0x80)
						{
							// 出现非法UTF-8编码, 回退已读的3个字节
							start -= 3;
							tempChar = 0xFFFD; // REPLACEMENT_CHARACTER=“\uFFFD” UTF-8中规定的替代符
							break;
						}
						tempChar = tempChar << 6 | temp & 63;
					}
					else
					{
						// 未成功读取tempCharCount个字节即遇到非%报文
						// 暂不跳过已读字节
						start--;
						tempChar = 0xFFFD; // REPLACEMENT_CHARACTER=“\uFFFD” UTF-8中规定的替代符
						break;
					}
				}

				if (tempCount < tempCharCount)
				{
					// 出现非法UTF-8编码, 末尾读取out of bound, 未能完整读取
					tempChar = 0xFFFD;
				}
				else if (tempChar > 0x10FFFF)
				{
					// UTF-8定义的码点只到0x10FFFF
					tempChar = 0xFFFD;
				}
			}

			// Output always starts at index 0 of the shared buffer. Running out of room fails with
			// the name or value overflow code; nothing is truncated.
			int capacity = tempCharBuffer.length;
			if (tempChar <= 0xFFFF)
			{
				// 码点在BMP内
				if (tempCharIndex < capacity)
				{
					tempCharBuffer[tempCharIndex++] = (char) tempChar;
				}
				else
				{
					// 缓冲区未保留够空间
					errorLocation = 3008;
					return fail(-80, decodeName);
				}
			}
			else
			{
				// 码点超出BMP
				tempChar -= 0x10000;
				// 写入代理对
				// 0xD800∼0xDBFF代表前导代理，位于范围 0xD800 ∼ 0xDBFF内
				// 0xDC00∼0xDFFF代表后尾代理，位于范围 0xDC00 ∼ 0xDFFF内
				if (tempCharIndex < capacity)
				{
					// Worked example for U+1F600: 0xF600>>10 = 0x3D gives 0xD83D, and 0xF600&1023
					// = 0x200 gives 0xDE00.
					tempCharBuffer[tempCharIndex++] = (char) (0xD800 | tempChar >> 10);
				}
				else
				{
					// 缓冲区未保留够空间
					errorLocation = 3009;
					return fail(-80, decodeName);
				}

				if (tempCharIndex < capacity)
				{
					tempCharBuffer[tempCharIndex++] = (char) (0xDC00 | tempChar & 1023);
				}
				else
				{
					// 缓冲区未保留够空间
					errorLocation = 3010;
					return fail(-80, decodeName);
				}
			}
		}
		return tempCharIndex;
	}

	// 成功返回0, 负数表示错误码
	private int parseEntries(int startIndex, int endIndex)
	{
		// A name runs to the first '=' or '&'. A value runs from after '=' to the next '&', so any
		// further '=' stays inside the value. For "a=1&b" the listener gets name a and value 1,
		// then name b with no parsedValue call, and fieldCount ends at 2.
		int start = startIndex;
		int tempCharCount;
		while (start < endIndex)
		{
			boolean isNameEncoded = true;
			int nameStart = start;
			int nameEnd = nameStart;
			while (nameEnd < endIndex)
			{
				byte readByte = formData[nameEnd++];
				if (readByte == '=')
				{
					nameEnd--;
					break;
				}
				else if (readByte == '&')
				{
					nameEnd--;
					// A name stopped by '&' has no value part, so parsedValue is skipped for it.
					isNameEncoded = false;
					break;
				}
			}
			// An empty name, as in "=x" or "a&&b", stops the parse with -60.
			if (nameStart >= nameEnd)
			{
				errorLocation = 4002;
				resultCode = -60;
				return resultCode;
			}

			tempCharCount = decodeComponent(nameStart, nameEnd, true);
			if (tempCharCount < 0)
			{
				return resultCode;
			}

			// The listener must use the chars before it returns, because the next decode reuses
			// the same buffer. Returning false aborts with -20.
			boolean ok = listener.parsedName(tempCharBuffer, tempCharCount);
			if (ok == false)
			{
				errorLocation = 4003;
				resultCode = -20;
				return resultCode;
			}
			fieldCount++;

			// isNameEncoded also stays true when the name ran to endIndex with no separator; the
			// second test excludes that case.
			if (isNameEncoded == true && nameEnd < endIndex)
			{
				// 说明遇到=字符终止
				int valueStart = ++nameEnd;
				int valueEnd = valueStart;
				while (valueEnd < endIndex)
				{
					byte readByte = formData[valueEnd++];
					if (readByte == '&')
					{
						valueEnd--;
						break;
					}
				}
				nameEnd = valueEnd;

				// "a=" and "a=&b" give an empty value, which is passed to the listener with count
				// 0 and never decoded.
				if (valueStart >= valueEnd)
				{
					// 不存在value部件允许
					tempCharCount = 0;
				}
				else
				{
					tempCharCount = decodeComponent(valueStart, valueEnd, false);
					if (tempCharCount < 0)
					{
						return resultCode;
					}
				}

				ok = listener.parsedValue(tempCharBuffer, tempCharCount);
				if (ok == false)
				{
					errorLocation = 4004;
					resultCode = -20;
					return resultCode;
				}

			} // End of if (isNameEncoded == true && nameEnd < endIndex)

			// 至此nameEnd是&或endIndex
			start = nameEnd + 1;

			// 以&结尾时不存在下一个name部件
			if (start == endIndex)
			{
				// start equal to endIndex means the range ended with '&', as in "a=1&", which
				// fails with -60. After the last field start is endIndex+1, and the loop exits.
				errorLocation = 4005;
				resultCode = -60;
				return resultCode;
			}

		} // End of while (start < endIndex)

		return 0;
	} // End of private int parseEntries(int startIndex, int endIndex)

	private byte[] formData = null;
	private char[] tempCharBuffer = null;
	private UFormDataListener listener = null;
	private int resultCode;
	private int errorLocation;
	private int fieldCount;

	@Override
	public int parseFields(byte[] formData, int startIndex, int endIndex, UFormDataListener listener, char[] tempCharBuffer) throws Exception
	{
		// Per-call state is reset first, so -10 remains the result code if a check below throws.
		// Every bad argument throws NullPointerException, with errorLocation naming the check.
		errorLocation = 0;
		resultCode = -10;
		fieldCount = 0;

		if (formData == null)
		{
			errorLocation = 1000;
			throw new NullPointerException("formData == null");
		}

		if (startIndex < 0)
		{
			errorLocation = 1010;
			throw new NullPointerException("startIndex < 0");
		}

		if (formData.length <= startIndex)
		{
			errorLocation = 1020;
			throw new NullPointerException("formData.length <= startIndex");
		}

		if (endIndex <= startIndex)
		{
			errorLocation = 1030;
			throw new NullPointerException("endIndex <= startIndex");
		}

		if (formData.length < endIndex)
		{
			errorLocation = 1040;
			throw new NullPointerException("formData.length < endIndex");
		}

		if (listener == null)
		{
			errorLocation = 1050;
			throw new NullPointerException("listener == null");
		}

		if (tempCharBuffer == null)
		{
			errorLocation = 1080;
			throw new NullPointerException("tempCharBuffer == null");
		}

		if (tempCharBuffer.length == 0)
		{
			errorLocation = 1090;
			throw new NullPointerException("tempCharBuffer.length == 0");
		}

		// Any exception, such as one thrown by the listener, is rethrown with errorLocation 1100.
		// The finally block drops the references to the caller's arrays and listener on every
		// exit.
		try
		{
			this.formData = formData; // 赋值
			this.listener = listener; // 赋值
			this.tempCharBuffer = tempCharBuffer; // 赋值
			resultCode = parseEntries(startIndex, endIndex);
			return resultCode;
		}
		catch (Exception e)
		{
			errorLocation = 1100;
			throw e;
		}
		finally
		{
			this.formData = null;
			this.listener = null;
			this.tempCharBuffer = null;
		}
	} // End of public int parseFields(byte[] formData, int startIndex, int endIndex, UFormDataListener listener, char[] tempCharBuffer) throws Exception
}
