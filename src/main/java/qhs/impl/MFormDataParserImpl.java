/*
 * Parses a multipart/form-data byte range in one pass and reports each part to a listener. It
 * first checks the opening delimiter, then reads each part's header block into a pool of three
 * reusable header records, then streams the part's body through a caller-supplied staging buffer,
 * and stops at the closing delimiter. The fields data, position, limit and cursor, the delimiter
 * bytes in boundaryBuffer, and the header pool are all shared instance state, so one instance runs
 * one parse at a time. Every failure returns a negative status, and codeLocation records which
 * check failed.
 */
package qhs.impl;

import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;
import qhs.codec.ContentTypeParser;
import qhs.impl.headerParser.Content_DispositionParserImpl;
import app.core.ReadHandler;

public class MFormDataParserImpl implements MFormDataParser{
	/**
	1个字节的水平制表符
	*/
	private final static byte TAB = 0x09;
	/**
	1个字节的换行符
	*/
	private final static byte LINE_FEED = 0x0A;
	/**
	1个字节的回车符
	*/
	private final static byte CARRIAGE_RETURN = 0x0D;
	/**
	1个字节的空白字符
	*/
	private final static byte SPACE = 0x20;

	/**
	边界文本字节数组的最大值
	*/
	public final static int MAX_BOUNDARY_LENGTH = 70;
	
	/**
	字节缓存的最小尺寸
	*/
	public final static int HEADER_BUFFER_SIZE = 76;

	private static void ReadMe(){
	}

	//========================================================================================
	// 头域
	//========================================================================================
	private static class HeaderImpl implements Header{

		/**
		 * The name is the range [nameStart, nameEnd) and the value is [valueStart, valueEnd) of
		 * buffer, which holds the parser's data array itself, so these records are overwritten
		 * when the next part's headers are parsed.
		 */
		private int nameStart = 0;
		private int nameEnd = 0;
		private int valueStart = 0;
		private int valueEnd = 0;
		private byte[] buffer = null;
		public byte[] getName(){
			int length = nameEnd - nameStart;
			final byte[] name = new byte[length];
			for(int index = 0; index < length; index++){
				name[index] = buffer[nameStart + index];
			}
			return name;
		}
		/**
		 * On success returns the index just past the last byte written: a 4-byte name at offset 10
		 * returns 14. If the name would not fit, target is left untouched and -1070 is returned.
		 */
		public int getName(byte[] target,int offset){
			int length = nameEnd - nameStart;
			if(0 <= offset && offset+length <= target.length){
				int pos = offset;
				for(int k = 0; k < length; k++){
					target[pos++] = buffer[nameStart + k];
				}
				return pos;
			}
			else{
				return -1070;
			}
		}
		public int getNameLength(){
			return nameEnd - nameStart;
		}
		/**
		 * An empty value, including a header with nothing after its colon, gives false.
		 */
		public boolean hasValue(){
			return getValueLength() > 0;
		}
		public byte[] getValue(){
			final int length = valueEnd - valueStart;
			final byte[] value = new byte[length];
			for(int index = 0; index < length; index++){
				value[index] = buffer[valueStart + index];
			}
			return value;
		}
		/**
		 * Follows the same contract as getName(byte[],int): returns the end index, or -1070 when
		 * the value does not fit.
		 */
		public int getValue(byte[] target,int offset){
			int length = valueEnd - valueStart;
			if(0 <= offset && offset + length <= target.length){
				int pos = offset;
				for(int k = 0; k < length; k++){
					target[pos++] = buffer[valueStart + k];
				}
				return pos;
			}
			else{
				return -1070;
			}
		}
		public int getValueLength(){
			return valueEnd - valueStart;
		}
	}
	//========================================================================================
	// 表单区域分析过程属性
	//========================================================================================
	private int codeLocation;
	/**
	 * A four-digit number for the check that last failed: 1000 for running out of bytes, 2xxx in
	 * the header block, 3xxx in the body scan, 4xxx in argument checks. It stays 0 when the parse
	 * succeeds.
	 */
	public int getCodeLocation(){
		return codeLocation;
	}
	private void resetCodeLocation(){
		codeLocation = 0;
	}
	// 为后续四位顺序号
	private int failInsufficientBytes(){
		codeLocation = 1000;
		return -1010;
	}
	//========================================================================================
	// 头域和分析状态
	//========================================================================================
	private final HeaderImpl[] headerPool = new HeaderImpl[3];
	/**
	 * Interface views of the pool entries. Only the first headerCount entries belong to the
	 * current part.
	 */
	private final Header[] headers = new Header[headerPool.length];
	private int headerCount = 0;
	/**
	 * Result of the most recent parseHeaders call.
	 */
	private int status = 0;
	private int headerStatus;
	/**
	 * These scanners are reused for every part and are fed only the value bytes of matching
	 * headers.
	 */
	private final Content_DispositionParserImpl dispositionHandler = new Content_DispositionParserImpl();
	private final ContentTypeParser contentTypeHandler = new ContentTypeParser();
	@Override
	public int getHeaderCount(){
		return headerCount;
	}
	/**
	 * Any code not listed here yields an empty string.
	 */
	public static String describeStatus(final int s){
		switch(s){
		case  0: return "ok";
		case -1010: return "字节不充足";
		case -1020: return "无效参数值";
		case -1030: return "无效边界";
		case -1040: return "无效HeaderArea部件";
		case -1050: return "中断分析过程";
		case -1060: return "HeaderArea部件包含太多头域";
		case -1070: return "缓存区太小";
		}
		return new String();
	}
	@Override
	public String getBoundary(){
		// Skips the 4-byte CR LF "--" prefix. Before any parse, boundaryEnd is 4, so the result is
		// empty.
		return new String(boundaryBuffer, 4, boundaryEnd - 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	//========================================================================================
	// 边界缓存与数据游标
	//========================================================================================
	private final byte[] boundaryBuffer = new byte[MAX_BOUNDARY_LENGTH + 4];
	/**
	 * Index one past the last boundary byte in boundaryBuffer. It equals 4 plus the boundary text
	 * length.
	 */
	private int boundaryEnd = 4;
	private byte[] data = null;
	private int position = 0;
	/**
	 * Exclusive end of the readable range in data. position is where parsing begins, and cursor is
	 * the next byte to read.
	 */
	private int limit = 0;
	private int cursor = 0;
	/**
	 * Precondition: cursor points at the CR LF that ends a boundary line. The headers start two
	 * bytes later and run up to the first blank line.
	 */
	private int parseHeaderBlock(final MFormDataListener listener){
		// 需要至少四个字节
		if(cursor + 2 + 2 > limit){
			return failInsufficientBytes();
		}
		int delimiter = -1;
		// If the part has no headers, the CR LF CR LF starts at cursor itself, so delimiter equals
		// cursor and the header loop below never runs.
		for(int index = cursor; index < limit -4; index++){
			if(data[index] == CARRIAGE_RETURN && data[index + 1] == LINE_FEED) {
				final byte a = data[index + 2];
				final byte b = data[index + 3];
				if(a == CARRIAGE_RETURN && b == LINE_FEED){
					delimiter = index;
					break;
				}
			}
		}
		if(delimiter < 0){
			return failInsufficientBytes();
		}
		// 置空头域
		headerCount = 0;
		// 分析头域值
		int start = cursor + 2;
		while( start < delimiter ){
			// 查找本头域末尾的回车换行符（跳过折叠行）
			int index = -1;
			int next = start;
			// A CR LF followed by a space or tab is a folded continuation and stays inside this
			// header. A CR LF followed by anything else ends the header and marks where the next
			// one starts.
			while( next <= delimiter ){
				if(data[next] == CARRIAGE_RETURN && data[next + 1] == LINE_FEED) {
					// 字节序列末尾
					final byte a = data[next + 2];
					final byte b = data[next + 3];
					if(a == CARRIAGE_RETURN && b == LINE_FEED){
						break;
					}
					// 下一行非换行空格、非水平制表符
					if(a != SPACE && a != TAB){
						// index stays -1 for the last header, where the scan stops at the blank
						// line.
						index = next + 2;
						break;
					}
				}
				next += 1;
			}
			// stop指向本头域末尾的回车符
			int stop = next;
			// 从字节组找出头项名的末尾
			next = start;
			// The name ends at the first colon, whitespace, CR or LF byte.
			while( next < stop ){
				final byte v = data[next];
				if( v == 0x3A || v == SPACE || v == TAB || v == CARRIAGE_RETURN || v == LINE_FEED ){
					break;
				}
				next += 1;
			}
			// 核查头项名是否存在
			if( next == start ){
				codeLocation = 2010;
				return -1040;
			}
			// colon marks the end of the name. Whitespace may still come before the actual ':'
			// byte.
			final int colon = next;
			// 向右略过水平制表符和空白字符
			next = colon;
			while(next < stop){
				final byte v = data[next];
				if(v != SPACE && v != TAB && v != CARRIAGE_RETURN && v != LINE_FEED){
					break;
				}
				next += 1;
			}
			// 核查头项名后是否还有字节
			if(next >= stop){
				// Reaching stop here means the name was never followed by a colon.
				codeLocation = 2020;
				return -1040;
			}
			// 核查冒号是否存在
			if(data[next] != 0x3A){
				codeLocation = 2030;
				return -1040;
			}
			// 移过冒号
			next++;
			// 向右略过水平制表符和空白字符
			while(next < stop){
				final byte v = data[next];
				if(v != SPACE && v != TAB && v != CARRIAGE_RETURN && v != LINE_FEED){
					break;
				}
				next += 1;
			}
			// 若有头项值，则转入可用的语境进行分析
			if(next < stop){
				// The value runs to stop, so any trailing spaces and any folded-line CR LF bytes
				// are included.
				final int valueStart = next;
				ReadHandler disposition = null;
				// Content-Disposition头域（不区分大小写）
				if( colon - start == "Content-Disposition".length()
				&& (data[start+0]==0x43 || data[start+0]==0x63)
				&& (data[start+1]==0x6f || data[start+1]==0x4f)
				&& (data[start+2]==0x6e || data[start+2]==0x4e)
				&& (data[start+3]==0x74 || data[start+3]==0x54)
				&& (data[start+4]==0x65 || data[start+4]==0x45)
				&& (data[start+5]==0x6e || data[start+5]==0x4e)
				&& (data[start+6]==0x74 || data[start+6]==0x54)
				&& data[start+7]==0x2D
				&& (data[start+8]==0x44 || data[start+8]==0x64)
				&& (data[start+9]==0x69 || data[start+9]==0x49)
				&& (data[start+10]==0x73 || data[start+10]==0x53)
				&& (data[start+11]==0x70 || data[start+11]==0x50)
				&& (data[start+12]==0x6f || data[start+12]==0x4F)
				&& (data[start+13]==0x73 || data[start+13]==0x53)
				&& (data[start+14]==0x69 || data[start+14]==0x49)
				&& (data[start+15]==0x74 || data[start+15]==0x54)
				&& (data[start+16]==0x69 || data[start+16]==0x49)
				&& (data[start+17]==0x6f || data[start+17]==0x4F)
				&& (data[start+18]==0x6e || data[start+18]==0x4E)
				){
					// The name matches "Content-Disposition" in any letter case. The length check
					// makes sure all 19 compared bytes fall inside the name.
					disposition = dispositionHandler;
				}
				// Content-Type头域（不区分大小写）
				else if(colon - start == "Content-Type".length()
				&&(data[start+0]==0x43 || data[start+0]==0x63)
				&&(data[start+1]==0x6f || data[start+1]==0x4F)
				&&(data[start+2]==0x6e || data[start+2]==0x4E)
				&&(data[start+3]==0x74 || data[start+3]==0x54)
				&&(data[start+4]==0x65 || data[start+4]==0x45)
				&&(data[start+5]==0x6e || data[start+5]==0x4E)
				&&(data[start+6]==0x74 || data[start+6]==0x54)
				&&data[start+7]==0x2D
				&&(data[start+8]==0x54 || data[start+8]==0x74)
				&&(data[start+9]==0x79 || data[start+9]==0x59)
				&&(data[start+10]==0x70 || data[start+10]==0x50)
				&&(data[start+11]==0x65 || data[start+11]==0x45)
				){
					disposition = contentTypeHandler;
				}
				// 有语境进行内容提取
				if( disposition != null ){
					// 通知语境进行内容提取并指定起始值
					if( disposition.scan( data, valueStart, stop ) != 0 ){
						// A nonzero scan result from either scanner rejects the whole header
						// block.
						codeLocation = 2040;
						return -1040;
					}
				}
			}
			else{
				// With no value, valueStart equals stop, so the stored value length is 0.
				next = stop;
			}
			// 头域装入头域参数组
			if(headerCount < headers.length){
				// The pool entry is rewritten in place, which is why headers reported for an
				// earlier part change here.
				HeaderImpl header = headerPool[headerCount];
				header.buffer = data;
				header.nameStart  = start;
				header.nameEnd    = colon;
				header.valueStart = next;
				header.valueEnd   = stop;
				headers[headerCount] = header;
				headerCount += 1;
			}
			else{
				// 出错，没有足够的头域项被使用
				codeLocation = 2050;
				// A part with a fourth header fails, because the pool holds only three records.
				return -1060;
			}
			// 准备分析下一头域值
			start = index;
			// 若有下一头域则继续，否则已到头域末尾
			if( 0 < start ){
				// A positive index is the start of the next header line.
				continue;
			}
			break;
		}
		// 通知监听者解析到头域并指明分析情形和头项数量
		if(!listener.parsedHeaders(headers,headerCount)){
			// A false return from the listener stops the whole parse.
			codeLocation = 2060;
			return -1050;
		}
		// 游标移到头域区之后
		cursor = delimiter + 4;
		return 0;
	}
	// 调用前须在边界缓存中填入回车换行、两个连接符和边界文本
	private int parseBody(final int boundaryLength, final MFormDataListener listener, final byte[] buffer){
		int step = 0;
		// The first boundary is validated here without moving cursor, and the loop below then
		// reads it again byte by byte.
		cursor = position;
		// 须有足够字节校验首个边界
		if(cursor + boundaryLength > limit){
			return failInsufficientBytes();
		}
		// 校验边界头部
		for(int k = 0; k < boundaryLength - 2; k++){
			// Compares "--" plus the boundary text, which is boundaryLength-2 bytes long, because
			// the opening delimiter has no leading CR LF.
			if(data[cursor + k] != boundaryBuffer[k + 2]){
				codeLocation = 3010;
				return -1030;
			}
		}
		// 取边界尾部两个字节
		final byte a = data[cursor + boundaryLength - 2];
		final byte b = data[cursor + boundaryLength - 1];
		// "--" right after the first boundary means there are no parts, and nothing is reported.
		if(a == 0x2D && b == 0x2D){
			// 结束边界，分析完成
			return 0;
		}
		if(a != CARRIAGE_RETURN){
			codeLocation = 3020;
			return -1030;
		}
		if(b != LINE_FEED){
			codeLocation = 3030;
			return -1030;
		}
		// 缓存总长度
		final int N = buffer.length;
		// 标记已越过首个边界
		boolean swapped = false;
		int cr = 0;
		// lb is set when a boundary line's CR LF has been consumed, meaning a header block comes
		// next. tc is the number of bytes staged in buffer.
		int lb = 0;
		int tc = 0;
		while(true){
			// 缓存剩余空间不足以容纳边界时先回传正文
			if(0 < tc && N - tc < boundaryLength + 2){
				if(!listener.readingBodyArea(buffer,tc)){
					codeLocation = 3040;
					return -1050;
				}
				tc = 0;
			}
			// 本轮开始前缓存中的正文字节数
			final int head = tc;
			// 首个边界前没有回车换行，从下标2开始匹配
			int i = swapped?0:2;
			// Each pass reads one byte and tries to extend a match against the delimiter. Bytes
			// stay in buffer as body unless the delimiter is completed.
			while(true){
				// The whole delimiter has matched, and the next two bytes decide what it means.
				if(i >= boundaryLength){
					// 已匹配完整边界文本，检查其后的两个字节
					if(cursor >= limit){
						return failInsufficientBytes();
					}
					final byte first = data[cursor++];
					buffer[tc++] = first;
					if(first == CARRIAGE_RETURN){
						if(cursor >= limit){
							return failInsufficientBytes();
						}
						final byte second = data[cursor++];
						buffer[tc++] = second;
						// CR LF starts a new part. head excludes the delimiter bytes, so the CR LF
						// before "--" is never passed on as body.
						if(second == LINE_FEED){
							// 回传上一部件的剩余正文并通知其结束
							if(swapped){
								// On the opening boundary, swapped is false and head is 0, so no
								// body callbacks fire.
								if(head > 0){
									if(!listener.readingBodyArea(buffer,head)){
										codeLocation = 3060;
										return -1050;
									}
								}
								if(!listener.readBodyArea()){
									codeLocation = 3070;
									return -1050;
								}
							}
							swapped = true;
							lb = 1;
							tc = 0;
						}
						else if(second == boundaryBuffer[0]){
							// A CR in the second position may begin a real delimiter. The bytes
							// before it are passed on as body, and the CR is read again.
							if(!listener.readingBodyArea(buffer,tc-1)){
								codeLocation = 3080;
								return -1050;
							}
							tc = 0;
							cursor -= 1;
						}
					}
					else if(first == 0x2D){
						if(cursor >= limit){
							return failInsufficientBytes();
						}
						final byte second = data[cursor++];
						buffer[tc++] = second;
						if(second == 0x2D){
							// 结束边界：回传剩余正文并通知结束
							if(head > 0 && !listener.readingBodyArea(buffer,head)){
								// This is the closing delimiter, so the last part's remaining body
								// is sent and the part is ended.
								codeLocation = 3090;
								return -1050;
							}
							if(!listener.readBodyArea()){
								codeLocation = 3100;
								return -1050;
							}
							return 0;
						}
						if(second == boundaryBuffer[0]){
							if(!listener.readingBodyArea(buffer,tc-1)){
								codeLocation = 3110;
								return -1050;
							}
							tc = 0;
							cursor -= 1;
						}
					}
					// Any other byte after the delimiter leaves the staged bytes as ordinary body.
					break;
				}
				if(cursor >= limit){
					// 发生于先前已经观察到过边界文本但文本数量仍然较少的时候
					return failInsufficientBytes();
				}
				final byte b1 = data[cursor++];
				// 字节先存入缓存
				buffer[tc++] = b1;
				// A matching byte advances i. On the opening round, i starts at 2 because that
				// boundary has no leading CR LF.
				if(b1 == boundaryBuffer[i]){
					i += 1;
					continue;
				}
				if(0 < i && b1 == boundaryBuffer[0]){
					// 回传此前的正文，当前字节可能是新边界的开头
					if(!listener.readingBodyArea(buffer,tc-1)){
						// After a partial match, a CR may start a new delimiter. Everything staged
						// before it is sent as body, and cursor steps back so that the CR is
						// matched again from i=0.
						codeLocation = 3050;
						return -1050;
					}
					tc = 0;
					// 返回边界缓存第一个字节的重复值所在位置
					cursor -= 1;
				}
				// A mismatch on any byte other than CR leaves the partial match staged as body.
				break;
			}

			if(lb != 0){
				// 进入头域提取
				cursor -= 2;
				// Steps back over the consumed CR LF to meet parseHeaderBlock's precondition. On
				// success, cursor then sits at the first body byte.
				if((headerStatus = parseHeaderBlock(listener)) != 0){
					return headerStatus;
				}
				tc = 0;
				lb = 0;
			}
		}
	}
	//========================================================================================
	// Constructed
	//========================================================================================
	public MFormDataParserImpl(){
		// 初始化头域组
		for(int index = 0; index < headerPool.length; index++){
			// The pool is filled once here, and parsing only overwrites these records.
			headerPool[index] = new HeaderImpl();
		}
	}
	//========================================================================================
	// 主函数
	//========================================================================================
	@Override
	public int parseHeaders(
		final byte[] data, final int position, final int limit
	,final byte[] boundary, final int boundaryLength
	,final MFormDataListener listener,final byte[] buffer){
		// Clears the previous result so that each call reports only its own outcome.
		this.status = 0;
		resetCodeLocation();
		// 检查数据
		if(data == null){
			codeLocation = 4010;
			status = -1020;
			return -1020;
		}
		if(position < 0){
			codeLocation = 4020;
			status = -1020;
			return -1020;
		}
		if(position >= data.length){
			codeLocation = 4030;
			status = -1020;
			return -1020;
		}
		if(limit < 0){
			codeLocation = 4040;
			status = -1020;
			return -1020;
		}
		if(limit > data.length){
			codeLocation = 4050;
			status = -1020;
			return -1020;
		}
		if(position >= limit){
			codeLocation = 4060;
			status = -1020;
			return -1020;
		}
		// 检验边界文本
		if(boundary == null){
			codeLocation = 4070;
			status = -1020;
			return -1020;
		}
		if(boundaryLength < 5){
			// A boundary shorter than 5 bytes or longer than MAX_BOUNDARY_LENGTH is rejected.
			codeLocation = 4080;
			status = -1020;
			return -1020;
		}
		if(boundaryLength > boundary.length){
			codeLocation = 4090;
			status = -1020;
			return -1020;
		}
		if(MAX_BOUNDARY_LENGTH < boundaryLength){
			codeLocation = 4100;
			status = -1020;
			return -1020;
		}
		// 校验监听器
		if(listener == null){
			codeLocation = 4110;
			status = -1020;
			return -1020;
		}
		// 检验字节缓存区的容量
		if(buffer == null){
			codeLocation = 4120;
			status = -1020;
			return -1020;
		}
		if(buffer.length < HEADER_BUFFER_SIZE){
			// 76 bytes is the 4-byte prefix plus the 70-byte maximum boundary plus the two bytes
			// read after the delimiter. This is the most one matching round can stage.
			codeLocation = 4130;
			status = -1020;
			return -1020;
		}
		// 收集和保留数据
		this.data = data;
		this.position = position;
		this.limit = limit;
		// 置空头项
		for(HeaderImpl header:headerPool){
			// Clears all three records so that none still points at a previous call's data.
			header.nameStart  = header.nameEnd   = 0;
			header.valueStart = header.valueEnd  = 0;
			header.buffer = null;
		}
		// 构造边界字节数组
		int c = 0;
		// Builds "\r\n--" followed by the boundary text, which is the delimiter form expected
		// before every boundary except the first.
		boundaryBuffer[c++] = CARRIAGE_RETURN;
		boundaryBuffer[c++] = LINE_FEED;
		boundaryBuffer[c++] = 0x2D;
		boundaryBuffer[c++] = 0x2D;
		// 追加边界文本
		for(int k = 0; k < boundaryLength; k++){
			boundaryBuffer[c++] = boundary[k];
		}
		boundaryEnd = c;
		// c is 4 plus boundaryLength, so parseBody receives the full delimiter length.
		return status = parseBody(c,listener,buffer);
	}
	@Override
	public int parseBody(
		byte[] data, int position, int limit
	,byte[] boundary, int boundaryLength
	,MFormDataListener listener){
		// Runs the same complete parse as parseHeaders, using a newly allocated staging buffer of
		// the minimum size.
		return parseHeaders(
			data, position, limit
		,boundary, boundaryLength
		,listener, new byte[HEADER_BUFFER_SIZE]);
	}
}
