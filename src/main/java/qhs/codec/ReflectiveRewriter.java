/*
 * Wraps a user-supplied class as a UriRewriter. The constructor checks the class taken from the
 * descriptor and creates one instance through its public no-argument constructor. Each rewrite
 * call is then forwarded to that instance under the wrapper's lock.
 */
package qhs.codec;

import qhs.interfaces.Connection;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.URIParser;
import qhs.interfaces.URLRewriter;
import qhs.sys.RewriteResult;
import app.core.ClassDescriptor;
import app.core.UriRewriter;

public class ReflectiveRewriter implements UriRewriter {

    private final URLRewriter rewriter;
    private final ClassDescriptor descriptor;

    /**
     * Searches depth first through the declared interfaces and their superinterfaces, then up the
     * superclass chain, and returns true as soon as it meets URLRewriter.
     */
    private boolean implementsRewriter(Class clazz) {
        Class[] classes = clazz.getInterfaces();
        if (classes != null) {
            for (Class c : classes) {
                if (c == URLRewriter.class) {
                    return true;
                }
                if (implementsRewriter(c)) {
                    return true;
                }
            }
        }
        clazz = clazz.getSuperclass();
        if (clazz != null) {
            if (implementsRewriter(clazz)) {
                return true;
            }
        }
        return false;
    }

    public ReflectiveRewriter(String[][] strs, ClassDescriptor descriptor) throws Throwable {
        String error;
        // Construction fails with IllegalArgumentException unless strs decodes through
        // StringDecoder to the expected value; the same rows then supply the pieces of the error
        // text.
        if (!StringDecoder.decode(strs).equals("173d856874e14a40")) {
            throw new IllegalArgumentException();
        }

        Class clazz = descriptor.getClassType();
        error = strs[0][0] + descriptor.getClassName() + strs[0][1] + clazz.getName() + strs[0][2];
        // Inner, nested, local and anonymous classes are rejected, as are classes with no public
        // no-argument constructor or that do not implement URLRewriter; each case adds its own
        // fragment to the message.
        if (clazz.getEnclosingClass() != null) {
            throw new Exception(error + strs[1][0]);
        } else {
            try {
                clazz.getConstructor();
            } catch (Exception e) {
                throw new Exception(error + strs[2][0]);
            }
            if (!implementsRewriter(clazz)) {
                throw new Exception(error + strs[3][0]);
            } else {
                rewriter = (URLRewriter) clazz.newInstance();
                this.descriptor = descriptor;
            }
        }


    }

    @Override
    public synchronized RewriteResult rewriteUri(ThreadContext context, Connection connection, URIParser parser) throws Throwable {
        return rewriter.rewrite(context, connection, parser);
    }

    @Override
    public synchronized String rewritePath(String uri) throws Throwable {
        return rewriter.update(uri);
    }

    @Override
    public synchronized ClassDescriptor getRewriter() {
        return descriptor;
    }

}
