package qhs.codec;

import qhs.interfaces.ConnListener;
import qhs.interfaces.Connection;
import qhs.interfaces.WebSocketListener;
import qhs.interfaces.WebSocketStream;
import app.core.ClientChannel;
import app.core.FrameDebugStringCreator;
import app.core.ConfigApplier;
import app.core.LogSink;

public class WebSocketConnection implements qhs.core.WebSocketConnection {
	// =============================================================
	// 常量
	private final String closedMessage = "连接已关闭。";

	private final String nullListenerMessage = "listener == null";

	// =============================================================
	// 字段

	/**
	 * 连接是否已关闭
	 */
	private boolean closed = false;

	/**
	 * 会话配置对象
	 */
	private SessionConfig session = null;

	/**
	 * 应用配置用连接信道
	 */
	private ClientChannel channel = null;

	private ThreadBufferPool bufferPool = null;
	
	private LogSink logSink = null;
	
	private FrameDebugStringCreator formatter = null;

	/**
	 * 连接的事件监听器
	 */
	private ConnListener[] listeners = new ConnListener[0]; // 不是null

	/**
	 * 连接的用户自定义对象
	 */
	private Object userObject = null;

	// =============================================================
	// 方法
	/**
	 * 初始化连接对象
	 * 
	 * @param session 会话配置对象
	 * @param bufferPool 线程缓冲池
	 * @param logSink 请求回调服务
	 * @param formatter 选项回调服务
	 */
	synchronized public void init(SessionConfig session, ThreadBufferPool bufferPool, 
			LogSink logSink, FrameDebugStringCreator formatter) {

		this.session = session;
		// The channel is kept apart from the session so that isClosed can still answer after close
		// drops the session.
		this.channel = session.getHandler();
		this.bufferPool = bufferPool;
		this.logSink = logSink;
		this.formatter = formatter;
	}
	
	@Override
	synchronized public char[] getServerAddress() {
		
        if (this.closed) 
            throw new IllegalStateException(this.closedMessage);
        
		return this.session.getHandler().getRemoteAddress().toCharArray();
	}

	@Override
	synchronized public int getServerPort() {
		
        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        
		return this.session.getHandler().getRemotePort();
	}

	@Override
	synchronized public char[] getClientAddress() {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        
		return this.session.getHandler().getLocalAddress().toCharArray();
	}


	@Override
	synchronized public void close() {

        // A second close returns here, so the close event and listener calls happen at most once.
        if (this.closed)
            return;
        
        StreamManager sm = this.session.cache;
        if (sm != null) {
        	for (WebSocketStream stream : sm.getWebSocketStreams()) {
                try {
                	// A failing stream is ignored so the remaining streams still close.
                	stream.close();
                } 
                catch (Throwable cause) {
                }
        	}
        }

        // The steps run in a fixed order: streams close, the flag is set, the connection is read,
        // the close event goes out, and listeners are told. The session is cleared last because
        // getConnection and the dispatch still need it. Once the flag is set, the guarded getters
        // throw, so they cannot be used from inside a closed callback.
        this.closed = true;
        Connection connection = this.session.getConnection();
        this.session.eventHandler.dispatchClosed(0, 0, this.session.getHandler(), 
        		this.bufferPool.getThreadBuffer(), this.logSink, this.formatter);
        for (ConnListener listener : this.listeners) {
            try {
            	// A throwing listener is ignored so every other listener is still notified.
            	listener.closed(connection);
            } 
            catch (Throwable cause) {
            }
        }
        this.session = null;
    }
	
	@Override
	synchronized public boolean isClosed() {

        if (this.closed)
            return true;
        if (this.channel != null)
            return this.channel.isClosed();
        // Before init there is neither a flag nor a channel, and that state counts as closed.
        return true;
    }
	
	@Override
	synchronized public int getRequestedTimes() {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        
        return this.session.getRetryCount();
    }

	@Override
	synchronized public int getRequestMaxTimes() {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        
        return this.session.getRemaining();
    }

	@Override
	synchronized public void incRequestMaxTimes(int value) {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);

        this.session.increaseRemaining(value);
    }


	@Override
	synchronized public void addListener(ConnListener listener) {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        if (listener == null)
            throw new NullPointerException(this.nullListenerMessage);

        for (ConnListener cl : this.listeners) {
            if (cl == listener) 
                return;
        }
        // The array is replaced rather than edited, and a listener already present by identity is
        // not added again. Two listeners become a new array of three, with the new one last.
        ConnListener[] x = new ConnListener[this.listeners.length + 1];
        for (int i = 0; i < this.listeners.length; i++) 
            x[i + 0] = this.listeners[i];
        x[x.length - 1] = listener;
        this.listeners = x;
    }


	@Override
	synchronized public void removeListener(ConnListener listener) {

        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        if (listener == null)
            throw new NullPointerException(this.nullListenerMessage);
        
        for (int i = 0; i < this.listeners.length; i++) {
            if (this.listeners[i] != listener)
            	continue;
            // Only the first identical listener is removed, and order is kept, so three become
            // two. An unknown listener leaves the array unchanged.
            ConnListener[] x = new ConnListener[this.listeners.length - 1];
            for (int j = 0, k = 0; j < this.listeners.length; j++) {
                if (j == i)
                	continue;
                x[k++] = this.listeners[j];
            }
            this.listeners = x;
            return;
        }
    }


	@Override
	synchronized public ConnListener[] getListeners() {
		
        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
        
        // This returns a copy, so callers cannot change the internal array.
        return this.listeners.clone();
	}

	
	@Override
	synchronized public WebSocketStream[] getWebSocketStreams() {
		
        if (this.closed)
            throw new IllegalStateException(this.closedMessage);
       
        return this.session.cache.getWebSocketStreams();
	}
	

    @Override
    synchronized public Object getUserObject() {

        // There is no closed check, so the user object stays readable and settable after close.
        return this.userObject;
    }

    @Override
    synchronized public void setUserObject(Object value) {

        this.userObject = value;
    }

    
	// =============================================================
	// 帮助方法
	synchronized public SessionConfig getSession() {

		// This returns null after close.
		return this.session;
	}

	synchronized public void accept(ConfigApplier applier) throws Throwable {

		applier.apply(this);
	}
	
	// =============================================================
	// WebSocket 服务
	// =============================================================
	@Override
	synchronized public Connection upgrade(WebSocketStream stream) {
		
		return stream.getConnection();
	}

	@Override
	synchronized public int getFrameCount(WebSocketStream stream) {

		return stream.getStreamIdentifier();
	}
	
	@Override
	synchronized public void closeStream(WebSocketStream stream) {

		stream.close();
	}
	
	@Override
	synchronized public boolean isStreamOpen(WebSocketStream stream) {
		
		return stream.isClosed();
	}

	@Override
	synchronized public void onOpenFrame(WebSocketStream stream, WebSocketListener listener, byte[] workBuf) 
			throws Throwable {
		
		stream.read(listener, workBuf);
	}

	@Override
	synchronized public void sendTextRange(WebSocketStream stream, byte[] buffer, int offset, int length) throws Throwable {
		
		stream.writeText(buffer, offset, length);
	}

	@Override
	synchronized public void sendPing(WebSocketStream stream, byte[] buffer) throws Throwable {
		
		stream.writeText(buffer);
	}

	@Override
	synchronized public void sendText(WebSocketStream stream, byte[] buffer, int offset, int length) throws Throwable {
		
		stream.writeBinary(buffer, offset, length);
	}

	@Override
	synchronized public void sendPong(WebSocketStream stream, byte[] buffer) throws Throwable {
		
		stream.writeBinary(buffer);
	}

	@Override
	synchronized public void setAttachment(WebSocketStream stream, Object data) {

		stream.setUserObject(data);
	}
	
	@Override
	synchronized public Object getAttachment(WebSocketStream stream) {
		
		return stream.getUserObject();
	}


}
