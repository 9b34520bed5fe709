/*
 * Per-stream session state shared between threads: every accessor is synchronized on the instance,
 * so values written by attach, submit or the flag setters are visible to readers on other threads.
 * attach binds the stream manager and id, and submit records one received frame's fields together
 * with its output helpers. markClosed sets the released flag and drops the stream manager
 * reference, after which getStreamManager returns null. A free-form attachment object can be
 * stored alongside.
 */
package qhs.codec;

import app.core.ChannelSession;
import app.core.FrameDebugStringCreator;
import app.core.LogSink;

public class RequestContext implements ChannelSession{
    private StreamManager streamManager;
    private int streamId;
    
    @Override
    public synchronized void attach(StreamManager streamManager, int streamId)
    {
        this.streamManager=streamManager;
        this.streamId=streamId;
    }
    
    @Override
    public synchronized StreamManager getStreamManager()
    {
        return streamManager;
    }
    
    /**
     * Returns the stream id recorded by attach, which is 0 before attach is called.
     */
    @Override
    public synchronized int getMode()
    {
        return streamId;
    }
    //-------------------------------------------------------------------------
    private int opcode;
    private int payloadStart;
    private byte[] frameBytes;
    private int payloadEnd;
    private int payloadLength;
    private ThreadBufferPool writeBuffer;
    private LogSink logSink;
    private FrameDebugStringCreator formatter;
    
    /**
     * Replaces all eight frame fields under one lock, but each getter locks separately, so a
     * reader making several getter calls can see fields from two different submits if a submit
     * runs in between.
     */
    @Override
    public synchronized void submit(int opcode, int payloadStart, byte[] frameBytes, int payloadEnd, int payloadLength, ThreadBufferPool writeBuffer, LogSink logSink, FrameDebugStringCreator formatter)
    {
        this.opcode=opcode;
        this.payloadStart=payloadStart;
        this.frameBytes=frameBytes;
        this.payloadEnd=payloadEnd;
        this.payloadLength=payloadLength;
        this.writeBuffer=writeBuffer;
        this.logSink=logSink;
        this.formatter=formatter;
    }
    
    @Override
    public synchronized int getOpcode()
    {
        return opcode;
    }
    
    @Override
    public synchronized int getPayloadStart()
    {
        return payloadStart;
    }
    
    /**
     * Returns the stored frame array itself, not a copy, so changes made through it affect this
     * context.
     */
    @Override
    public synchronized byte[] getPayload()
    {
        return frameBytes;
    }
    
    @Override
    public synchronized int getPayloadEnd()
    {
        return payloadEnd;
    }
    
    @Override
    public synchronized int getPayloadLength()
    {
        return payloadLength;
    }
    
    @Override
    public synchronized ThreadBufferPool getWriteBuffer()
    {
        return writeBuffer;
    }
    
    @Override
    public synchronized LogSink getLogSink()
    {
        return logSink;
    }
    
    @Override
    public synchronized FrameDebugStringCreator getFormatter()
    {
        return formatter;
    }
    //-------------------------------------------------------------------------
    private boolean frameReady;
    /**
     * Both flags start false; released is only ever set and never cleared, while frameReady is
     * toggled by markFrameReady and clearFrameReady.
     */
    private boolean released;
    
    @Override
    public synchronized void markClosed()
    {
        released=true;
        
        streamManager=null;
    }
    
    @Override
    public synchronized boolean isReleased()
    {
        return released;
    }
    
    @Override
    public synchronized void markFrameReady()
    {
        frameReady=true;
    }
    
    @Override
    public synchronized void clearFrameReady()
    {
        frameReady=false;
    }
    
    @Override
    public synchronized boolean isFrameReady()
    {
        return frameReady;
    }
    //-------------------------------------------------------------------------
    private Object attachment;
    
    @Override
    public synchronized void setAttachment(Object attachment)
    {
        this.attachment=attachment;
    }
    
    @Override
    public synchronized Object getAttachment()
    {
        return attachment;
    }
    //-------------------------------------------------------------------------
}
