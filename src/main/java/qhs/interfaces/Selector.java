/*
 * Defines a readiness selector over Socket objects: sockets are added, select waits, and the ready
 * and newly accepted sockets are then fetched.
 */
package qhs.interfaces;

public interface Selector
{
    public int select(long timeoutOfreSelect);  // 等待套接字就绪。
    public void addSocket(Socket socket);        // 将指定的Socket对象添加到选择器中。
    public Socket[] tryToGetSelectedSockets();   // 获得已选中的套接字。
    public Socket[] getAcceptedSockets();        // 获得已接收连接的套接字。
    public void close();
    public boolean isClosed();
}
