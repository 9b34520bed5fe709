package app.core;

/**
 * 监听端口的说明：是否使用安全套接字协议，以及它的密钥库文件的路径。
 */
public interface ListenerInfo {
    boolean isSecure();

    /**
     * The keystore file path used by a secure listener.
     */
    String getKeyStore();
}
