/*
 * Defines a loaded service module: it handles HTTP requests through invoke and push, handles
 * WebSocket upgrades and frames, and can be updated and cleared.
 */
package qhs.interfaces;

public interface ServiceModuleContext
{
    ClassContext getClassContext();
    String getID();                  // 返回模块的标识符。
    
    void invoke(ThreadContext context) throws Throwable;
    
    void push(ThreadContext context) throws Throwable;
    
    String update(String keyNameChain) throws Throwable;
    
    void clear() throws Throwable;

    /**
     * The WS-suffixed methods only apply when existWS() reports that the module has a WebSocket
     * endpoint.
     */
    String getSubprotocolWS() throws Throwable;  // 获得升级到WebSocket连接时使用的子协议名。

    void upgradingToWebSocketWS(ThreadContext context) throws Throwable;  // 客户端请求将HTTP连接升级到WebSocket连接时被调用。

    void invokeWS(ThreadContext context) throws Throwable;  // 收到WebSocket帧后被调用。

    boolean existWS();  // 返回是否存在WebSocket Endpoint。
}
