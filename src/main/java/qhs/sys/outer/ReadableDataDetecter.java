/*
 * Wraps another qhs.interfaces.ReadableDataDetecter and forwards each detect call, with the same
 * channel and timeout, to it unchanged.
 */
package qhs.sys.outer;

import java.nio.channels.SocketChannel;

public class ReadableDataDetecter implements qhs.interfaces.ReadableDataDetecter {

    private final qhs.interfaces.ReadableDataDetecter inner;

    public ReadableDataDetecter(qhs.interfaces.ReadableDataDetecter inner) {
        this.inner = inner;
    }

    @Override
    public boolean detect(SocketChannel sc, long timeoutMillSeconds) {
        return this.inner.detect(sc, timeoutMillSeconds);
    }

}
