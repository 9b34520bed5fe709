/*
 * Fixed pool that lends out the objects given to the constructor. Each object is wrapped once in a
 * node; get removes the first node from a doubly linked list and marks it out, and put appends it
 * back. unusedObjectCount tracks how many nodes are in the list. After clear, get returns null and
 * put throws.
 */
package qhs.sys;

import qhs.interfaces.ObjectQueue;
import qhs.utils.DoublyLinkedList;

/**
 * 一个 对象队列。它用于管理对象的借出和返回。<br>
 * 
 * 对象队列类的实现。
 */
public class ObjectQueueImpl<T> implements ObjectQueue<T>{
  private static void _ReadMe(){
  }
  
  
  /**
   * Node对象是用于实现get()、put()方法行为和构成队列的支持类。<br>
   */
  private static class NodeImpl<T> implements Node<T>{
    
    /**
     * 对象队列。
     */
    private final ObjectQueue<T> queue;
    
    private final T object;
    
    /**
     * Created once in the constructor and reused by every put, so returning a node allocates
     * nothing.
     */
    private DoublyLinkedList.Node<NodeImpl<T>> nodeInList = null;
    
    /**
     * Starts true because the constructor adds every node to the list; get sets it false and put
     * sets it true again.
     */
    private boolean isInQueue = true;
    
    /**
     * 构造器。<br>
     */
    private NodeImpl(ObjectQueue<T> queue, T object){
      this.queue = queue;
      this.object = object;
    }
    
    public boolean isInQueue(){
      return this.isInQueue;
    }
    
    public ObjectQueue<T> getObjectQueue(){
      return this.queue;
    }
    
    @Override
    public T getObject(){
      return this.object;
    }
  }
  
  private final NodeImpl<T>[] nodeArray;
  private final DoublyLinkedList<NodeImpl<T>> list = new DoublyLinkedList<NodeImpl<T>>();
  private int unusedObjectCount = 0;
  private boolean cleared = false;

  /**
   * 构造器。<br>
   * @param oa 不可用为null或数组元素数量为0，用于初始化创建“队列”对象中的“队列元素”。
   */
  public ObjectQueueImpl(T[] oa) {
    if(oa==null){
      throw new NullPointerException("oa == null");
    }
    if(oa.length==0){
      // An empty array is also rejected with NullPointerException, not only a null one.
      throw new NullPointerException("oa.length == 0");
    }
    nodeArray = new NodeImpl[oa.length];
    for(int i=0; i<oa.length; i++){
      NodeImpl<T> node = new NodeImpl<T>(this, oa[i]);
      nodeArray[i] = node;
      node.nodeInList = list.create(node);
      list.add(node.nodeInList);
    }
    unusedObjectCount = nodeArray.length;
  }

  @Override
  public synchronized Node<T> get(){
    if(cleared){
      return null;
    }
    // An empty list means every object is lent out; get then returns null at once instead of
    // waiting.
    DoublyLinkedList.Node<NodeImpl<T>> nodeInList = list.first();
    if(nodeInList!=null){
      list.remove(nodeInList);
      NodeImpl<T> n = nodeInList.getObject();
      unusedObjectCount--;
      n.isInQueue = false;
      return n;
    }
    return null;
  }

  /**
   * 校验方法。<br>
   * @param n
   * @throws Exception
   */
  private void checkArg(Node<T> n) throws Exception{
    if(n==null){
      throw new NullPointerException("n == null");
    }
    // A node from another queue is refused, because its list entry does not belong to this list.
    if(!(n instanceof NodeImpl)){
      throw new Exception("n参数值不属于"+NodeImpl.class.getName()+"类型。");
    }
    if(n.getObjectQueue()!=this){
      throw new Exception("n参数值所处于的ObjectQueue对象与this不相等。");
    }
  }

  @Override
  public synchronized void put(Node<T> n) throws Exception{
    // The argument is checked before the cleared flag, so a null node gets NullPointerException
    // even after clear.
    checkArg(n);
    if(cleared){
      throw new Exception("ObjectQueue对象已被清除，调用put()出错。");
    }
    //　强制转换。
    NodeImpl<T> impl = (NodeImpl<T>)n;
    // Putting back a node that is already queued does nothing, so a second put neither adds the
    // entry twice nor raises the count above the pool size.
    if(impl.isInQueue){
      return;
    }
    list.add(impl.nodeInList);
    unusedObjectCount++;
    impl.isInQueue = true;
  }

  @Override
  public synchronized int getUnusedObjectCount(){
    return unusedObjectCount;
  }

  @Override
  public synchronized void clear(){
    if(cleared){
      return;
    }
    cleared = true;
    // Nodes that are lent out when clear runs keep isInQueue false, and any later put of them
    // throws because cleared is set.
    for(int i=0; i<nodeArray.length; i++){
      nodeArray[i].nodeInList = null;
      nodeArray[i] = null;
    }
    list.clear();
    unusedObjectCount = 0;
  }
  
  /**
   * 检测队列是否已被清除。
   * @return 若队列已被清除则返回true，否则返回false。
   */
  public synchronized boolean isCleared(){
    return this.cleared;
  }
}
