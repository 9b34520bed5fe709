/*
 * Wraps a fixed InetSocketAddress and exposes its IP text and its port for a server socket.
 */
package qhs.sys;

import java.net.InetSocketAddress;

import qhs.interfaces.ServerSocketAddress;

/**
 * 服务端套接字地址对象。<br>
 */
public class ServerSocketAddressImpl implements ServerSocketAddress{
  private static void _ReadMe(){
    
  }
  
  /**
   * 服务端套接字地址对象。<br>
   * 不可用为null。<br>
   */
  private final InetSocketAddress serverSocketAddress;
  
  /**
   * 构造器。<br>
   * @param serverSocketAddress 不可用为null。
   */
  public ServerSocketAddressImpl(InetSocketAddress serverSocketAddress){
    this.serverSocketAddress = serverSocketAddress;
  }
  
  /**
   * 获取服务端地址。
   */
  public synchronized String getAddress(){
    // InetSocketAddress.getAddress() returns null for an unresolved address, so this call throws a
    // NullPointerException in that case.
    return this.serverSocketAddress.getAddress().getHostAddress();
  }
  
  /**
   * 获取服务端端口号。
   */
  public synchronized int getPort(){
    return this.serverSocketAddress.getPort();
  }
}
