/*
 * Wraps a DebugOutputer whose class comes from an OutputerConfig and routes logging calls to it.
 * The constructor checks the string table es against a fixed value. It then requires the
 * configured class to be top level, to have a public no-argument constructor and to implement
 * DebugOutputer, and builds its error messages from es fragments. Each log method forwards its
 * time and text to one outputer method. All of them synchronize on this logger, so calls through
 * one logger never overlap.
 */
package qhs.codec;

import qhs.interfaces.DebugOutputer;
import qhs.api.OutputerConfig;
import qhs.api.DebugLogger;

public class OutputerLogger implements DebugLogger
{
    private final OutputerConfig config;
    private final DebugOutputer outputer;
    /**
     * Searches depth-first through each declared interface, recursively its superinterfaces, then
     * the superclass chain, so an implementation inherited from a parent class or through a
     * sub-interface still counts.
     */
    private boolean implementsDebugOutputer(Class clazz)
    {
        Class[] inters=clazz.getInterfaces();
        if(inters!=null)
        {
            for(Class c: inters)
            {
                if(c==DebugOutputer.class)return true;
                if(this.implementsDebugOutputer(c))
                {
                    return true;
                }
            }
        }
        Class superClazz=clazz.getSuperclass();
        if(superClazz!=null)
        {
            if(this.implementsDebugOutputer(superClazz))
            {
                return true;
            }
        }
        return false;
    }
    public OutputerLogger(String[][] es, OutputerConfig config)throws Throwable
    {
        // Any table that does not decode to this exact value is rejected with
        // IllegalArgumentException before the config is touched.
        if(!StringDecoder.decode(es).equals("5359ed1f5ff005c4"))
        {
            throw new IllegalArgumentException();
        }
        Class clazz=config.getClassDescriptor();
        // Each error message below starts with this header: the three fragments of es[0] placed
        // around the configured name and the actual class name. A fragment from es[1], es[2] or
        // es[3] follows it.
        String header=es[0][0]+config.getClassName()+es[0][1]+clazz.getName()+es[0][2];
        // getEnclosingClass is non-null for member, local and anonymous classes, so only top-level
        // classes pass.
        if(clazz.getEnclosingClass()!=null)// nested class
        {
            throw new Exception(header+es[1][0]);
        }
        else
        {
            try
            {
                // getConstructor finds only a public no-argument constructor, so a class lacking
                // one fails here rather than at newInstance.
                clazz.getConstructor();
            }
            catch(Exception ex)
            {
                throw new Exception(header+es[2][0]);
            }
        }
        if(!this.implementsDebugOutputer(clazz))
        {
            throw new Exception(header+es[3][0]);
        }
        // newInstance runs that constructor; anything it throws propagates out of this
        // constructor.
        this.outputer=(DebugOutputer)clazz.newInstance();
        this.config=config;
    }
    @Override
    public synchronized void start()throws Throwable
    {
        this.outputer.initialize();
    }
    @Override
    public synchronized void logAccept(long time, String s)throws Throwable
    {
        // Each log method maps to a differently named outputer method, for example logConnect to
        // outputRequest and logClose to outputResponseDynamicTableState.
        this.outputer.output(time, s);
    }
    @Override
    public synchronized void logConnect(long time, String s)throws Throwable
    {
        this.outputer.outputRequest(time, s);
    }
    @Override
    public synchronized void logRead(long time, String s)throws Throwable
    {
        this.outputer.outputResponse(time, s);
    }
    @Override
    public synchronized void logWrite(long time, String s)throws Throwable
    {
        this.outputer.outputRequestDynamicTableState(time, s);
    }
    @Override
    public synchronized void logClose(long time, String s)throws Throwable
    {
        this.outputer.outputResponseDynamicTableState(time, s);
    }
    @Override
    public synchronized void logError(long time, String s)throws Throwable
    {
        this.outputer.outputReceivedFrame(time, s);
    }
    @Override
    public synchronized void logRedirect(long time, String s)throws Throwable
    {
        this.outputer.outputSendingFrame(time, s);
    }
    @Override
    public synchronized void flush()throws Throwable
    {
        this.outputer.finish();
    }
    @Override
    public synchronized OutputerConfig getConfig()
    {
        return(this.config);
    }
}
