/*
 * Abstract base for byte-level parsers of header values. scan checks that a slice of a byte array
 * has valid bounds, resets the shared cursor state and hands off to a subclass's parseL, which
 * walks the slice with the protected helpers. The helpers take the byte at tempByteIndex and move
 * that cursor forward. Most report status through tempParsingResult and, on success, keep the byte
 * they stopped on in lastReadByte. Each failure sets codeLocation to a number for the check that
 * fired. valueEnd is exclusive, and running into it is reported as REACH_VALUE_END (-1090) rather
 * than OK.
 */
package qhs.impl.headerParser;

import app.core.ReadHandler;

public abstract class HeaderParserImpl implements ReadHandler{
	
	/*句法に使う文字*/
	public static final byte HT=9, LF=10, CR=13, SP=32
	;
	
	/*共通parsingResult*/
	protected final static int ParsingResult_OK=0,
			ParsingResult_REACH_VALUE_END=-1090,
			ParsingResult_INVALID_HEADER_VALUE=-1030
			;
	/**
	 * Only scan writes this field; the helpers write tempParsingResult, so a subclass reports its
	 * final status by returning it from parseL.
	 */
	private int parsingResult=0;
	protected int tempParsingResult;
	/*共通parsingResult 終わり*/
	
	protected byte lastReadByte=0;
	protected byte buffer[]=null;
	/**
	 * valueStart is inclusive and valueEnd exclusive for the current slice; tempByteIndex is the
	 * cursor that every helper moves forward.
	 */
	protected int valueStart,valueEnd,tempByteIndex;
	protected int codeLocation;/*parsingResultが0以外のとき、コードの実行場所の数字*/
	
	protected void clearCodeLocation() {
		this.codeLocation=0;
	}
	public final int getCodeLocation() {
		return this.codeLocation;
	}
	/**
	 * Shared failure for an unterminated quoted string: it sets location 1000, then stores and
	 * returns -1040.
	 */
	protected final int setCodeLocation_1000() {
		this.codeLocation=1000;
		return this.tempParsingResult=-1040;
	}
	public final int getParsingResult() {
		return this.parsingResult;
	}

	public final int getTempByteIndex() {
		return this.tempByteIndex;
	}
	public final byte getLastReadByte() {
		return this.lastReadByte;
	}
	
	/**
	 * Returns the first non-whitespace byte as an unsigned value from 0 to 255, so any negative
	 * return is an error code; on success tempParsingResult is left as it was. For example, with "
	 * a" at the cursor it moves two bytes and returns 97.
	 */
	protected final int ignoreWS(byte c) {
		while(true) {
			if( c==SP || c==CR || c==LF || c==HT) {/*空白文字をスキップ*/
				this.tempByteIndex++;
				if(this.tempByteIndex >= this.valueEnd) {
					this.codeLocation=2010;
					return this.tempParsingResult=ParsingResult_REACH_VALUE_END;
				}
				c=this.buffer[this.tempByteIndex];
			}else {
				break;
			}
		}
		this.lastReadByte=c;
		return c&0xff;
	}
	
	/*トークンをスキップ*/
	protected final int parseToken(byte c) {
		// Counts the token bytes read so that an empty token can be reported as -1070.
		int ret=0;
		while(true) {
			if((94<=c && c<=122)||(48<=c && c<=57)||(65<=c && c<=90)||
					(35<=c && c<=39)||
					c==45 || c==46 ||c==43 || c==42 || c==33 || c==124 || c==126) {
				ret++;
				this.tempByteIndex++;
				// Hitting valueEnd reports REACH_VALUE_END even after token bytes were consumed,
				// so a token running to the end of the value is never reported OK.
				if(this.tempByteIndex >= this.valueEnd) {
					this.codeLocation=3010;
					return this.tempParsingResult=ParsingResult_REACH_VALUE_END;
				}
				c=this.buffer[this.tempByteIndex];
			}else {
				break;
			}
		}
		this.lastReadByte=c;
		if(ret <=0) {
			this.codeLocation=3020;
			return this.tempParsingResult=-1070;
		}else {
			return this.tempParsingResult=ParsingResult_OK;
		}
	}
	
	/*引用文字列をスキップ*/
	protected final int parseQuotedString(byte c) {
		// The caller must pass the byte at tempByteIndex, and that byte must be the opening quote.
		if(c != 34/*ダブルクォーテーション*/) {
			this.codeLocation=4010;
			return this.tempParsingResult=ParsingResult_INVALID_HEADER_VALUE;
		}
		while(true) {
			this.tempByteIndex++;
			if(this.tempByteIndex >= this.valueEnd) {
				return this.setCodeLocation_1000();
			}
			c=this.buffer[this.tempByteIndex];/*最後のダブルクォーテーションを読む*/
			// A backslash makes the loop skip the byte after it, so an escaped quote does not end
			// the string; "a\"b" closes only at its last quote.
			if(c==92) {/*quoted-pair：次のバイトをスキップ*/
				this.tempByteIndex++;
				if(this.tempByteIndex >= this.valueEnd) {
					return this.setCodeLocation_1000();
				}
			}else if(c==34) {
				// On success the cursor sits one past the closing quote and lastReadByte holds
				// that byte; a closing quote that is the last byte gives REACH_VALUE_END instead.
				this.tempByteIndex++;
				if(this.tempByteIndex >= this.valueEnd) {
					this.codeLocation=4020;
					return this.tempParsingResult=ParsingResult_REACH_VALUE_END;
				}
				this.lastReadByte=this.buffer[this.tempByteIndex];
				return this.tempParsingResult=ParsingResult_OK;
			}
		}
	}

	/*頭の0～9を読む*/
	protected final long parseLong(byte c) {
		this.tempParsingResult=ParsingResult_OK;
		long ret=0;
		int retDigit=0;
		while(true) {
			if(c>=48 && 57>=c) {
				retDigit++;
				// At most 16 digits are accepted; 9999999999999999 is far below Long.MAX_VALUE, so
				// ret*10 cannot overflow.
				if(retDigit >16) {
					this.codeLocation=5010;
					this.tempParsingResult=-1050;
					return -1;
				}
				ret=ret*10 + (c-48);
				this.tempByteIndex++;
				// Digits that run up to valueEnd return the parsed value with REACH_VALUE_END, so
				// callers must check tempParsingResult, not only the sign of the result.
				if(this.tempByteIndex>=this.valueEnd) {
					this.codeLocation=5020;
					this.tempParsingResult=ParsingResult_REACH_VALUE_END;
					return ret;
				}
				c=this.buffer[this.tempByteIndex];
			}else {
				break;
			}
		}
		this.lastReadByte=c;
		// For example, "42;" returns 42 with lastReadByte ';', while ";" returns -1 with -1060.
		if(retDigit <= 0) {
			this.codeLocation=5030;
			this.tempParsingResult=-1060;
			ret=-1;
		}
		return ret;
		
	}
	
	/**
	 * Requires a comma at the cursor, optionally after whitespace, then consumes the whole run of
	 * commas and whitespace. For example, " , ,x" leaves the cursor and lastReadByte on 'x' and
	 * returns OK.
	 */
	protected final int ignoreCommas(byte c) {
		int ws;
		if(c==44) {/*先頭のコンマをスキップ*/
		}else if(c == SP || c==CR || c==LF || c==HT) {
			// Whitespace that runs to the end is reported here as INVALID_HEADER_VALUE, not
			// REACH_VALUE_END.
			if((ws=this.ignoreWS(c)) < 0) {/*0より小さい場合はエラー*/
				this.codeLocation=5035;
				return this.tempParsingResult=ParsingResult_INVALID_HEADER_VALUE;
			}
			this.lastReadByte=0;
			c=(byte) ws;
			if(c==44) {
			}else {
				this.codeLocation=5040;
				return this.tempParsingResult=ParsingResult_INVALID_HEADER_VALUE;
			}
		}else {
			this.codeLocation=5040;
			return this.tempParsingResult=ParsingResult_INVALID_HEADER_VALUE;
		}
		// The inner loop exits only on a byte that is neither a comma nor whitespace, so this
		// outer loop ends after one pass.
		while(true) {
			if(c != 44) {
				break;
			}
			this.tempByteIndex++;
			if(this.tempByteIndex >= this.valueEnd) {
				this.codeLocation=5050;
				return this.tempParsingResult=ParsingResult_REACH_VALUE_END;
			}
			c=this.buffer[this.tempByteIndex];


			/*連続するコンマを省略*/
			while(true) {
				if(c==SP || c==CR || c==LF || c==HT) {
					// Here the ignoreWS error (REACH_VALUE_END, location 2010) is passed through
					// unchanged.
					if((ws=this.ignoreWS(c)) < 0) {/*0より小さい場合はエラー*/
						this.lastReadByte=0;
						return this.tempParsingResult;
					}
					this.lastReadByte=0;
					c=(byte) ws;
				}else if( c == 44 ) {
					this.tempByteIndex++;
					if(this.tempByteIndex >= this.valueEnd) {
						this.codeLocation=5050;
						return this.tempParsingResult=ParsingResult_REACH_VALUE_END;
					}
					c=this.buffer[this.tempByteIndex];
				}else {
					break;
				}
			}
		}
		this.lastReadByte=c;
		return this.tempParsingResult=ParsingResult_OK;
	}
	
	/*フィールドを初期化*/
	abstract protected void clearValueL();

	/*解析する*/
	abstract protected int parseL();
	
	@Override
	public final int scan(final byte buffer[],final int valueStart,final int valueEnd) {
		// The argument checks run before any parser state is set, so a rejected call keeps the
		// previous buffer and cursor; only parsingResult and codeLocation change.
		this.clearCodeLocation();
		if(buffer==null) {
			this.codeLocation=6010;
			return this.parsingResult=-1010;
		}
		if(valueStart<0) {
			this.codeLocation=6020;
			return this.parsingResult=-1020;
		}
		if(valueStart>=buffer.length) {
			this.codeLocation=6030;
			return this.parsingResult=-1020;
		}
		if(valueEnd<0) {
			this.codeLocation=6040;
			return this.parsingResult=-1020;
		}
		if(valueEnd>buffer.length) {
			this.codeLocation=6050;
			return this.parsingResult=-1020;
		}
		if(valueStart > valueEnd) {
			this.codeLocation=6060;
			return this.parsingResult=-1020;
		}
		// An empty slice gets its own code, -1080, so parseL always has at least one byte to read.
		if(valueStart == valueEnd) {
			this.codeLocation=6070;
			return this.parsingResult=-1080;
		}
		
		
		
		/*フィールドを初期化する。*/
		this.clearValueL();
		
		// While clearValueL runs, buffer and the bounds still hold the previous call's values;
		// they are replaced just below.
		this.tempParsingResult=ParsingResult_OK;

		this.buffer=buffer;
		this.tempByteIndex=this.valueStart=valueStart;
		this.valueEnd=valueEnd;
		this.lastReadByte=0;
		
		return this.parsingResult=this.parseL();
	}
}
