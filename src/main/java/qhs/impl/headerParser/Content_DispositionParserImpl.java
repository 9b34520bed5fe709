/*
 * Parses a Content-Disposition header value held in the inherited buffer, recording where the
 * disposition type and the values of the name and filename parameters start and end instead of
 * copying them. parseL reads the type as a token and then loops over ';'-separated parameters.
 * Each parameter is a token name, optionally followed by '=' and a token or quoted-string value,
 * with whitespace skipped by ignoreWS. parseL returns 0 when the value ends at an acceptable
 * point, and otherwise a negative code with codeLocation set. The getters read the recorded
 * indices afterwards, and clearValueL empties them.
 */
package qhs.impl.headerParser;

import qhs.interfaces.headerParser.Content_DispositionParser;
import qhs.utils.Tool;

public class Content_DispositionParserImpl extends HeaderParserImpl implements Content_DispositionParser
{
	// Content-Disposition = "Content-Disposition" ":"
	// disposition-type *( ";" disposition-parm )

	// disposition-type = "inline" | "attachment" | extension-token
	// ; values are not case-sensitive

	// disposition-parm = filename-parm | disposition-ext-token

	// filename-parm = "filename" "=" value

	// disposition-ext-token = token "=" value

	// extension-token = ietf-token | x-token

	// ietf-token = token

	// x-token = "X-" token

	// token = 1*<any CHAR except CTLs or tspecials>

	// tspecials = "(" | ")" | "<" | ">" | "@"
	// | "," | ";" | ":" | "\" | <">
	// | "/" | "[" | "]" | "?" | "="
	// | "{" | "}" | SP | HT

	// value = token | quoted-string

	private static final int UNKNOWN_PARAMETER = -1;
	/**
	 * Only the two known names store their value indices; any other parameter is parsed and its
	 * value discarded.
	 */
	private static final int NAME_PARAMETER = 0;
	private static final int FILENAME_PARAMETER = 1;

	private static void ReadMe()
	{
	}

	/**
	 * These are offsets into the inherited buffer with an exclusive end. start == end means the
	 * part is absent, and every getter then reports it as empty.
	 */
	private int startIndexOfDispositionType = 0;
	private int endIndexOfDispositionType = 0;
	private int startIndexOfNameParameterValue = 0;
	private int endIndexOfNameParameterValue = 0;
	private int startIndexOfFilenameParameterValue = 0;
	private int endIndexOfFilenameParameterValue = 0;

	@Override
	protected void clearValueL()
	{
		endIndexOfDispositionType = 0;
		startIndexOfDispositionType = 0;
		endIndexOfNameParameterValue = 0;
		startIndexOfNameParameterValue = 0;
		endIndexOfFilenameParameterValue = 0;
		startIndexOfFilenameParameterValue = 0;
	}

	@Override
	protected int parseL()
	{
		// 类型
		byte readByte = buffer[tempByteIndex];
		// Here any negative ignoreWS result counts as an invalid value, while later calls test
		// only for the value-end result.
		if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
		{
			int result = ignoreWS(readByte);
			if (result < 0)
			{
				codeLocation = 7005;
				return ParsingResult_INVALID_HEADER_VALUE;
			}
			readByte = (byte) result;
		}

		// The code treats tempByteIndex after parseToken as the exclusive end of the token, and
		// lastReadByte as the byte that stopped it.
		startIndexOfDispositionType = tempByteIndex;
		int result = parseToken(readByte);
		endIndexOfDispositionType = tempByteIndex;

		// A value that is only a type, such as "form-data", ends here with 0; any other token
		// failure returns -2000.
		if (result != 0)
		{
			if (result == ParsingResult_REACH_VALUE_END)
			{
				clearCodeLocation();
				return 0;
			}
			else
			{
				codeLocation = 7010;
				return -2000;
			}
		}

		readByte = lastReadByte;
		// After the type, only optional whitespace and then ';' may follow; anything else gives
		// -2000.
		if (readByte != 59) // ;
		{
			if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
			{
				result = ignoreWS(readByte);
				if (result == ParsingResult_REACH_VALUE_END)
				{
					clearCodeLocation();
					return 0;
				}
				readByte = (byte) result;
			}

			if (readByte != 59) // ;
			{
				codeLocation = 7020;
				return -2000;
			}
		}

		// 循环解析<属性名称=值>
		while (true)
		{
			// Steps past the ';'. A value that ends right after a ';', as in "form-data;", fails
			// with -2003, and so does one followed only by whitespace.
			tempByteIndex++;
			if (tempByteIndex >= valueEnd)
			{
				codeLocation = 7025;
				return -2003;
			}

			readByte = buffer[tempByteIndex];
			if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
			{
				result = ignoreWS(readByte);
				if (result == ParsingResult_REACH_VALUE_END)
				{
					codeLocation = 7030;
					return -2003;
				}
				readByte = (byte) result;
			}

			// 当前字节已是属性名称的首字节
			int type = UNKNOWN_PARAMETER;

			// 保存属性名称第1个标识符记号值
			int start = tempByteIndex;

			// 属性名称
			result = parseToken(readByte);

			// 保存属性名称最后1个标识符记号值
			int end = tempByteIndex;

			// Name matching is exact and case-sensitive, so "Name" counts as an unknown parameter.
			// A repeated name or filename clears the earlier indices before its new value is read,
			// so the last occurrence wins.
			if (result == -1070)
			{
				// token is zero length
				codeLocation = 7040;
				return -2003;
			}
			else if (end - start == 4)
			{
				// name
				if ((buffer[start] == 'n') && (buffer[start + 1] == 'a') && (buffer[start + 2] == 'm') && (buffer[start + 3] == 'e'))
				{
					type = NAME_PARAMETER;
					endIndexOfNameParameterValue = 0;
					startIndexOfNameParameterValue = 0;
				}
			}
			else if (end - start == 8)
			{
				// filename
				if ((buffer[start] == 'f') && (buffer[start + 1] == 'i') && (buffer[start + 2] == 'l') && (buffer[start + 3] == 'e') && (buffer[start + 4] == 'n') && (buffer[start + 5] == 'a') && (buffer[start + 6] == 'm') && (buffer[start + 7] == 'e'))
				{
					type = FILENAME_PARAMETER;
					endIndexOfFilenameParameterValue = 0;
					startIndexOfFilenameParameterValue = 0;
				}
			}

			// A parameter name with nothing after it ends the parse successfully and leaves that
			// parameter's indices empty.
			if (result == ParsingResult_REACH_VALUE_END)
			{
				clearCodeLocation();
				return 0;
			}

			readByte = lastReadByte;
			if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
			{
				result = ignoreWS(readByte);
				if (result == ParsingResult_REACH_VALUE_END)
				{
					clearCodeLocation();

					if (type == NAME_PARAMETER)
					{
						endIndexOfNameParameterValue = 0;
						startIndexOfNameParameterValue = 0;
					}
					else if (type == FILENAME_PARAMETER)
					{
						endIndexOfFilenameParameterValue = 0;
						startIndexOfFilenameParameterValue = 0;
					}

					return 0;
				}
				readByte = (byte) result;
			}

			// A name followed by ';' instead of '=' is skipped, and the loop moves on to the next
			// parameter; any other byte gives -2001.
			if (readByte == '=')
			{
				tempByteIndex++;
				// An '=' at the very end of the value, or followed only by whitespace, fails with
				// -2004.
				if (tempByteIndex >= valueEnd)
				{
					codeLocation = 7055;
					return -2004;
				}
				readByte = buffer[tempByteIndex];
			}
			else if (readByte == ';')
			{
				continue;
			}
			else
			{
				codeLocation = 7050;
				return -2001;
			}

			if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
			{
				result = ignoreWS(readByte);
				if (result == ParsingResult_REACH_VALUE_END)
				{
					codeLocation = 7060;
					return -2004;
				}
				readByte = (byte) result;
			}

			// For a quoted value, start skips the opening quote and end is set one below
			// tempByteIndex, so the stored range leaves out the quotes.
			if (readByte == '\"')
			{
				start = tempByteIndex + 1;
				result = parseQuotedString(readByte);
				if (result == 0)
				{
					end = tempByteIndex - 1;
				}
				else if (result == ParsingResult_REACH_VALUE_END)
				{
					// 引号部分解析完毕, 跳过结尾引号
					end = tempByteIndex - 1;

					if (type == NAME_PARAMETER)
					{
						startIndexOfNameParameterValue = start;
						endIndexOfNameParameterValue = end;
					}
					else if (type == FILENAME_PARAMETER)
					{
						startIndexOfFilenameParameterValue = start;
						endIndexOfFilenameParameterValue = end;
					}

					clearCodeLocation();
					return 0;
				}
				else
				{
					codeLocation = 7070;
					return -2002;
				}
			}
			else
			{
				start = tempByteIndex;
				result = parseToken(readByte);
				// Both value forms store their indices before returning at the value end, so the
				// last parameter is kept even without a trailing ';'.
				if (result == 0)
				{
					end = tempByteIndex;
				}
				else if (result == ParsingResult_REACH_VALUE_END)
				{
					end = tempByteIndex;
					if (type == NAME_PARAMETER)
					{
						startIndexOfNameParameterValue = start;
						endIndexOfNameParameterValue = end;
					}
					else if (type == FILENAME_PARAMETER)
					{
						startIndexOfFilenameParameterValue = start;
						endIndexOfFilenameParameterValue = end;
					}

					clearCodeLocation();
					return 0;
				}
				else
				{
					codeLocation = 7080;
					return -2002;
				}
			}

			// Indices are stored only once a value has parsed fully, so a failed value leaves the
			// indices cleared at the name match.
			if (type == NAME_PARAMETER)
			{
				startIndexOfNameParameterValue = start;
				endIndexOfNameParameterValue = end;
			}
			else if (type == FILENAME_PARAMETER)
			{
				startIndexOfFilenameParameterValue = start;
				endIndexOfFilenameParameterValue = end;
			}

			readByte = lastReadByte;
			if ((readByte == SP) || (readByte == CR) || (readByte == LF) || (readByte == HT))
			{
				result = ignoreWS(readByte);
				if (result == ParsingResult_REACH_VALUE_END)
				{
					clearCodeLocation();
					return 0;
				}
				readByte = (byte) result;
			}

			// 跳过了属性值部分
			// 当前readByte的值应为";"
			if (readByte != ';')
			{
				// 不是分号就什么也干不了了
				codeLocation = 7090;
				return -2002;
			}
		} // End of while(true)
	} // End of protected int parseL()

	@Override
	public int getDispositionTypeLength()
	{
		// Subtracts the stored offsets directly, giving 0 after clearValueL or when the part is
		// absent.
		return endIndexOfDispositionType - startIndexOfDispositionType;
	}

	@Override
	public byte[] getDispositionType()
	{
		// Copies the bytes into a new array independent of the shared buffer; an absent type gives
		// an empty array.
		if (endIndexOfDispositionType > startIndexOfDispositionType)
		{
			int len = endIndexOfDispositionType - startIndexOfDispositionType;
			byte[] result = new byte[len];
			for (int i = 0; i < len; i++)
			{
				result[i] = buffer[startIndexOfDispositionType + i];
			}
			return result;
		}

		return new byte[0];
	}

	@Override
	public int getDispositionType(byte[] buffer)
	{
		// Copies into the caller's array instead of allocating. An array that is too short throws
		// NullPointerException, and an absent type copies nothing and returns 0.
		if (buffer == null)
		{
			throw new NullPointerException("buffer == null");
		}

		if (this.endIndexOfDispositionType - this.startIndexOfDispositionType > buffer.length)
		{
			// 上面if判断前提是this.endIndexOfDispositionType > this.startIndexOfDispositionType
			throw new NullPointerException("buffer too short");
		}

		if (endIndexOfDispositionType > startIndexOfDispositionType)
		{
			return Tool.copyBytes(this.buffer, this.startIndexOfDispositionType, this.endIndexOfDispositionType, buffer);
		}

		return 0;
	}

	@Override
	public int getNameParameterValueLength()
	{
		return endIndexOfNameParameterValue - startIndexOfNameParameterValue;
	}

	@Override
	public byte[] getNameParameterValue()
	{
		if (endIndexOfNameParameterValue > startIndexOfNameParameterValue)
		{
			int len = endIndexOfNameParameterValue - startIndexOfNameParameterValue;
			byte[] result = new byte[len];
			byte[] buffer = this.buffer;
			for (int i = 0; i < len; i++)
			{
				result[i] = buffer[startIndexOfNameParameterValue + i];
			}
			return result;
		}

		return new byte[0];
	}

	@Override
	public boolean compareNameParameterValue(byte[] value)
	{
		if (value == null)
		{
			throw new NullPointerException("value == null");
		}

		// An empty stored name never matches, even an empty array. Otherwise the lengths must
		// agree and the bytes must match exactly, so "file1" matches only a stored five-byte name
		// with the same bytes.
		if (endIndexOfNameParameterValue > startIndexOfNameParameterValue)
		{
			int len = endIndexOfNameParameterValue - startIndexOfNameParameterValue;
			if (len != value.length)
			{
				return false;
			}

			for (int i = 0; i < len; i++)
			{
				if (value[i] != buffer[startIndexOfNameParameterValue + i])
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public int getFilenameParameterValueLength()
	{
		return endIndexOfFilenameParameterValue - startIndexOfFilenameParameterValue;
	}

	@Override
	public byte[] getFilenameParameterValue()
	{
		if (endIndexOfFilenameParameterValue > startIndexOfFilenameParameterValue)
		{
			int len = endIndexOfFilenameParameterValue - startIndexOfFilenameParameterValue;
			byte[] result = new byte[len];
			byte[] buffer = this.buffer;
			for (int i = 0; i < len; i++)
			{
				result[i] = buffer[startIndexOfFilenameParameterValue + i];
			}
			return result;
		}

		return new byte[0];
	}

	@Override
	public int getFilenameParameterValue(byte[] buffer)
	{
		if (buffer == null)
		{
			throw new NullPointerException("buffer == null");
		}

		// Follows the same rules as getDispositionType(byte[]), applied to the filename value.
		if (this.endIndexOfFilenameParameterValue - this.startIndexOfFilenameParameterValue > buffer.length)
		{
			// 上面if判断前提是this.endIndexOfFilenameParameterValue > this.startIndexOfFilenameParameterValue
			throw new NullPointerException("buffer too short");
		}

		if (endIndexOfFilenameParameterValue > startIndexOfFilenameParameterValue)
		{
			return Tool.copyBytes(this.buffer, this.startIndexOfFilenameParameterValue, this.endIndexOfFilenameParameterValue, buffer);
		}

		return 0;
	}
}
