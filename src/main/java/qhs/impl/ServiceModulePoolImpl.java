/*
 * Keeps loaded service modules in an ArrayList ordered by module ID and finds them by binary
 * search. Each search reuses one shared key node, and its result index, or the insertion point on
 * a miss, is left in nodeIndex[0]. load relies on that index to insert the new node in order, and
 * unloadByID relies on it to remove the found node. Lookups by jar path and class name scan the
 * list linearly, because the list is ordered only by ID. Each removal marks the node unloaded
 * before the optional listener is told, and every public pool method synchronizes on the pool.
 */
package qhs.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ServiceModuleContext;
import qhs.interfaces.ServiceModuleNode;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.ServiceModulePoolListener;
import qhs.utils.DoublyLinkedList;
import qhs.utils.Tool;

/**
 * 服务模块池实现类
 */
public class ServiceModulePoolImpl implements ServiceModulePool {
    /**
     * 服务模块树形节点
     */
    public static class ServiceModuleNodeImpl implements ServiceModuleNode {
        /**
         * 服务模块的上下文对象。
         */
        private final ServiceModuleContext moduleContext;

        /**
         * 服务模块的ID。
         */
        private final char[] moduleID;

        private static synchronized void _ReadMe() {}

        /**
         * 是否已经从服务池中删除。
         */
        private boolean isUnloaded = false;

        /**
         * 构造函数。
         * @param moduleContext 服务模块对象。
         * @param moduleID 服务模块的ID。
         */
        private ServiceModuleNodeImpl(ServiceModuleContext moduleContext, char[] moduleID){
            this.moduleContext = moduleContext;
            // The ID array is cloned, so later changes to the caller's array cannot reorder the
            // sorted list. A null ID is allowed only for the pool's search key node.
            if (moduleID != null)
                this.moduleID = moduleID.clone();
            else
                this.moduleID = null;
        }

        @Override
        public synchronized ServiceModuleContext getContext() {
            return moduleContext;
        }

        /**
         * 设置已经从服务池中删除。
         */
        private synchronized void setUnloaded(){
            isUnloaded = true;
        }

        @Override
        public synchronized boolean isUnloaded() {
            return isUnloaded;
        }

        /*
         以下为用作查找关键字的节点所需额外设置的变量。
         */

        /**
         * 关键字（服务模块ID字符数组）。
         */
        private char[] keyID = null;

        /**
         * 关键字（服务模块ID字符数组）在keyID中的起始索引。
         */
        private int startIndex = 0;

        /**
         * 关键字（服务模块ID字符数组）在keyID中的结束索引。
         */
        private int endIndex = 0;

        /**
         * Each node owns its own DoublyLinkedList; clear empties only this list and leaves the
         * node's unloaded flag unchanged.
         */
        private DoublyLinkedList list = new DoublyLinkedList();

        @Override
        public synchronized DoublyLinkedList getList() {
            return list;
        }

        @Override
        public synchronized void clear() {
            list.clear();
        }
    }

    /**
     * 比较服务模块树节点的类。
     */
    private static class ComparatorImpl implements Comparator<ServiceModuleNodeImpl> {
        public ComparatorImpl(){
        }

        @Override
        public int compare(ServiceModuleNodeImpl node1, ServiceModuleNodeImpl node2){
            // binarySearch passes the list element as node1 and the search key as node2. The key's
            // range fields are used when keyID is set; otherwise node2's whole moduleID is
            // compared.
            char[] keyID = null;
            int startIndex = 0;
            int endIndex = 0;

            if (node2.keyID != null){
                keyID = node2.keyID;
                startIndex = node2.startIndex;
                endIndex = node2.endIndex;
            }
            else {
                keyID = node2.moduleID;
                startIndex = 0;
                endIndex = keyID.length;
            }

            // The result's sign comes from compareIDs with the key range first. Insertion and
            // lookup use this same comparator, so the list order stays consistent.
            return ObjectPoolImpl.compareIDs(keyID, startIndex, endIndex, node1.moduleID);
        }
    }

    /**
     * 构造函数。
     * @param listener 服务模块池的监视器。
     */
    public ServiceModulePoolImpl(ServiceModulePoolListener listener){
        this.list = new ArrayList<ServiceModuleNodeImpl>();
        // A one-element array holds the index from the most recent findNode call, which later
        // steps in the same synchronized method read.
        this.nodeIndex = new int[1];
        this.comparator = new ComparatorImpl();
        // The key node has a null moduleID, so findNode must set keyID before every search.
        this.key = new ServiceModuleNodeImpl(null, null);
        this.listener = listener;
    }

    /**
     * 构造函数。
     */
    public ServiceModulePoolImpl() {
        this(null);
    }

    @Override
    public synchronized ServiceModulePoolListener getListener() {
        return listener;
    }

    /*
    在按ID排序的列表中使用二分查找来查找服务模块的树节点。
     */

    /**
     * 服务模块的树节点列表。
     */
    private final ArrayList<ServiceModuleNodeImpl> list;

    /**
     * 查找到的服务模块的树节点在list中的索引，未找到时为插入位置。
     */
    private final int[] nodeIndex;

    /**
     * 比较服务模块树节点的对象。
     */
    private final ComparatorImpl comparator;

    /**
     * 在服务模块树形节点列表中查找的关键字对象。
     */
    private final ServiceModuleNodeImpl key;

    /**
     * 服务模块池的监视器。
     */
    private final ServiceModulePoolListener listener;

    /**
     * 在服务模块树形节点列表中查找指定ID的服务模块的树节点。
     * @param id ID字符数组。
     * @param startIndex id中的起始索引。
     * @param endIndex id中的结束索引。
     * @return 返回查找到的服务模块，未找到时返回null。
     */
    private ServiceModuleNodeImpl findNode(char[] id, int startIndex, int endIndex){
        int index = 0;
        ServiceModuleNodeImpl p = null;

        try {
            // The shared key points at the caller's array range rather than a copy, so no new
            // array is allocated per lookup.
            key.keyID = id;
            key.startIndex = startIndex;
            key.endIndex = endIndex;

            index = Collections.binarySearch(list, key, comparator);
            if (0 <= index && index < list.size()) p = list.get(index);

            return p;
        }
        finally {
            // A miss returns -(insertion point) - 1, which is converted back. For example, -3
            // becomes 2, so nodeIndex[0] always holds a usable list position.
            if (index < 0) index = -index - 1;
            nodeIndex[0] = index;
            // Clearing the key afterwards means the pool does not keep a reference to the caller's
            // array between calls.
            key.keyID = null;
            key.startIndex = 0;
            key.endIndex = 0;
        }
    }

    /*
    服务模块池接口的实现方法。
     */

    @Override
    public synchronized void load(ServiceModuleContext moduleContext) throws Throwable {
        String moduleID = moduleContext.getID();
        // Whitespace is removed only here. isLoaded(String), getClassName and unloadByID search
        // with the ID exactly as given.
        moduleID = Tool.removeWhitespaces(moduleID);

        char[] id = moduleID.toCharArray();
        ServiceModuleNodeImpl node = findNode(id, 0, id.length);
        String jarFilePath = moduleContext.getClassContext().getJarFilePath();
        String className = moduleContext.getClassContext().getLoadedClass().getCanonicalName();

        if (node != null) {
            String jarFilePath2 = node.moduleContext.getClassContext().getJarFilePath();
            String className2 = node.moduleContext.getClassContext().getLoadedClass().getCanonicalName();
            throw new Exception("“" + jarFilePath2 + "”文件内部的" + className2 + "类" + "与" + "“" + jarFilePath + "”文件内部的" + className + "类" + "共用“" + moduleID + "”服务模块ID。");
        }

        // This duplicate check scans the list without calling findNode, so nodeIndex[0] still
        // holds the insertion point found above.
        if (isLoaded(jarFilePath, className))
            throw new Exception("再次加载“" + jarFilePath + "”文件内部的" + className + "类作为服务模块类。");

        int index = nodeIndex[0];
        node = new ServiceModuleNodeImpl(moduleContext, id);
        // When the insertion point equals the list size, or the list is empty, the node is
        // appended instead. For example, with 3 nodes and index 3, add(node) puts it last.
        if ((list.size() > 0) && (list.size()) > index)
            list.add(index, node);
        else
            list.add(node);
    }

    @Override
    public synchronized boolean isLoaded(String moduleID) {
        char[] id = moduleID.toCharArray();
        ServiceModuleNodeImpl node = findNode(id, 0, id.length);

        return null != node;
    }

    @Override
    public synchronized boolean isLoaded(String jarFilePath, String className) {
        // The scan is linear because the list is sorted by ID, not by jar path or class name.
        for (int i = 0; i < list.size(); ++i) {
            ServiceModuleNodeImpl node = list.get(i);

            String jarFilePath2 = node.moduleContext.getClassContext().getJarFilePath();
            String className2 = node.moduleContext.getClassContext().getLoadedClass().getCanonicalName();
            if (jarFilePath.equals(jarFilePath2) && className.equals(className2))
                return true;
        }

        return false;
    }

    @Override
    public synchronized String[] getClassName(String serviceModuleID) {
        char[] id = serviceModuleID.toCharArray();
        ServiceModuleNode node = findNode(id, 0, id.length);

        if (node != null) {
            // Element 0 holds the jar file path and element 1 holds the class's canonical name.
            // The method returns null when the ID is not loaded.
            String []name =  new String[2];
            ClassContext classContext = node.getContext().getClassContext();
            name[0] = classContext.getJarFilePath();
            name[1] = classContext.getLoadedClass().getCanonicalName();
            return name;
        }

        return null;
    }

    @Override
    public synchronized String getID(String jarFilePath, String className){
        for (int i = 0; i < list.size(); ++i) {
            ServiceModuleNodeImpl node = list.get(i);

            String jarFilePath2 = node.moduleContext.getClassContext().getJarFilePath();
            String className2 = node.moduleContext.getClassContext().getLoadedClass().getCanonicalName();
            if (jarFilePath.equals(jarFilePath2) && className.equals(className2)){
                return new String(node.moduleID);
            }
        }

        return null;
    }

    @Override
    public synchronized String[] getIDs() {
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; ++i)
            ids[i] = new String(list.get(i).moduleID);
        // The copies are sorted by natural String order, which does not depend on the comparator's
        // order for the list.
        Arrays.sort(ids);
        return ids;
    }

    /**
     * 删除一个服务模块。
     * @param index 树节点在list中的索引。该索引必须是其对应的服务模块在list中存在的索引。
     */
    private void removeNode(int index){
        ServiceModuleNodeImpl node = list.get(index);
        // The node is marked unloaded before it leaves the list, so the listener receives a node
        // whose isUnloaded already reports true.
        node.setUnloaded();
        list.remove(index);

        if (listener != null)
            listener.removedNode(node);
    }

    @Override
    public synchronized boolean unload(String jarFilePath, String className) {
        // The scan stops at the first match from the end. load rejects a second jar and class
        // pair, so at most one node matches.
        for (int i = list.size() - 1; 0 <= i; --i){
            String jarFilePath2 = list.get(i).moduleContext.getClassContext().getJarFilePath();
            String className2 = list.get(i).moduleContext.getClassContext().getLoadedClass().getCanonicalName();

            if (jarFilePath.equals(jarFilePath2) && className.equals(className2)){
                removeNode(i);
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean unloadByID(String id) {
        char[] cs = id.toCharArray();
        if (null ==  findNode(cs, 0, cs.length)) return false;
        // A successful findNode leaves the found node's index in nodeIndex[0], so no second search
        // is needed.
        removeNode(nodeIndex[0]);
        return true;
    }

    @Override
    public synchronized boolean unloadByJarFilePath(String jarFilePath) {
        int num = 0;

        // Iterating backwards lets removeNode shift only elements that have already been visited,
        // so every match is still reached.
        for (int i = list.size() - 1; 0 <= i; --i){
            String jarFilePath2 = list.get(i).moduleContext.getClassContext().getJarFilePath();
            if (jarFilePath.equals(jarFilePath2)) {
                removeNode(i);
                ++num;
            }
        }

        return 0 < num;
    }

    @Override
    public synchronized ServiceModuleNode find(char[] id, int startIndex, int endIndex) {
        if (id == null) throw new NullPointerException("id == null");
        if (startIndex < 0) throw new IllegalArgumentException("startIndex < 0");
        // An empty id array also fails here, because any startIndex is then at least the length.
        if (startIndex >= id.length) throw new IllegalArgumentException("startIndex >= id.length");
        if (endIndex < 0) throw new IllegalArgumentException("endIndex < 0");
        if (endIndex > id.length) throw new IllegalArgumentException("endIndex > id.length");
        // Empty ranges are rejected, so at least one character is compared.
        if (startIndex >= endIndex) throw new IllegalArgumentException("startIndex >= endIndex");

        return findNode(id, startIndex, endIndex);
    }

    @Override
    public synchronized void clear() {
        // Each node is marked unloaded and reported to the listener in list order. Unlike
        // removeNode, each node's own list is also emptied.
        for (int i = 0; i < list.size(); ++i) {
            ServiceModuleNodeImpl node = list.get(i);

            node.setUnloaded();
            if (listener != null)
                listener.removedNode(node);

            node.clear();
        }

        // The pool list is emptied only after every node has been processed, so the loop indices
        // stay valid.
        list.clear();
    }
}
