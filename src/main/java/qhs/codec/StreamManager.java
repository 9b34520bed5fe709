/*
 * Keeps a fixed-capacity table of WebSocket streams keyed by stream identifier, plus a current
 * stream chosen by the select methods. Two parallel arrays hold, at the same index, a factory-made
 * session wrapped in FrameStreamWrapper and a WebSocketStreamAdapter over that session. Only the
 * first streamCount slots are filled and the rest are null. Every public method is synchronized on
 * the manager, and every select or remove first clears the current stream, so callers read it back
 * with getCurrentStream after selecting.
 */
package qhs.codec;

import qhs.impl.outer.Connection;
import qhs.interfaces.WebSocketStream;
import app.core.WebSocketSession;

/**
 * 管理Stream对象的集合。
 */
public class StreamManager {

    /**
     * This default factory, used by the shorter constructors, creates a HybiWriter for each new
     * stream.
     */
    public static class DefaultStreamFactory implements StreamFactory {
        @Override
        public WebSocketSession createStream(WebSocketConnection webSocketConnection, Connection connection, StreamManager manager, int streamIdentifier, FrameSettings settings) {
            return new HybiWriter(webSocketConnection, connection, manager, streamIdentifier, settings);
        }
    }

    public interface StreamFactory {
        WebSocketSession createStream(WebSocketConnection webSocketConnection, Connection connection, StreamManager manager, int streamIdentifier, FrameSettings settings);
    }


    private int streamCount = 0;
    /**
     * Indices 0 to streamCount-1 are filled without gaps, and each entry pairs with the same index
     * in webSocketStreams.
     */
    private final WebSocketSession[] sessions;
    private final WebSocketStream[] webSocketStreams;
    private final FrameSettings settings;
    // 当前正在处理的流，可以为null
    private WebSocketSession currentStream = null;
    private WebSocketStream currentWebSocketStream = null;

    private final StreamFactory factory;

    /**
     * maxWebSocketStreamCount fixes the capacity for the manager's whole lifetime; zero makes
     * every create attempt fail.
     */
    public StreamManager(StreamFactory factory, int maxWebSocketStreamCount, FrameSettings settings) {
        this.factory = factory;
        this.sessions = new WebSocketSession[maxWebSocketStreamCount];
        this.webSocketStreams = new WebSocketStream[maxWebSocketStreamCount];
        this.streamCount = 0;
        this.settings = settings;
    }

    public StreamManager(int maxWebSocketStreamCount, FrameSettings settings) {
        this(new DefaultStreamFactory(), maxWebSocketStreamCount, settings);
    }

    public StreamManager(FrameSettings settings) {
        // The default capacity is 20 streams.
        this(new DefaultStreamFactory(), 20, settings);
    }

    /**
     * 为指定流标识选择流或创建新的流作为目标流。
     * 调用者必须给出用于创建流的websocket环境、HTTP的Connection，以及流标识。
     *
     * @param webSocketConnection 指定websocket的环境
     * @param connection          指定HTTP的Connection
     * @param streamIdentifier    指定流标识
     * @return 如果新流或已存在的流是可访问的，那么返回TRUE，否则返回FALSE
     */
    public synchronized boolean selectOrCreateStream(WebSocketConnection webSocketConnection, Connection connection, int streamIdentifier)  {
        // 清除当前流
        this.currentStream = null;
        this.currentWebSocketStream = null;

        // 查看是否存在于已有的流中
        for (int i = 0; i < this.streamCount; i++) {
            WebSocketSession stream = this.sessions[i];
            if (stream.getStreamIdentifier() == streamIdentifier) {
                this.currentStream = stream;
                this.currentWebSocketStream = this.webSocketStreams[i];
                return true;
            }
        }
        // 若该流不存在，那么创建新流
        if (this.streamCount < this.sessions.length) {
            // The factory result is wrapped before it is stored, so stored sessions and what
            // getCurrentStream returns are FrameStreamWrapper objects, not the raw factory output.
            FrameStreamWrapper session = new FrameStreamWrapper(this.factory.createStream(webSocketConnection, connection, this, streamIdentifier, this.settings));
            this.sessions[this.streamCount] = session;
            this.webSocketStreams[this.streamCount] = new WebSocketStreamAdapter(webSocketConnection, session);
            this.currentStream = this.sessions[this.streamCount];
            this.currentWebSocketStream = this.webSocketStreams[this.streamCount];
            (this.streamCount) += 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 选择当前流。如果当前流不存在，则为null。
     *
     * @param streamIdentifier 指定流标识
     */
    public synchronized void selectStream(int streamIdentifier) {
        // 清除当前流
        this.currentStream = null;
        this.currentWebSocketStream = null;
        // 查看是否存在于已有的流中
        for (int i = 0; i < this.streamCount; i++) {
            WebSocketSession stream = this.sessions[i];
            if (stream.getStreamIdentifier() == streamIdentifier) {
                this.currentStream = stream;
                this.currentWebSocketStream = this.webSocketStreams[i];
                break;
            }
        }
    }

    /**
     * 返回当前流，不会创建新流。如果当前流不存在，则返回null。
     *
     * @return 当前流或null
     */
    public synchronized WebSocketSession getCurrentStream() {
        return this.currentStream;
    }

    public synchronized WebSocketStream getCurrentWebSocketStream() {
        return this.currentWebSocketStream;
    }

    public synchronized WebSocketStream[] getWebSocketStreams() {
        // Returns only the filled slots, so its length equals getStreamCount, unlike
        // copyWebSocketStreams.
        WebSocketStream[] sessions = new WebSocketStream[this.streamCount];
        for (int i = 0; i < sessions.length; i++) {
            sessions[i] = this.webSocketStreams[i];
        }
        return sessions;
    }

    /**
     * 移除指定流标识的流。如找不到指定的流，将直接忽略。
     *
     * @param streamIdentifier 指定流标识的流，可以为不存在的流标识
     */
    public synchronized void removeStream(int streamIdentifier) {
        // 清除当前流
        this.currentStream = null;
        this.currentWebSocketStream = null;
        if (0 < this.streamCount) {
            int targetIndex = -1;
            // 查找指定的流
            for (int j = 0; j < this.streamCount; ++j) {
                WebSocketSession stream = this.sessions[j];
                if (stream.getStreamIdentifier() == streamIdentifier) {
                    targetIndex = j;
                    break;
                }
            }
            // 没有找到指定的流，返回
            if (targetIndex < 0) {
                return;
            }
            // 在查找到的目标流后，将数组内的所有元素左移，顺带可以完成对目标流的移除，相当于数组删除元素
            for (int j = targetIndex; j < this.streamCount - 1; ++j) {
                this.sessions[j] = this.sessions[j + 1];
                this.webSocketStreams[j] = this.webSocketStreams[j + 1];
            }
            // 将最后一个元素引用赋Null
            this.sessions[this.streamCount - 1] = null;
            this.webSocketStreams[this.streamCount - 1] = null;
            (this.streamCount) -= 1;
        }
    }


    /**
     * 取得流的数量。
     *
     * @return 流的数量
     */
    public synchronized int getStreamCount() {
        return this.streamCount;
    }

    public synchronized int getCapacity() {
        return this.sessions.length;
    }

    /**
     * 克隆流管理器中所有流的引用，仅仅是流管理器的内置数组的副本。
     *
     * @return 流管理器中所有流的副本
     */
    public synchronized WebSocketSession[] copyStreams() {
        // The copy is as long as the full capacity, with null in every unused slot.
        return this.sessions.clone();
    }


    public synchronized WebSocketStream[] copyWebSocketStreams() {
        return this.webSocketStreams.clone();
    }

    /**
     * 移除所有流。
     */
    public synchronized void clear() {
        // Only the filled slots are nulled; the current stream is not reset here.
        for (int i = 0; i < this.streamCount; ++i) {
            if (this.sessions[i] != null) {
                this.sessions[i] = null;
                this.webSocketStreams[i] = null;
            }
        }
        this.streamCount = 0;
    }
}
