/*
 * Receives a notice each time a node is removed from the service module pool.
 */
package qhs.interfaces;

public interface ServiceModulePoolListener  // 服务模块池的监听者。
{
    void removedNode(ServiceModuleNode removedNode);
}
