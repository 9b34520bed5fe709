package qhs.connection;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import qhs.codec.HeadersFrameEncoder;
import qhs.codec.Codes;
import qhs.codec.DataFrameEncoder;
import qhs.codec.Flags;
import qhs.codec.HeaderBlockDecoder;
import qhs.codec.HeaderBlockEncoder;
import qhs.codec.RstStreamFrameEncoder;
import qhs.codec.WindowUpdateFrameEncoder;
import qhs.codec.PingFrameEncoder;
import qhs.codec.PushPromiseFrameEncoder;
import qhs.codec.SettingsFrameEncoder;
import app.core.FrameDebugStringCreator;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.impl.HTTPRequestImpl;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.ObjectPoolImpl;
import qhs.impl.RequestHeaderImpl;
import qhs.impl.URIParserImpl;
import qhs.interfaces.ObjectPool;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.ResponseHeader;
import qhs.interfaces.Socket;
import qhs.interfaces.StartTimes;
import qhs.interfaces.URIParser;
import qhs.sys.CurrentTimeImpl;
import qhs.sys.PushResult;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.StartTimesImpl;
import qhs.sys.StaticName;
import qhs.sys.WorkerThread;

/**
 * 连接上下文（连接状态）类：一个http2连接(RFC 9113)的全部状态与帧的收发。<br>
 * 每个监听端口预先创建ConnectionMaxCount个，由连接队列借出和收回；只在所属的工作线程中使用。<br>
 */
public class ConnectionState{

	// 客户端连接序言。
	private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
	// 连接特定的头部（RFC 9113 8.2.2）。
	private static final List<String> CONNECTION_HEADERS = List.of("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade");
	// 流量控制窗口的默认值与最大值。
	private static final int DEFAULT_WINDOW = 65535;
	/**
	 * Windows are kept in long so an increment can be added and compared against 2^31-1 without
	 * int overflow.
	 */
	private static final long MAX_WINDOW = 0x7FFFFFFFL;

	/**
	 * 连接错误或流错误。
	 */
	private static class Http2Error extends Exception{
		private final int streamId;  // 0表示连接错误。
		private final int code;
		private Http2Error(int streamId, int code){
			// No message, cause, suppression or stack trace, because it is thrown as ordinary
			// control flow per frame.
			super(null, null, false, false);
			this.streamId = streamId;
			this.code = code;
		}
	}

	private static Http2Error connectionError(int code){
		return new Http2Error(0, code);
	}

	// ConnectionQueue使用的节点。
	public ObjectQueue.Node<ConnectionState> activeNode = null;
	public ObjectQueue.Node<ConnectionState> inactiveNode = null;
	// 读写与休眠的开始时间。
	public final StartTimes timer = new StartTimesImpl(new CurrentTimeImpl());
	// 连接特定对象。
	public final ObjectPool bufferedObjects;
	// 最近一个由客户端发起的流的标识符。
	public int lastStreamId = 0;

	private final Base config;
	private final Base.ServerSocket socketConfig;
	private final ByteBuffer in;
	private ByteBuffer out;
	private final byte[] headerBlock;
	private final byte[] encodedBlock = new byte[16384];
	private final HeadersFrameEncoder headersWriter = new HeadersFrameEncoder();
	private final DataFrameEncoder dataWriter = new DataFrameEncoder();
	private final PingFrameEncoder pingWriter = new PingFrameEncoder();
	private final RstStreamFrameEncoder rstWriter = new RstStreamFrameEncoder();
	private final WindowUpdateFrameEncoder windowWriter = new WindowUpdateFrameEncoder();
	private final SettingsFrameEncoder settingsWriter = new SettingsFrameEncoder();
	private final GoawayFrameSenderImpl goawayWriter = new GoawayFrameSenderImpl();
	private final PushPromiseFrameEncoder pushWriter = new PushPromiseFrameEncoder();

	private Socket socket = null;
	private WorkerThread worker = null;
	private SelectionKey key = null;
	private boolean closed = false;
	private boolean prefaceReceived = false;
	private boolean settingsReceived = false;
	private boolean goawaySent = false;
	private boolean peerGoaway = false;
	private HeaderBlockDecoder decoder = null;
	private HeaderBlockEncoder encoder = null;
	private final LinkedHashMap<Integer, Stream> streams = new LinkedHashMap<Integer, Stream>();
	private int peerMaxFrameSize = 16384;
	private int peerInitialWindowSize = DEFAULT_WINDOW;
	private long sendWindow = DEFAULT_WINDOW;
	private long receiveWindow = DEFAULT_WINDOW;
	private int requestedTimes = 0;
	// 客户端的SETTINGS_ENABLE_PUSH与SETTINGS_MAX_CONCURRENT_STREAMS；最近一个被推送的流的标识符。
	private boolean pushEnabled = true;
	private long peerMaxConcurrentStreams = Long.MAX_VALUE;
	private int lastPromisedId = 0;
	// 正在接收的头部块（HEADERS与CONTINUATION）。
	private int blockLength = 0;
	private int blockStreamId = 0;
	private boolean blockEndStream = false;
	private int blockRefusal = 0;

	public ConnectionState(Base config, Base.ServerSocket socketConfig, Objects.ConnectionSpecificObjectClass[] objectClasses) throws Exception{
		this.config = config;
		this.socketConfig = socketConfig;
		// Room for one maximum-size received frame plus its 9-byte header.
		this.in = ByteBuffer.allocate(config.getReceivingFrameMaxSize() + 9);
		// Grows in ensureRoom when a frame does not fit.
		this.out = ByteBuffer.allocate(config.getSendingFrameMaxSize() + 1024);
		this.headerBlock = new byte[config.getHTTPRequest().headerBlockBufferSize()];
		this.bufferedObjects = new ObjectPoolImpl(objectClasses);
	}

	/**
	 * 为新连接重置状态。
	 */
	public void resetState(){
		socket = null;
		worker = null;
		key = null;
		closed = false;
		prefaceReceived = false;
		settingsReceived = false;
		goawaySent = false;
		peerGoaway = false;
		// HPACK tables belong to one connection, so each connection gets fresh coder state.
		decoder = new HeaderBlockDecoder(config.getRequestDynamicTable().maxSize(), config.getRequestDynamicTable().headerMaxCount());
		encoder = new HeaderBlockEncoder(config.getResponseDynamicTable().maxSize(), config.getResponseDynamicTable().headerMaxCount());
		streams.clear();
		peerMaxFrameSize = 16384;
		peerInitialWindowSize = DEFAULT_WINDOW;
		sendWindow = DEFAULT_WINDOW;
		receiveWindow = DEFAULT_WINDOW;
		requestedTimes = 0;
		pushEnabled = true;
		peerMaxConcurrentStreams = Long.MAX_VALUE;
		lastPromisedId = 0;
		blockLength = 0;
		blockStreamId = 0;
		lastStreamId = 0;
		in.clear();
		out.clear();
	}

	public void registerSocket(Socket socket){
		this.socket = socket;
		socket.setStartTimes(timer);
	}

	public Socket getSocket(){
		return socket;
	}

	/**
	 * 在工作线程中开始处理连接：注册到选择器并发送服务器的SETTINGS帧。
	 */
	public void start(WorkerThread worker, Selector selector){
		this.worker = worker;
		try{
			socket.setBlocking(false);
			key = socket.getSocketChannel().register(selector, SelectionKey.OP_READ, this);
			// SETTINGS ids 1, 3 and 5 (header table size, max concurrent streams, max frame size)
			// make three 6-byte entries after the 9-byte header.
			writeFrame(9 + 18, () -> settingsWriter.write(out, false, new int[]{1, 3, 5},
					new int[]{config.getRequestDynamicTable().maxSize(), config.getConcurrentStreamMaxCount(), config.getReceivingFrameMaxSize()}));
			flush();
		}catch(Exception e){
			closed = true;
		}
		finishIfClosed();
	}

	/**
	 * 选择器选中该连接时调用。
	 */
	public void selected(){
		try{
			if(key.isValid() && key.isReadable()){
				int n;
				do{
					n = socket.read(in);
					if(n < 0){
						closed = true;
					}else if(n > 0){
						timer.updateReadWriteStartTime();
						process();
					}
					// 安全套接字可能还持有已读入的数据（通道中已没有可读的数据）。
				}while(n > 0 && !closed && (socket.getRemainingLengthOfReadData() > 0 || socket.hasRemainingInInNetBuffer()));
			}
			flush();
		}catch(Exception e){
			closed = true;
		}
		finishIfClosed();
	}

	/**
	 * 服务器终止运行时发送GOAWAY并关闭连接。
	 */
	public void shutdown(){
		if(!closed){
			goaway(Codes.NO_ERROR);
			closed = true;
		}
		finishIfClosed();
	}

	// 真正关闭套接字（关闭监听器随后收回该连接上下文，此后不能再使用本对象）。
	private void finishIfClosed(){
		// socket is cleared before close, so later calls do nothing.
		if(closed && socket != null){
			Socket s = socket;
			socket = null;
			if(key != null){
				key.cancel();
			}
			streams.clear();
			s.close();
		}
	}

	//<editor-fold defaultstate="collapsed" desc="接收帧">
	private void process() throws Exception{
		// compact in finally keeps a partial frame for the next read.
		in.flip();
		try{
			if(!prefaceReceived){
				// A short read waits for more bytes; any mismatch closes the connection without a
				// GOAWAY.
				if(in.remaining() < PREFACE.length){
					return;
				}
				for(byte b : PREFACE){
					if(in.get() != b){
						closed = true;
						return;
					}
				}
				prefaceReceived = true;
			}
			byte[] data = in.array();
			while(!closed && in.remaining() >= 9){
				int p = in.position();
				int length = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
				// Checked before waiting for the rest, since a larger frame could never fit in the
				// buffer.
				if(length > config.getReceivingFrameMaxSize()){
					connectionFailed(Codes.FRAME_SIZE_ERROR);
					return;
				}
				if(in.remaining() < 9 + length){
					break;
				}
				int type = data[p + 3] & 0xFF;
				int flags = data[p + 4] & 0xFF;
				// The reserved top bit of the stream id is ignored.
				int streamId = in.getInt(p + 5) & 0x7FFFFFFF;
				// The position moves past the frame before it is handled, so a stream error does
				// not reprocess it.
				in.position(p + 9 + length);
				if(debugging()){
					worker.getDebugOutputer().outputReceivedFrame(socket.hashCode(), describe(type, flags, streamId, data, p + 9, length));
				}
				try{
					frame(type, flags, streamId, data, p + 9, length);
				}catch(Http2Error e){
					if(e.streamId == 0){
						connectionFailed(e.code);
					}else{
						resetStream(e.streamId, e.code);
					}
				}
			}
		}finally{
			in.compact();
		}
	}

	private void frame(int type, int flags, int streamId, byte[] data, int offset, int length) throws Exception{
		// While a header block is open, only CONTINUATION may arrive.
		if(blockStreamId != 0 && type != Codes.CONTINUATION){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		// The client's first frame after the preface must be SETTINGS.
		if(!settingsReceived && type != Codes.SETTINGS){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		switch(type){
		case Codes.DATA:
			data(flags, streamId, data, offset, length);
			break;
		case Codes.HEADERS:
			headers(flags, streamId, data, offset, length);
			break;
		case Codes.PRIORITY:
			// PRIORITY is checked for id and size only and otherwise ignored.
			if(streamId == 0){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			if(length != 5){
				throw new Http2Error(streamId, Codes.FRAME_SIZE_ERROR);
			}
			break;
		case Codes.RST_STREAM:
			if(streamId == 0 || idle(streamId)){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			if(length != 4){
				throw connectionError(Codes.FRAME_SIZE_ERROR);
			}
			// Removing the stream stops any response on it; no frame is sent back.
			streams.remove(streamId);
			break;
		case Codes.SETTINGS:
			settings(flags, streamId, data, offset, length);
			break;
		case Codes.PING:
			if(streamId != 0){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			if(length != 8){
				throw connectionError(Codes.FRAME_SIZE_ERROR);
			}
			if((flags & Flags.ACK) == 0){
				// The reply echoes the same 8 bytes with ACK; 17 is the 9-byte header plus the
				// 8-byte payload.
				writeFrame(17, () -> pingWriter.write(out, true, data, offset));
			}
			break;
		case Codes.GOAWAY:
			if(streamId != 0){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			// Only noted here; flush closes the connection once no streams remain.
			peerGoaway = true;
			break;
		case Codes.WINDOW_UPDATE:
			windowUpdate(streamId, data, offset, length);
			break;
		case Codes.CONTINUATION:
			if(blockStreamId == 0 || streamId != blockStreamId){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			appendBlock(data, offset, length);
			if((flags & Flags.END_HEADERS) != 0){
				endBlock();
			}
			break;
		case Codes.PUSH_PROMISE:
			// 客户端不能发送PUSH_PROMISE。
			throw connectionError(Codes.PROTOCOL_ERROR);
		default:
			// 忽略未知类型的帧。
		}
	}

	// 流标识符是否还未使用（客户端发起的流为奇数，服务器推送的流为偶数）。
	private boolean idle(int streamId){
		// For example, with lastStreamId 7, stream 9 is idle and stream 5 is not.
		return streamId > ((streamId & 1) == 0 ? lastPromisedId : lastStreamId);
	}

	// 去掉填充，返回{内容起始, 内容结束}。
	private static int[] unpad(int flags, byte[] data, int offset, int length) throws Http2Error{
		int end = offset + length;
		if((flags & Flags.PADDED) != 0){
			// The pad-length byte counts in length, so padding must be smaller than length; for
			// example, length 10 with pad 9 leaves empty content.
			if(length < 1 || (data[offset] & 0xFF) >= length){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			end -= data[offset] & 0xFF;
			offset++;
		}
		return new int[]{offset, end};
	}

	private void settings(int flags, int streamId, byte[] data, int offset, int length) throws Exception{
		if(streamId != 0){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		// An ACK must have no payload.
		if((flags & Flags.ACK) != 0){
			if(length != 0){
				throw connectionError(Codes.FRAME_SIZE_ERROR);
			}
			return;
		}
		if(length % 6 != 0){
			throw connectionError(Codes.FRAME_SIZE_ERROR);
		}
		for(int p = offset; p < offset + length; p += 6){
			int id = (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF);
			// Values are unsigned 32-bit numbers.
			long value = ByteBuffer.wrap(data, p + 2, 4).getInt() & 0xFFFFFFFFL;
			if(id == 1){
				// Larger table sizes are capped to int.
				encoder.setPeerMaxTableSize((int)Math.min(value, Integer.MAX_VALUE));
			}else if(id == 2 && value > 1){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}else if(id == 2){
				pushEnabled = value == 1;
			}else if(id == 3){
				peerMaxConcurrentStreams = value;
			}else if(id == 4){
				if(value > MAX_WINDOW){
					throw connectionError(Codes.FLOW_CONTROL_ERROR);
				}
				// A new initial window shifts every open stream's send window by the difference,
				// which may make it negative.
				long delta = value - peerInitialWindowSize;
				for(Stream s : streams.values()){
					s.sendWindow += delta;
					if(s.sendWindow > MAX_WINDOW){
						throw connectionError(Codes.FLOW_CONTROL_ERROR);
					}
				}
				peerInitialWindowSize = (int)value;
			}else if(id == 5){
				if(value < 16384 || value > 16777215){
					throw connectionError(Codes.PROTOCOL_ERROR);
				}
				peerMaxFrameSize = (int)value;
			}
		}
		// Unknown ids are ignored, and the ACK is sent only after the whole frame is applied.
		settingsReceived = true;
		writeFrame(9, () -> settingsWriter.write(out, true, null, null));
	}

	private void windowUpdate(int streamId, byte[] data, int offset, int length) throws Exception{
		if(length != 4){
			throw connectionError(Codes.FRAME_SIZE_ERROR);
		}
		int increment = ByteBuffer.wrap(data, offset, 4).getInt() & 0x7FFFFFFF;
		if(streamId == 0){
			// On stream 0, a zero increment or an overflow is a connection error; on a stream it
			// is only a stream error.
			if(increment == 0){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			sendWindow += increment;
			if(sendWindow > MAX_WINDOW){
				throw connectionError(Codes.FLOW_CONTROL_ERROR);
			}
			return;
		}
		if(idle(streamId)){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		Stream s = streams.get(streamId);
		// The stream is closed but not idle, so the update is ignored.
		if(s == null){
			return;
		}
		if(increment == 0){
			throw new Http2Error(streamId, Codes.PROTOCOL_ERROR);
		}
		s.sendWindow += increment;
		if(s.sendWindow > MAX_WINDOW){
			throw new Http2Error(streamId, Codes.FLOW_CONTROL_ERROR);
		}
	}

	private void headers(int flags, int streamId, byte[] data, int offset, int length) throws Exception{
		if(streamId == 0){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		int[] range = unpad(flags, data, offset, length);
		int start = range[0];
		int refusal = 0;
		if((flags & Flags.PRIORITY) != 0){
			// The priority fields take 5 bytes: the dependency and the weight.
			if(range[1] - start < 5){
				throw connectionError(Codes.FRAME_SIZE_ERROR);
			}
			if((ByteBuffer.wrap(data, start, 4).getInt() & 0x7FFFFFFF) == streamId){
				// A self-dependency is refused only after the block is decoded, like every refusal
				// here.
				refusal = Codes.PROTOCOL_ERROR;
			}
			start += 5;
		}
		Stream s = streams.get(streamId);
		if(s == null){
			// A new id must exceed every earlier client id.
			if(streamId <= lastStreamId){
				throw connectionError(Codes.STREAM_CLOSED);
			}
			if((streamId & 1) == 0){
				throw connectionError(Codes.PROTOCOL_ERROR);
			}
			// The id is consumed even when the stream is refused.
			lastStreamId = streamId;
			if(goawaySent || streams.size() >= config.getConcurrentStreamMaxCount()){
				refusal = Codes.REFUSED_STREAM;
			}
		}else if(s.remoteClosed){
			refusal = Codes.STREAM_CLOSED;
		}else if((flags & Flags.END_STREAM) == 0){
			// 请求尾部必须结束流。
			refusal = Codes.PROTOCOL_ERROR;
		}
		// Refusals wait for endBlock because the block must still be decoded to keep the HPACK
		// decoder in step.
		blockStreamId = streamId;
		blockEndStream = (flags & Flags.END_STREAM) != 0;
		blockRefusal = refusal;
		blockLength = 0;
		appendBlock(data, start, range[1] - start);
		if((flags & Flags.END_HEADERS) != 0){
			endBlock();
		}
	}

	private void appendBlock(byte[] data, int offset, int length) throws Http2Error{
		if(blockLength + length > headerBlock.length){
			// 不解码头部块就无法保持HPACK状态。
			throw connectionError(Codes.COMPRESSION_ERROR);
		}
		System.arraycopy(data, offset, headerBlock, blockLength, length);
		blockLength += length;
	}

	private void endBlock() throws Exception{
		int streamId = blockStreamId;
		// Cleared first, since the stream errors thrown below let the connection continue.
		blockStreamId = 0;
		final ArrayList<byte[]> fields = new ArrayList<byte[]>();
		if(!decoder.decode(headerBlock, 0, blockLength, (name, value) -> {
			fields.add(name);
			fields.add(value);
		})){
			throw connectionError(Codes.COMPRESSION_ERROR);
		}
		if(debugging()){
			StringBuilder text = new StringBuilder();
			// fields alternates name and value.
			for(int i = 0; i < fields.size(); i += 2){
				text.append(new String(fields.get(i), StandardCharsets.ISO_8859_1)).append(": ")
						.append(new String(fields.get(i + 1), StandardCharsets.ISO_8859_1)).append("\r\n");
			}
			worker.getDebugOutputer().outputRequest(socket.hashCode(), text.toString());
			worker.getDebugOutputer().outputRequestDynamicTableState(socket.hashCode(), worker.getFormatter().formatDynamicTableState(decoder.getDynamicTable()));
		}
		if(blockRefusal != 0){
			throw new Http2Error(streamId, blockRefusal);
		}
		Stream s = streams.get(streamId);
		if(s != null){
			// 请求尾部：忽略其内容，请求结束。
			endOfRequest(s);
			return;
		}
		s = new Stream(streamId);
		s.parse(fields);
		streams.put(streamId, s);
		// Reaching requestMaxTimes sends GOAWAY once; streams already open are still served.
		if(++requestedTimes >= socketConfig.requestMaxTimes() && !goawaySent){
			goaway(Codes.NO_ERROR);
		}
		if(blockEndStream){
			endOfRequest(s);
		}
	}

	private void data(int flags, int streamId, byte[] data, int offset, int length) throws Exception{
		if(streamId == 0 || streamId > lastStreamId){
			throw connectionError(Codes.PROTOCOL_ERROR);
		}
		// Debited before unpadding and before the stream lookup, so padding and frames for closed
		// streams count too.
		receiveWindow -= length;
		if(receiveWindow < 0){
			throw connectionError(Codes.FLOW_CONTROL_ERROR);
		}
		if(length > 0){
			// The connection window is refilled at once, with one WINDOW_UPDATE per non-empty
			// frame.
			writeFrame(13, () -> windowWriter.write(out, 0, length));
			receiveWindow += length;
		}
		int[] range = unpad(flags, data, offset, length);
		Stream s = streams.get(streamId);
		if(s == null){
			// 已关闭的流：忽略。
			return;
		}
		if(s.remoteClosed){
			throw new Http2Error(streamId, Codes.STREAM_CLOSED);
		}
		s.receiveWindow -= length;
		if(s.receiveWindow < 0){
			throw new Http2Error(streamId, Codes.FLOW_CONTROL_ERROR);
		}
		s.append(data, range[0], range[1] - range[0]);
		if((flags & Flags.END_STREAM) != 0){
			endOfRequest(s);
		}else if(length > 0 && s.response == null){
			// The stream window is refilled only until a response exists.
			writeFrame(13, () -> windowWriter.write(out, streamId, length));
			s.receiveWindow += length;
		}
	}

	private void endOfRequest(Stream s) throws Exception{
		s.remoteClosed = true;
		// A content-length mismatch is a stream error only when no error status is set.
		if(s.declaredLength >= 0 && s.declaredLength != s.bodyLength && s.errorStatus == 0){
			throw new Http2Error(s.id, Codes.PROTOCOL_ERROR);
		}
		s.dispatch();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="发送帧">
	// 保证发送缓冲区有n字节的空间：先写出到套接字，仍不够时扩大缓冲区。
	private void ensureRoom(int n){
		if(out.remaining() < n){
			// Sends what the socket will take first, and grows only if that is not enough; the
			// buffer never shrinks.
			drain();
			if(out.remaining() < n){
				// For example, position 100 and n 200 give a 1324-byte buffer.
				ByteBuffer bigger = ByteBuffer.allocate(out.position() + n + 1024);
				out.flip();
				bigger.put(out);
				out = bigger;
			}
		}
	}

	// 在发送缓冲区中写入一个帧（最多n字节）并输出它的调试文本。
	private void writeFrame(int n, Runnable writer){
		// n is an upper bound on the frame size, not its exact length.
		ensureRoom(n);
		int start = out.position();
		writer.run();
		sent(start);
	}

	// 把发送缓冲区的内容写到套接字；剩余的内容等待套接字可写。
	private void drain(){
		if(socket == null){
			return;
		}
		out.flip();
		int n = out.hasRemaining() ? socket.write(out) : 0;
		out.compact();
		// A failed write closes the connection and discards the unsent bytes.
		if(n < 0){
			closed = true;
			out.clear();
		}
		if(key != null && key.isValid()){
			// Write interest is set only while bytes remain, so the selector calls back when the
			// socket can take more.
			key.interestOps(out.position() > 0 ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
		}
	}

	private void resetStream(int streamId, int code){
		streams.remove(streamId);
		writeFrame(13, () -> rstWriter.write(out, streamId, code));
	}

	private void goaway(int code){
		goawaySent = true;
		// 17 is the 9-byte header plus the last stream id and the error code.
		ensureRoom(17);
		goawayWriter.send(lastStreamId, code, socket, out, debugging() ? worker.getDebugOutputer() : null, worker.getFormatter());
	}

	// 是否有调试输出者上下文。
	private boolean debugging(){
		return worker != null && worker.getDebugOutputer().get() != null;
	}

	// 输出从start开始写入发送缓冲区的帧。
	private void sent(int start){
		if(debugging() && out.position() >= start + 9){
			byte[] a = out.array();
			worker.getDebugOutputer().outputSendingFrame(socket.hashCode(), describe(a[start + 3] & 0xFF, a[start + 4] & 0xFF,
					ByteBuffer.wrap(a, start + 5, 4).getInt() & 0x7FFFFFFF, a, start + 9, out.position() - start - 9));
		}
	}

	// 帧的调试文本；负载不完整时缺少的字段为-1。
	private String describe(int type, int flags, int streamId, byte[] data, int offset, int length){
		FrameDebugStringCreator f = worker.getFormatter();
		// wrap keeps array indexing, so the absolute gets below use offset directly.
		ByteBuffer b = ByteBuffer.wrap(data, offset, length);
		int pad = (flags & Flags.PADDED) != 0 && (type == Codes.DATA || type == Codes.HEADERS || type == Codes.PUSH_PROMISE) && length > 0 ? b.get(offset) & 0xFF : -1;
		int p = pad >= 0 ? 1 : 0;
		// For example, length 20 with pad 3 leaves 16.
		int rest = length - p - Math.max(pad, 0);
		switch(type){
		case Codes.DATA:
			return f.formatData(flags, streamId, length, pad);
		case Codes.HEADERS:
			if((flags & Flags.PRIORITY) != 0 && length >= p + 5){
				// The top bit of the dependency is the exclusive flag; the weight on the wire is
				// one less than its value.
				return f.formatHeaders(flags, streamId, pad, b.get(offset + p) < 0 ? 1 : 0,
						b.getInt(offset + p) & 0x7FFFFFFF, (b.get(offset + p + 4) & 0xFF) + 1, rest - 5);
			}
			return f.formatHeaders(flags, streamId, pad, -1, -1, -1, rest);
		case Codes.PRIORITY:
			return length < 5 ? f.formatPriority(flags, streamId, false, -1, -1)
					: f.formatPriority(flags, streamId, b.get(offset) < 0, b.getInt(offset) & 0x7FFFFFFF, (b.get(offset + 4) & 0xFF) + 1);
		case Codes.RST_STREAM:
			return f.formatRstStream(streamId, length < 4 ? -1 : b.getInt(offset));
		case Codes.SETTINGS:
			int[] ids = new int[length / 6];
			int[] values = new int[ids.length];
			for(int i = 0; i < ids.length; i++){
				ids[i] = b.getShort(offset + i * 6) & 0xFFFF;
				values[i] = b.getInt(offset + i * 6 + 2);
			}
			return f.formatSettings(flags, streamId, ids, values);
		case Codes.PUSH_PROMISE:
			return f.formatPushPromise(flags, streamId, length < p + 4 ? -1 : b.getInt(offset + p) & 0x7FFFFFFF, rest - 4);
		case Codes.PING:
			return f.formatPing(flags, streamId, length);
		case Codes.GOAWAY:
			return length < 8 ? f.formatGoaway(flags, streamId, -1, -1, -1)
					: f.formatGoaway(flags, streamId, b.getInt(offset) & 0x7FFFFFFF, b.getInt(offset + 4), length - 8);
		case Codes.WINDOW_UPDATE:
			return f.formatWindowUpdate(flags, streamId, length < 4 ? -1 : b.getInt(offset) & 0x7FFFFFFF);
		case Codes.CONTINUATION:
			return f.formatContinuation(flags, streamId, length);
		default:
			return "{\"frameType\": " + type + ", \"length\": " + length + "}";
		}
	}

	private void connectionFailed(int code){
		goaway(code);
		closed = true;
	}

	/**
	 * 按流量控制窗口发送各流已准备好的响应，然后写出发送缓冲区。
	 */
	public void flush(){
		// Iterates a copy, since send() can remove streams during the loop.
		for(Stream s : new ArrayList<Stream>(streams.values())){
			if(closed){
				return;
			}
			s.send();
		}
		drain();
		// Closes only after a GOAWAY in either direction, with no open streams and an empty send
		// buffer.
		if((goawaySent || peerGoaway) && streams.isEmpty() && out.position() == 0){
			closed = true;
		}
	}
	//</editor-fold>

	/**
	 * http2流：一个请求与它的响应。
	 */
	public class Stream{
		private final int id;
		private boolean remoteClosed = false;
		/**
		 * Taken from the peer's setting when the stream is created.
		 */
		private long sendWindow = peerInitialWindowSize;
		/**
		 * The server's SETTINGS never change the initial window, so the default applies.
		 */
		private long receiveWindow = DEFAULT_WINDOW;
		private String method = null;
		private String scheme = null;
		private String authority = null;
		private URIParser uri = null;
		private final ArrayList<RequestHeader> headers = new ArrayList<RequestHeader>();
		private long declaredLength = -1;
		private byte[] body = new byte[0];
		private int bodyLength = 0;
		// 请求错误时的状态码（0表示没有错误）。
		private int errorStatus = 0;
		private HTTPResponseImpl response = null;
		private boolean headersSent = false;
		private boolean complete = false;
		private boolean endSent = false;
		private byte[] pending = new byte[0];
		private int pendingStart = 0;
		private int pendingEnd = 0;
		// 最近一个在本流上承诺推送、还未结束的流。
		private Stream promised = null;

		private Stream(int id){
			this.id = id;
		}

		// 检查并取出请求头部；畸形请求是流错误。
		private void parse(ArrayList<byte[]> fields) throws Http2Error{
			String path = null;
			boolean regular = false;
			for(int i = 0; i < fields.size(); i += 2){
				String name = new String(fields.get(i), StandardCharsets.ISO_8859_1);
				String value = new String(fields.get(i + 1), StandardCharsets.ISO_8859_1);
				if(name.startsWith(":")){
					// Pseudo-headers must all come before regular ones; repeated and unknown ones
					// are rejected.
					if(regular){
						throw new Http2Error(id, Codes.PROTOCOL_ERROR);
					}
					if(name.equals(":method") && method == null){
						method = value;
					}else if(name.equals(":scheme") && scheme == null){
						scheme = value;
					}else if(name.equals(":authority") && authority == null){
						authority = value;
					}else if(name.equals(":path") && path == null){
						path = value;
					}else{
						throw new Http2Error(id, Codes.PROTOCOL_ERROR);
					}
					continue;
				}
				regular = true;
				// Names must be lowercase, connection-specific headers are banned, and te may only
				// be "trailers".
				if(!name.equals(name.toLowerCase()) || CONNECTION_HEADERS.contains(name)
						|| (name.equals("te") && !value.equals("trailers"))){
					throw new Http2Error(id, Codes.PROTOCOL_ERROR);
				}
				if(name.equals("content-length")){
					try{
						declaredLength = Long.parseLong(value);
					}catch(NumberFormatException e){
						throw new Http2Error(id, Codes.PROTOCOL_ERROR);
					}
				}
				headers.add(new RequestHeaderImpl(fields.get(i), fields.get(i + 1)));
			}
			if(method == null || scheme == null || path == null || path.length() == 0){
				throw new Http2Error(id, Codes.PROTOCOL_ERROR);
			}
			// A bad path still gets a response: 414 when a component is too long, otherwise 400.
			if(!parseURI(path)){
				int result = uri.getParsingResult();
				errorStatus = result == URIParser.ParsingResults.PATH_COMPONENT_TOO_LONG
						|| result == URIParser.ParsingResults.QUERY_COMPONENT_TOO_LONG ? 414 : 400;
			}
		}

		// 以本流的:scheme与:authority解析:path。
		private boolean parseURI(String path){
			uri = new URIParserImpl(config.getURIParser().pathMaxLength(), config.getURIParser().queryMaxLength());
			String text = authority == null ? path : scheme + "://" + authority + path;
			return uri.parse(text.getBytes(StandardCharsets.ISO_8859_1));
		}

		// 追加请求负载主体；超出PayloadBodyBufferSize时以413答复。
		private void append(byte[] data, int offset, int length) throws Exception{
			if(declaredLength >= 0 && bodyLength + length > declaredLength){
				throw new Http2Error(id, Codes.PROTOCOL_ERROR);
			}
			// After an error, bytes are counted but not stored, so the length check still works.
			if(errorStatus != 0){
				bodyLength += length;
				return;
			}
			if(bodyLength + length > config.getHTTPRequest().payloadBodyBufferSize()){
				errorStatus = 413;
				dispatch();
				return;
			}
			if(bodyLength + length > body.length){
				// The buffer doubles plus 1024, capped at PayloadBodyBufferSize; for example, an
				// empty body given 100 bytes grows to 1024.
				body = java.util.Arrays.copyOf(body, Math.min(config.getHTTPRequest().payloadBodyBufferSize(),
						Math.max(bodyLength + length, body.length * 2 + 1024)));
			}
			System.arraycopy(data, offset, body, bodyLength, length);
			bodyLength += length;
		}

		// 请求完整（或出错）时交给工作线程处理。
		private void dispatch(){
			// Runs only once per stream.
			if(response != null){
				return;
			}
			response = new HTTPResponseImpl(this);
			HTTPRequestImpl request = new HTTPRequestImpl(method, uri, headers.toArray(new RequestHeader[0]), body, bodyLength);
			if(!worker.dispatch(request, response, errorStatus)){
				resetStream(id, Codes.INTERNAL_ERROR);
				return;
			}
			// complete is set only after worker.dispatch returns, so sendBody works during that
			// call and throws afterwards.
			complete = true;
			body = null;
			send();
		}

		public boolean isPushEnabled(){
			return pushEnabled;
		}

		/**
		 * 服务器推送(RFC 9113 8.4)：先结束上一个被推送的响应，然后在本流上发送PUSH_PROMISE帧，
		 * 被推送的请求是GET方法、本流请求的:scheme与:authority和:path为request，保留下一个偶数流标识符。
		 */
		public PushResult promise(byte[] request){
			// Only one pushed response per stream is open at a time.
			endPromise();
			if(!pushEnabled){
				return PushResult.PUSH_DISABLED;
			}
			// Pushed ids run 2, 4, 6; an id is reserved only once the promise is sent.
			Stream s = new Stream(lastPromisedId + 2);
			s.method = "GET";
			s.scheme = scheme;
			s.authority = authority;
			String path = new String(request, StandardCharsets.ISO_8859_1);
			if(path.length() == 0 || !s.parseURI(path)){
				return PushResult.INVALID_URI;
			}
			int count = 0;
			for(int key : streams.keySet()){
				// Counts the open even (pushed) streams against the client's limit.
				count += 1 - (key & 1);
			}
			if(count >= peerMaxConcurrentStreams){
				return PushResult.CONCURRENT_STREAMS_EXCEEDED;
			}
			ArrayList<ResponseHeader> list = new ArrayList<ResponseHeader>();
			try{
				list.add(ResponseHeaderCreater.create(StaticName.method, "GET"));
				list.add(ResponseHeaderCreater.create(StaticName.scheme, scheme));
				if(authority != null){
					list.add(ResponseHeaderCreater.create(StaticName.authority, authority));
				}
				list.add(ResponseHeaderCreater.create(StaticName.path, path));
			}catch(Exception e){
				return PushResult.INVALID_URI;
			}
			int end = encoder.encodeRequest(list.toArray(new ResponseHeader[0]), list.size(), encodedBlock, 0);
			// The promised id takes 4 more bytes, and the whole block must fit one PUSH_PROMISE
			// frame.
			if(end <= 0 || end + 4 > peerMaxFrameSize){
				// 编码失败后HPACK状态不再一致（与响应头部相同）。
				connectionFailed(Codes.INTERNAL_ERROR);
				return PushResult.INVALID_URI;
			}
			lastPromisedId = s.id;
			// The client sends nothing on a pushed stream, so it starts remote-closed.
			s.remoteClosed = true;
			s.response = new HTTPResponseImpl(s);
			streams.put(s.id, s);
			// 13 is the 9-byte header plus the 4-byte promised id.
			writeFrame(end + 13, () -> pushWriter.write(out, true, id, s.id, encodedBlock, 0, end));
			promised = s;
			return PushResult.PROMISED;
		}

		/**
		 * 在本流上承诺推送的流的响应；没有时为null。
		 */
		public HTTPResponseImpl getPromisedResponse(){
			return promised == null ? null : promised.response;
		}

		/**
		 * 结束被推送的响应并尽量发送。
		 */
		public void endPromise(){
			if(promised != null){
				promised.complete = true;
				promised.send();
				promised = null;
			}
		}

		public boolean isHeadersSent(){
			return headersSent;
		}

		/**
		 * 加入响应负载主体并尽量发送。
		 */
		public void sendBody(byte[] data, int offset, int length) throws Exception{
			// Rejected once the response is complete, the stream is gone, or the connection is
			// closed.
			if(complete || !streams.containsKey(id) || closed){
				throw new Exception("流已结束。");
			}
			if(method.equals("HEAD")){
				// HEAD请求的响应没有负载主体。
				return;
			}
			if(pendingEnd + length > pending.length){
				// Moves unsent bytes to the front; for example, 200 left plus 900 more in a
				// 1000-byte array gives a 2000-byte array.
				int rest = pendingEnd - pendingStart;
				byte[] bigger = new byte[Math.max(rest + length, pending.length * 2)];
				System.arraycopy(pending, pendingStart, bigger, 0, rest);
				pending = bigger;
				pendingStart = 0;
				pendingEnd = rest;
			}
			System.arraycopy(data, offset, pending, pendingEnd, length);
			pendingEnd += length;
			send();
			drain();
		}

		// 发送响应头部与流量控制窗口允许的负载主体。
		private void send(){
			if(!streams.containsKey(id)){
				return;
			}
			if(!headersSent){
				// Headers wait for body bytes or completion, so a response with no body can carry
				// END_STREAM on its HEADERS frame.
				if(!complete && pendingEnd == pendingStart){
					return;
				}
				if(!sendHeaders(complete && pendingEnd == pendingStart)){
					// 编码失败后HPACK状态不再一致。
					connectionFailed(Codes.INTERNAL_ERROR);
					return;
				}
			}
			while(!endSent && pendingEnd > pendingStart && ConnectionState.this.sendWindow > 0 && sendWindow > 0){
				// Limited by both windows, the peer's max frame size and the configured sending
				// maximum.
				int n = (int)Math.min(Math.min(pendingEnd - pendingStart, ConnectionState.this.sendWindow),
						Math.min(sendWindow, Math.min(peerMaxFrameSize, config.getSendingFrameMaxSize())));
				if(out.remaining() < n + 9){
					drain();
					// Sends what fits after draining; the rest waits for the next flush.
					n = Math.min(n, out.remaining() - 9);
					if(n <= 0){
						return;
					}
				}
				boolean end = complete && n == pendingEnd - pendingStart;
				int start = out.position();
				dataWriter.write(out, end, id, pending, pendingStart, pendingStart + n);
				sent(start);
				pendingStart += n;
				ConnectionState.this.sendWindow -= n;
				sendWindow -= n;
				endSent = end;
			}
			if(complete && !endSent && pendingEnd == pendingStart){
				// When all body bytes were sent before completion, an empty DATA frame ends the
				// stream.
				writeFrame(9, () -> dataWriter.writeEndStream(out, id));
				endSent = true;
			}
			if(endSent){
				streams.remove(id);
				if(!remoteClosed){
					// The client is still sending; NO_ERROR asks it to stop without failing the
					// request.
					resetStream(id, Codes.NO_ERROR);
				}
			}
		}

		private boolean sendHeaders(boolean endStream){
			ResponseHeader[] list = new ResponseHeader[response.getHeaderCount()];
			for(int i = 0; i < list.length; i++){
				list[i] = response.getHeader(i);
			}
			// Set before encoding so a failed encode is not retried.
			headersSent = true;
			int end;
			try{
				end = encoder.encode(response.getStatusCode(), list, list.length, encodedBlock, 0);
			}catch(RuntimeException e){
				return false;
			}
			// The block must fit one HEADERS frame, because no CONTINUATION is written.
			if(end <= 0 || end > peerMaxFrameSize){
				return false;
			}
			if(debugging()){
				StringBuilder text = new StringBuilder(":status: " + response.getStatusCode() + "\r\n");
				for(ResponseHeader h : list){
					text.append(h.getStaticName() != null ? h.getStaticName().getName() : h.getName()).append(": ").append(h.getValue()).append("\r\n");
				}
				worker.getDebugOutputer().outputResponse(socket.hashCode(), text.toString());
				worker.getDebugOutputer().outputResponseDynamicTableState(socket.hashCode(), worker.getFormatter().formatDynamicTableState(encoder.getDynamicTable()));
			}
			int length = end;
			writeFrame(length + 9, () -> headersWriter.write(out, true, endStream, false, false, id, false, 0, 0, encodedBlock, 0, length, null, 0, 0));
			endSent = endStream;
			return true;
		}
	}
}
