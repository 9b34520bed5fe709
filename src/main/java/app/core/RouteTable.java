package app.core;

public interface RouteTable {
    void setRoutes(KeyValue[] routes);

    boolean matchRoute(RouteKey route, ServerContext[] filter);
}
