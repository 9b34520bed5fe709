package qhs.sys;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.LogSink;
import app.core.FrameDebugStringCreator;
import app.core.ThreadHolder;
import qhs.codec.HtmlErrorResponder;
import qhs.codec.JsonFrameFormatter;
import qhs.codec.KeyQueue;
import qhs.codec.StackTraces;
import qhs.codec.ValueMatcher;
import qhs.config.MediaTypeArray;
import qhs.config.MediaTypeInitial;
import qhs.core.LineWriter;
import qhs.impl.HTTPRequestImpl;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.PathConverterImpl;
import qhs.impl.ResponseHeader_date_Impl;
import qhs.impl.ResponseHeader_etag_Impl;
import qhs.impl.ResponseHeader_last_modified_Impl;
import qhs.impl.ThreadContextImpl;
import qhs.impl.outer.ErrorResponseCreater;
import qhs.impl.outer.URLRewriter;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModuleNode;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.ThreadState;
import qhs.utils.DateParser;
import qhs.connection.ConnectionState;

/**
 * 工作线程：用自己的选择器处理分配给它的连接，并在本线程中处理请求：
 * 请求路径等于服务模块ID时调用该模块，否则发送DocumentRoot下的文件；出错时发送错误答复。<br>
 */
public class WorkerThread extends Thread implements ThreadHolder{

	// 扩展名到媒体类型。
	private static final HashMap<String, String> MEDIA_TYPES = new HashMap<String, String>();
	static{
		// Extensions are comma-separated and trimmed. A later type replaces an earlier one for the
		// same extension.
		for(MediaTypeInitial type : new MediaTypeArray().get()){
			for(String ext : type.getExtNames().split(",")){
				MEDIA_TYPES.put(ext.trim(), type.getType());
			}
		}
	}

	private final ServerStatus serverStatus;
	private final ThreadState threadState;
	private final ServiceModulePool modules;
	private final String documentRoot;
	private final URLRewriter urlRewriter;
	private final ErrorResponseCreater errorResponseCreater;
	private final LogSink debugOutputer;
	private final FrameDebugStringCreator formatter = new JsonFrameFormatter();
	private final LineWriter writer;
	private final HtmlErrorResponder htmlErrorResponder = new HtmlErrorResponder();
	private final PathConverterImpl pathConverter = new PathConverterImpl();
	private final ValueMatcher valueMatcher = new ValueMatcher();
	private final DateParser dateParser = new DateParser();
	private final Selector selector;
	private final ThreadContextImpl context;
	private final qhs.interfaces.ThreadContext outerContext;
	private final KeyQueue<SelectionKey> keyQueue = new KeyQueue<SelectionKey>();
	// 接收线程新分配的连接。
	private final ArrayList<ConnectionState> added = new ArrayList<ConnectionState>();

	// 最近一次错误的原因。
	private String reason = null;

	/**
	 * @param writer 输出记录，可用为null。
	 */
	public WorkerThread(ServerStatus serverStatus, ThreadState threadState, ServiceModulePool modules,
			String documentRoot, URLRewriter urlRewriter, ErrorResponseCreater errorResponseCreater,
			LogSink debugOutputer, LineWriter writer) throws Exception{
		this.serverStatus = serverStatus;
		this.threadState = threadState;
		this.modules = modules;
		this.documentRoot = documentRoot;
		this.urlRewriter = urlRewriter;
		this.errorResponseCreater = errorResponseCreater;
		this.debugOutputer = debugOutputer;
		this.writer = writer;
		this.selector = Selector.open();
		// The 8192-byte temp buffer is also the read buffer sendFile uses for file bodies.
		this.context = new ThreadContextImpl(serverStatus, 8192);
		this.outerContext = new qhs.impl.outer.ThreadContext(context);
	}

	@Override
	public ThreadState getThreadState(){
		return threadState;
	}

	/**
	 * 调试输出者与帧文本的格式化器（供连接输出帧与动态表状态）。
	 */
	public LogSink getDebugOutputer(){
		return debugOutputer;
	}

	public FrameDebugStringCreator getFormatter(){
		return formatter;
	}

	/**
	 * 把连接交给本线程处理（由接收线程调用）。
	 */
	public void add(ConnectionState connection){
		// Called from the accept thread. wakeup makes the pending select(200) return at once, so
		// the new connection is started without waiting.
		synchronized(added){
			added.add(connection);
		}
		selector.wakeup();
	}

	private ConnectionState[] takeAdded(){
		synchronized(added){
			// Copied and cleared under the lock, so a connection added meanwhile is taken on the
			// next round, not lost.
			ConnectionState[] list = added.toArray(new ConnectionState[0]);
			added.clear();
			return list;
		}
	}

	@Override
	public void run(){
		Thread.currentThread().setName("qhs-worker");
		threadState.toWait();
		try{
			while(!serverStatus.isServerExiting()){
				for(ConnectionState connection : takeAdded()){
					connection.start(this, selector);
				}
				// The 200 ms timeout bounds how long the loop takes to notice that the server is
				// exiting.
				selector.select(200);
				keyQueue.load(selector.selectedKeys().iterator());
				while(keyQueue.hasNext()){
					((ConnectionState)keyQueue.next().attachment()).selected();
				}
			}
		}catch(Throwable e){
			if(writer != null){
				writer.writeLine("错误：工作线程异常终止：\r\n" + StackTraces.stackTraceToString(e));
			}
		}finally{
			// 终止运行：向各连接发送GOAWAY并关闭。
			for(SelectionKey key : selector.keys().toArray(new SelectionKey[0])){
				((ConnectionState)key.attachment()).shutdown();
			}
			// Connections handed over but never started have no selection key, so only their
			// sockets are closed.
			for(ConnectionState connection : takeAdded()){
				connection.getSocket().close();
			}
			try{
				selector.close();
			}catch(Exception ignore){
			}
			// Marked terminated last, after every connection and the selector are closed.
			threadState.setTerminated();
		}
	}

	/**
	 * 处理一个请求；errorStatus不为0时以该状态码发送错误答复。
	 * @return 不能完成响应（已发送响应头部后出错）时返回false。
	 */
	public boolean dispatch(HTTPRequestImpl request, HTTPResponseImpl response, int errorStatus){
		// Set before anything else: 413 and 414 get their own text, every other code (including 0)
		// the generic one. A 500 or sendFile may overwrite it later.
		reason = errorStatus == 413 ? "请求的负载主体太大。" : errorStatus == 414 ? "请求的URI太长。" : "无效的请求。";
		if(errorStatus == 0){
			char[] id = null;
			// The context is set before the rewriter runs, so the rewriter sees this request. The
			// finally always clears it.
			context.set(request, response);
			try{
				// URL重写器可以改变请求URI，由改变后的路径决定服务模块或文件。
				urlRewriter.rewrite(outerContext, new qhs.impl.outer.URIParser(request.getURIParser()));
				byte[] path = request.getRequestURI().getPath(true);
				id = new String(path, StandardCharsets.UTF_8).toCharArray();
				// An empty path never looks up a module and goes to the file branch.
				ServiceModuleNode node = id.length == 0 ? null : modules.find(id, 0, id.length);
				if(node != null){
					// 客户端允许服务器推送时先调用服务模块的push方法。
					try{
						// push runs only when the client allows it. The finally ends pushing and
						// the promise even if push throws, and invoke runs afterwards.
						if(context.setPushing(true)){
							node.getContext().push(outerContext);
						}
					}finally{
						context.setPushing(false);
					}
					node.getContext().invoke(outerContext);
				}else{
					errorStatus = sendFile(path, request, response);
				}
			}catch(Throwable e){
				// Any throwable from the rewriter, a module or file sending becomes a 500 with its
				// own reason.
				errorStatus = 500;
				reason = "服务器内部错误。";
				if(writer != null){
					writer.writeLine("错误：处理“" + (id == null ? "" : new String(id)) + "”请求时抛出异常：\r\n" + StackTraces.stackTraceToString(e));
				}
			}finally{
				context.set(null, null);
			}
		}
		if(errorStatus == 0){
			return true;
		}
		ErrorReasonImpl errorReason = new ErrorReasonImpl();
		errorReason.set(reason);
		// For an error the headers are cleared first. The built-in HTML page is used only when the
		// configured creator returns false, and a throw here gives false.
		context.set(request, response);
		try{
			response.clearHeaders();
			response.setStatusCode(errorStatus);
			if(!errorResponseCreater.invoke(outerContext, errorReason)){
				htmlErrorResponder.invoke(outerContext, null, errorReason);
			}
			return true;
		}catch(Throwable e){
			return false;
		}finally{
			context.set(null, null);
		}
	}

	/**
	 * 发送DocumentRoot下的文件；返回0或错误状态码（同时设置reason）。
	 */
	private int sendFile(byte[] path, HTTPRequestImpl request, HTTPResponse response) throws Throwable{
		int length = path.length;
		// The path is checked, then reduced in place. A negative reduced length is rejected like a
		// failed check, with 403.
		if(!pathConverter.check(path, length) || (length = pathConverter.reduce(path, length)) < 0){
			reason = pathConverter.getErrorCodeString() + "。";
			return 403;
		}
		pathConverter.convertSeparators(path, length);
		// Only the first length bytes are used, since reduce may shorten the path.
		File file = new File(documentRoot, new String(path, 0, length, StandardCharsets.UTF_8));
		if(!file.exists()){
			reason = "请求的文件不存在。";
			return 404;
		}
		if(!file.isFile() || !file.canRead()){
			reason = "不能访问请求的资源。";
			return 403;
		}
		long lastModified = file.lastModified();
		// ino stays 0 where the unix:ino attribute is not supported.
		long ino = 0;
		try{
			ino = ((Number)Files.getAttribute(file.toPath(), "unix:ino")).longValue();
		}catch(Exception ignore){
		}
		ResponseHeader_date_Impl date = new ResponseHeader_date_Impl();
		date.setValue(System.currentTimeMillis());
		ResponseHeader_last_modified_Impl lastModifiedHeader = new ResponseHeader_last_modified_Impl();
		lastModifiedHeader.setValue(lastModified);
		ResponseHeader_etag_Impl etag = new ResponseHeader_etag_Impl();
		etag.setValue(ino, lastModified);
		// The validators are added before the conditional check, so a 304 carries them too.
		response.addHeader(date);
		response.addHeader(lastModifiedHeader);
		response.addHeader(etag);
		// If-None-Match与ETag（不含引号）比较；没有If-None-Match时才看If-Modified-Since。
		byte[] ifNoneMatch = request.getHeaderValue("if-none-match");
		byte[] ifModifiedSince = request.getHeaderValue("if-modified-since");
		boolean notModified;
		if(ifNoneMatch != null){
			byte[] tag = etag.getValue().getBytes(StandardCharsets.US_ASCII);
			// The pattern is the ETag without its first and last character, the quotes: "1a-2b"
			// becomes 1a-2b.
			valueMatcher.setPattern(tag, 1, tag.length - 2);
			// An empty If-None-Match never matches.
			notModified = ifNoneMatch.length > 0 && valueMatcher.scan(ifNoneMatch, 0, ifNoneMatch.length) == 0 && valueMatcher.isMatched();
		}else{
			DateParser.Date since = new DateParser.Date();
			// Compared in whole seconds: lastModified 5999 ms and since 5000 ms both give 5, so
			// the answer is 304.
			notModified = ifModifiedSince != null && dateParser.parse(since, ifModifiedSince, 0) == DateParser.ParsingResults.OK
					&& lastModified / 1000 <= since.getMilliseconds() / 1000;
		}
		if(notModified){
			response.setStatusCode(304);
			return 0;
		}
		String name = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is used as the extension. The
		// lookup is lowercased, and an unknown type falls back to application/octet-stream.
		String type = MEDIA_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		response.addHeader(ResponseHeaderCreater.create(StaticName.content_type, type == null ? "application/octet-stream" : type));
		response.addHeader(ResponseHeaderCreater.create(StaticName.content_length, Long.toString(file.length())));
		byte[] buffer = context.getTempByteBuffer();
		try(FileInputStream in = new FileInputStream(file)){
			int n;
			while((n = in.read(buffer)) > 0){
				response.tryToSendPartOfPayloadBody(buffer, 0, n);
			}
		}
		return 0;
	}
}
