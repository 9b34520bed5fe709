/*
 * Wraps a file retriever so that every call runs under this wrapper's lock before it is delegated,
 * including lookups by full path or by a URL byte array with a start offset.
 */
package qhs.sys.outer;

import qhs.interfaces.File;

public class FileRetriever implements qhs.interfaces.FileRetriever
{
    private final qhs.interfaces.FileRetriever inner;
    
    public FileRetriever(qhs.interfaces.FileRetriever inner)
    {
        this.inner = inner;
    }
    
    public synchronized boolean whichRetrieve()
    {
        return inner.whichRetrieve();
    }
    
    public synchronized File retrieve(String fullPath)
    {
        return inner.retrieve(fullPath);
    }
    
    public synchronized File retrieve(byte[] url, int start)
    {
        return inner.retrieve(url, start);
    }
    
    public synchronized void interrupt()
    {
        inner.interrupt();
    }
    
    public synchronized boolean isCompleted()
    {
        return inner.isCompleted();
    }
    
    public synchronized void clear()
    {
        inner.clear();
    }
    
    /**
     * Exposes only the inner object's runtime class name, not the inner reference itself.
     */
    public synchronized String getClassNameOfInner()
    {
        return inner.getClass().getName();
    }
    
    /**
     * Gives the loader that defined the inner object's class; getClassLoader returns null for
     * classes loaded by the bootstrap loader.
     */
    public synchronized ClassLoader getClassLoaderOfInner()
    {
        return inner.getClass().getClassLoader();
    }
}
