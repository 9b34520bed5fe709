/*
 * Defines a keyed pool of shared objects that can update per-thread objects, clean up cached
 * objects, and be emptied.
 */
package qhs.interfaces;

public interface ObjectPool   // 对象池。
{
    Object get(char[] key);   // 根据键值得到对象。
    
    String updateThreadSpecificObject(String keyNameChain, String sequenceFlow) throws Throwable;     // 更新线程特定对象。
    
    void invokeClearMethodOnBufferedObjects();  // 调用缓存着的对象的清理方法。
    
    void clear();  // 清空对象池。
}
