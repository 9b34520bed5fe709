package qhs.codec;

/**
 * 连接状态项
 * 
 */
public enum ConnectionState {

	/** 正在连接 */
	CONNECTING,
	/** 正在握手 */
	HANDSHAKING,
	/** 已连接就绪 */
	READY,
	/** 数据传递 */
	RUNNING,
	/** 正在关闭 */
	STOPPING,
	/** 已断开 */
	CLOSED;
}
