/*
 * Represents one entry of the service module pool: it holds the module context, the list it
 * belongs to, and whether it has been unloaded.
 */
package qhs.interfaces;

import qhs.utils.DoublyLinkedList;

public interface ServiceModuleNode
{
    ServiceModuleContext getContext();
    
    boolean isUnloaded();
    
    DoublyLinkedList getList();
    
    void clear();
}
