package app.core;

import java.nio.channels.SocketChannel;

public interface ClientFactory {
    ServiceDescriptor getDescriptor();

    ClientChannel createClient(SocketChannel p0, Object p1);
}
