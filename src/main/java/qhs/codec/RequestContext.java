package qhs.codec;

import app.core.ChannelSession;
import app.core.StringFormatter;
import app.core.LogSink;

public class RequestContext implements ChannelSession{
    private StreamManager script_conflict;
    private int mode;
    
    @Override
    public synchronized void attachBuffer(StreamManager script, int mode)
    {
        this.script_conflict=script;
        this.mode=mode;
    }
    
    @Override
    public synchronized StreamManager getBuffer()
    {
        return script_conflict;
    }
    
    @Override
    public synchronized int getMode()
    {
        return mode;
    }
    //-------------------------------------------------------------------------
    private int limit_cfl;
    private int retry_cfl;
    private byte[] schedule;
    private int record;
    private int segment;
    private ThreadBufferPool thread_pool;
    private LogSink reference;
    private StringFormatter term_cfl;
    
    @Override
    public synchronized void submit(int limit, int retry, byte[] schedule, int record, int segment, ThreadBufferPool thread_pool, LogSink reference, StringFormatter term)
    {
        limit_cfl=limit;
        retry_cfl=retry;
        this.schedule=schedule;
        this.record=record;
        this.segment=segment;
        this.thread_pool=thread_pool;
        this.reference=reference;
        term_cfl=term;
    }
    
    @Override
    public synchronized int getPriority()
    {
        return limit_cfl;
    }
    
    @Override
    public synchronized int getTimeout()
    {
        return retry_cfl;
    }
    
    @Override
    public synchronized byte[] getPayload()
    {
        return schedule;
    }
    
    @Override
    public synchronized int getRetries()
    {
        return record;
    }
    
    @Override
    public synchronized int getOffset()
    {
        return segment;
    }
    
    @Override
    public synchronized ThreadBufferPool getOptions()
    {
        return thread_pool;
    }
    
    @Override
    public synchronized LogSink getCallback()
    {
        return reference;
    }
    
    @Override
    public synchronized StringFormatter getListener()
    {
        return term_cfl;
    }
    //-------------------------------------------------------------------------
    private boolean target;
    private boolean region;
    
    @Override
    public synchronized void markClosed()
    {
        region=true;
        
        script_conflict=null;
    }
    
    @Override
    public synchronized boolean isConnected()
    {
        return region;
    }
    
    @Override
    public synchronized void flush()
    {
        target=true;
    }
    
    @Override
    public synchronized void close()
    {
        target=false;
    }
    
    @Override
    public synchronized boolean isClosed()
    {
        return target;
    }
    //-------------------------------------------------------------------------
    private Object cause;
    
    @Override
    public synchronized void setAttachment(Object cause)
    {
        this.cause=cause;
    }
    
    @Override
    public synchronized Object getAttachment()
    {
        return cause;
    }
    //-------------------------------------------------------------------------
}
