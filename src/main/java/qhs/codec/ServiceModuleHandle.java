/*
 * Wraps a class named by a ClassDescriptor as a RequestHandler2. The constructor checks the class
 * (top-level, public no-argument constructor, HTTPServiceModule somewhere in its type hierarchy),
 * creates one instance and keeps its non-empty ID as the handler name. Every callback then goes to
 * that instance under the wrapper's monitor, so calls on one wrapper never overlap.
 */
package qhs.codec;

import qhs.interfaces.Connection;
import qhs.interfaces.HTTPServiceModule;
import qhs.interfaces.ThreadContext;
import app.core.ClassDescriptor;
import app.core.RequestHandler2;

public class ServiceModuleHandle implements RequestHandler2{
    private final HTTPServiceModule module;
        private final ClassDescriptor connector;
        private final String name;
    
        // Recursively searches the interfaces and superclasses of the type for HTTPServiceModule.
        private boolean implementsServiceModule(Class type)
        {
            Class[] types=type.getInterfaces();
            if(types!=null)
            {
                for(Class c:types)
                {
                    if(c==HTTPServiceModule.class)
                    {
                        return true;
                    }
                    // Recursing into each interface finds HTTPServiceModule when it is inherited
                    // through a subinterface.
                    if(implementsServiceModule(c))
                    {
                        return true;
                    }
                }
            }
            Class superclass=type.getSuperclass();
            if(superclass!=null)
            {
                // Superclasses are walked too, so a subclass of an implementing class passes;
                // recursion stops when getSuperclass returns null.
                if(implementsServiceModule(superclass))
                {
                    return true;
                }
            }
            return false;
        }
        
        public ServiceModuleHandle(String[][] messages, ClassDescriptor connector)
            throws Throwable
        {
            // The message table must decode to a fixed value before any check runs, otherwise
            // IllegalArgumentException is thrown.
            if(!StringDecoder.decode(messages).equals("3d0e0c439d0b04d8"))
            {
                throw new IllegalArgumentException();
            }
            Class type=connector.getClassType();
            // Row 0 gives three fragments around the class names; each failure below appends its
            // own row's first entry, so messages needs at least six rows.
            String message=messages[0][0]+connector.getClassName()+messages[0][1]+type.getName()+messages[0][2];
            // Nested, local and anonymous classes have an enclosing class and are rejected.
            if(type.getEnclosingClass()!=null)
            {
                throw new Exception(message+messages[1][0]);
            }
            try
            {
                // Only a public no-argument constructor is found here, which newInstance below
                // needs.
                type.getConstructor();
            }
            catch(Exception e)
            {
                throw new Exception(message+messages[2][0]);
            }
            if(!implementsServiceModule(type))
            {
                throw new Exception(message+messages[3][0]);
            }
            // The module is created before its ID is checked, so a null or empty ID still throws
            // after instantiation.
            this.module=(HTTPServiceModule)type.newInstance();
            this.connector=connector;
            String name=module.getID();
            if(name==null)
            {
                throw new Exception(message+messages[4][0]);
            }
            if(name.isEmpty())
            {
                throw new Exception(message+messages[5][0]);
            }
            this.name=name;
        }
    
    @Override
    public synchronized ClassDescriptor getConnectionState()
    {
        return connector;
    }
    
    @Override
    public synchronized String getName()
    {
        return name;
    }
    
    @Override
    public synchronized void onOpen(ThreadContext session, Connection server)
            throws Throwable
    {
        // onOpen forwards to the module's invoke, while onClose below forwards to push.
        module.invoke(session,server);
    }
    
    @Override
    public synchronized void onClose(ThreadContext session, Connection server)
            throws Throwable
    {
        module.push(session,server);
    }
    
    @Override
    public synchronized String handleRequest(String message)
            throws Throwable
    {
        return module.update(message);
    }
    
    @Override
    public synchronized void clear()
            throws Throwable
    {
        module.clear();
    }
    //-------------------------------------------------------------------------
}
