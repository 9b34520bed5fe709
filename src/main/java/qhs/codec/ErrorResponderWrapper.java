/*
 * Adapts the class named by a ClassDescriptor into an ErrorHandler. The constructor checks that
 * the class is top-level, has a public no-argument constructor and implements
 * ErrorResponseCreater, then creates one instance of it. Each handler call is forwarded to that
 * single instance while holding the wrapper's monitor, so calls on one wrapper never run at the
 * same time.
 */
package qhs.codec;

import qhs.interfaces.Connection;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreater;
import qhs.interfaces.ThreadContext;
import app.core.ErrorHandler;
import app.core.ClassDescriptor;

public class ErrorResponderWrapper implements ErrorHandler {
	private final ClassDescriptor provider;
	private final ErrorResponseCreater responseCreater;
	
	// Walks interfaces and superclasses recursively looking for ErrorResponseCreater
	private boolean implementsResponseCreater(Class clazz) {
		Class[] intfs=clazz.getInterfaces();
		if(intfs!=null) {
			for(Class c1 : intfs) {
				if(c1==ErrorResponseCreater.class) return true;
				if(implementsResponseCreater(c1)) return true;
			}
		}
		// Interfaces and Object return null here, which ends the upward recursion.
		Class parent=clazz.getSuperclass();
		if(parent!=null) {
			if(implementsResponseCreater(parent)) return true;
		}
		return false;
	}
	
	public ErrorResponderWrapper(String[][] fewfe,ClassDescriptor provider) throws Throwable {
		// The decoded arrays must match the expected value before anything else is checked; the
		// same arrays supply the error message fragments used below.
		if(!StringDecoder.decode(fewfe).equals("fcbf6ac8172e71cf")) throw new IllegalArgumentException();
		Class clazz=provider.getClassType();
		String beforeMsg=fewfe[0][0]+provider.getClassName()+fewfe[0][1]+clazz.getName()+fewfe[0][2];
		if(clazz.getEnclosingClass()!=null) throw new Exception(beforeMsg+fewfe[1][0]);
		try {
			// Only a public no-argument constructor satisfies this lookup, which the newInstance
			// call below relies on.
			clazz.getConstructor();
		} catch(Exception ex) {
			throw new Exception(beforeMsg+fewfe[2][0]);
		}
		if(!implementsResponseCreater(clazz)) throw new Exception(beforeMsg+fewfe[3][0]);
		this.responseCreater=(ErrorResponseCreater)clazz.newInstance();
		this.provider=provider;
	}
	
	@Override
	public synchronized void onError(ThreadContext context,Connection conn,ErrorReason reason)
			throws Throwable {
		this.responseCreater.invoke(context, conn, reason);
	}
	
	@Override
	public synchronized String rewriteUrl(String requestAddressWithoutParams) throws Throwable {
		return this.responseCreater.update(requestAddressWithoutParams);
	}
	
	@Override
	public synchronized ClassDescriptor getFilter() {
		return provider;
	}
}
