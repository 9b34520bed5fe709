/*
 * Wraps a caller-supplied Selector behind the SelectorHost interface and forwards readiness
 * checks, selection and key lookup to it. Every public method is synchronized on the adapter, so a
 * select and an attach made through it never overlap. attach registers a connected channel for
 * read events with an attachment, wakeup closes the selector, and register closes the given
 * channel.
 */
package qhs.codec;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

import app.core.SelectorHost;

/**
 * 将客户端连接放入到用户提供的多路复用池当中
 * 
 */
public class SelectorChannelAdapter implements SelectorHost {

	/**
	 * Supplied once by the caller and never replaced; every call below acts on it.
	 */
	private final Selector selector;

	@SuppressWarnings("unused")
	private void touch() {
	}

	/**
	 * 实例化本对象
	 * 
	 * @param selector
	 *            用于管理客户端连接的多路复用池
	 */
	public SelectorChannelAdapter(Selector selector) {
		this.selector = selector;
	}

	/**
	 * 获得本对象引用的Selector实例
	 */
	public synchronized Selector getSelector() {
		return selector;
	}

	/**
	 * 检测当前Selector的开启状态
	 */
	@Override
	public synchronized boolean isOpen() {
		return this.selector.isOpen();
	}

	/**
	 * 检测客户端事件，并从当前线程返回
	 * 
	 * @return 返回客户端链接事件集的数量
	 */
	@Override
	public synchronized int selectNow() throws IOException {
		return this.selector.selectNow();
	}

	/**
	 * 检测客户端事件，最多等待指定超时间隔
	 * 
	 * @return 返回客户端链接事件集的数量
	 */
	@Override
	public synchronized int select(long timeout) throws IOException {
		return this.selector.select(timeout);
	}

	/**
	 * 获取所选择的、具有连接动作的键集
	 */
	@Override
	public synchronized Set<SelectionKey> getSelectedKeys() {
		// This is the selector's live selected-key set, so the caller must remove handled keys or
		// they reappear after the next select.
		return this.selector.selectedKeys();
	}

	/**
	 * 关闭当前的选择器
	 */
	@Override
	public synchronized void wakeup() throws IOException {
		// Closing the selector cancels all its keys, and after this isOpen returns false.
		this.selector.close();
	}

	/**
	 * 关闭指定的客户端连接
	 */
	@Override
	public synchronized void register(SocketChannel channel) throws IOException {
		channel.close();
	}

	/**
	 * 绑定附件到一个已连接的客户端，并加入到Selector中关注读事件
	 */
	@Override
	public synchronized void attach(SocketChannel channel, Object attach)
			throws Exception {
		// The channel must be in non-blocking mode or register throws
		// IllegalBlockingModeException; a closed selector gives ClosedSelectorException.
		channel.register(this.selector, SelectionKey.OP_READ, attach);
	}
}
