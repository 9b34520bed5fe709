package app.core;

import qhs.core.LineWriter;

public interface RouteTable {
    void setRoutes(KeyValue[] routes);

    boolean matchRoute(LineWriter route, ServerContext[] filter);
}
