package app.core;

import qhs.core.LineWriter;

public interface SslContextLoader {
    void setKeyStores(KeyValue[] keyStores);

    boolean loadSslContexts(LineWriter log, ServerContext[] entries);
}
