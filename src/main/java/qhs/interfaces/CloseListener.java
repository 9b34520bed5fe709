package qhs.interfaces;

/**
 * 关闭监听者。
 * 套接字被关闭时接收通知。
 */

public interface CloseListener
{
    /**
     * 套接字被关闭时调用。
     * @param socket 被关闭的套接字的Socket对象。
     */
    void closedSocket(Socket socket) throws Throwable;
}
