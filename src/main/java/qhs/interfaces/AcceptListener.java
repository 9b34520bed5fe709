/*
 * Defines the callbacks that the connection-accepting code uses to report failed or empty accepts,
 * to close accepted sockets, and to vet each new Socket object. Each failure callback receives a
 * numeric debug code location identifying where it was raised.
 */
package qhs.interfaces;

import java.nio.channels.SocketChannel;

/**
 * 接收到连接监听者(AcceptListener)对象，
 * 用于当有客户端来连接时接收通知、
 * 关闭接收到的套接字以及在新的Socket对象创建后决定是否使用它。
 */

public interface AcceptListener
{
    void acceptMethodReturnedNull(int debugCodeLocation);  // 当接收连接的方法返回空指针时被调用。debugCodeLocation的值是用于调试的代码位置。
    
    void throwedException(int debugCodeLocation);  // 当接收连接的方法抛出异常时被调用。debugCodeLocation的值是用于调试的代码位置。
    
    void closeAcceptedSocket(SocketChannel accepted, int debugCodeLocation);  // 关闭指定的SocketChannel套接字对象。debugCodeLocation的值是用于调试的代码位置。
    
    /**
     * This overload covers connections accepted as a raw SocketFD rather than a java.nio
     * SocketChannel.
     */
    void closeAcceptedSocket(SocketFD accepted, int debugCodeLocation);  // 关闭指定的SocketFD套接字对象。debugCodeLocation的值是用于调试的代码位置。
    
    boolean createdSocket(Socket socket);  // 当新的Socket对象被创建后被调用。参数“socket”是被创建的Socket对象。该方法返回true表示允许使用新创建的Socket对象，返回false表示不允许使用它。
}
