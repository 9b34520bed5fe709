package qhs.interfaces;

public interface ObjectQueue<T>  // 对象队列(对象管道)。
{
    Node<T> get();  // 获得节点。返回null表示当前队列中没有未使用的节点。
    
    void put(Node<T> node) throws Exception;  // 把节点放回队列。
    
    int getUnusedObjectCount();  // 返回当前队列中未使用对象数量。
    
    void clear();  // 清空内容。
    
    interface Node<T>  // 节点。
    {
        boolean isInQueue();            // 返回节点是否处于队列中。
        ObjectQueue<T> getObjectQueue();    // 获得该节点所属的对象队列。
        T getObject();  // 获得该节点中的对象。
    }
}
