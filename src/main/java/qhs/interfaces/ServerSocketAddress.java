/*
 * Gives the host address and port of a listening server socket.
 */
package qhs.interfaces;

public interface ServerSocketAddress{
    public String getAddress();
    public int getPort();
}
