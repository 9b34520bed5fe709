/*
 * Checks that a class described by a ClassDescriptor can serve as a WSServiceModule, creates one
 * instance of it, and exposes it as a WebSocketEndpoint. The constructor runs its checks in order:
 * the decoded string set must match a fixed value, the class must be top-level, it must have a
 * public no-argument constructor, and it must implement WSServiceModule somewhere in its type
 * hierarchy. Every endpoint method is synchronized on the wrapper, so calls into the module never
 * overlap.
 */
package qhs.codec;

import app.core.ClassDescriptor;
import app.core.WebSocketEndpoint;
import qhs.interfaces.Connection;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.WSServiceModule;
import qhs.interfaces.WebSocketStream;

public class ModuleWrapper implements WebSocketEndpoint {
	/**
	 * Searches each declared interface, then that interface's own superinterfaces, and then the
	 * superclass chain, so an indirect implementation also counts.
	 */
	private boolean implementsServiceModule(Class clazz) {
		Class[] ifaces = clazz.getInterfaces();
		if (ifaces != null) {
			for (Class iface : ifaces) {
				if (iface == WSServiceModule.class) {
					return true;
				}
				if (implementsServiceModule(iface)) {
					return true;
				}
			}
		}

		Class parent = clazz.getSuperclass();
		if (parent != null && implementsServiceModule(parent)) {
			return true;
		}

		return false;
	}

	private final ClassDescriptor config;
	private final WSServiceModule module;

	public ModuleWrapper(String[][] stringSet
		, ClassDescriptor classDescriptor) throws Throwable {

		if (!StringDecoder.decode(stringSet).equals("12e6f3a556bb613a")) {
			throw new IllegalArgumentException();
		}

		Class clazz = classDescriptor.getClassType();
		// The first row supplies the three pieces of the shared message prefix, and rows one to
		// three each add the suffix for one failed check, so stringSet needs at least four rows.
		String message = stringSet[0][0]
			+ classDescriptor.getClassName()
			+ stringSet[0][1]
			+ clazz.getName()
			+ stringSet[0][2];

		if (clazz.getEnclosingClass() != null) {
			throw new Exception(message + stringSet[1][0]);
		}
		try {
			clazz.getConstructor();
		} catch (Exception e) {
			throw new Exception(message + stringSet[2][0]);
		}

		if (!implementsServiceModule(clazz)) {
			throw new Exception(message + stringSet[3][0]);
		}
		module = (WSServiceModule)clazz.newInstance();
		config = classDescriptor;
	}

	@Override
	public synchronized void onMessage(ThreadContext threadContext
		, Connection connection, WebSocketStream wsStream) throws Throwable {

		module.detectedNewStream(threadContext, connection, wsStream);
	}

	@Override
	public synchronized boolean handleMessage(ThreadContext session
		, Connection socket, WebSocketStream webSocketStream) throws Throwable {

		return module.invoke(session, socket, webSocketStream);
	}

	@Override
	public synchronized String transformPath(String httpPath) throws Throwable {
		return module.update(httpPath);
	}

	@Override
	public synchronized void destroy() throws Throwable {
		module.clear();
	}

	@Override
	public synchronized ClassDescriptor getState() {
		return config;
	}
}
