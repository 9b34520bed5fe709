/*
 * Holds one listener's settings and shared objects: the listener and its service address, fixed at
 * construction, plus a connection array, client factory and SSL context set later. It also owns an
 * object pool created with the context.
 */
package qhs.codec;

import javax.net.ssl.SSLContext;

import app.core.ClientFactory;
import app.core.ListenerInfo;
import app.core.ServerContext;
import app.core.ServiceDescriptor;
import qhs.connection.ConnectionState;

public class ListenerContext implements ServerContext {

	private final ListenerInfo listener;
	private final ServiceDescriptor address;
	/**
	 * Null until setConnections is called; the getter returns this same array reference.
	 */
	private ConnectionState[] connections = null;
	private ClientFactory clientFactory = null;
	/**
	 * Created once with the context and never replaced, so every caller of getObjectPool shares
	 * one pool.
	 */
	private final ObjectPool pool = new ObjectPool();
	private SSLContext sslContext = null;

	public ListenerContext(ListenerInfo listener, ServiceDescriptor address) {
		this.listener = listener;
		this.address = address;
	}

	@Override
	public ListenerInfo getListener() {
		return listener;
	}

	@Override
	public ServiceDescriptor getAddress() {
		return address;
	}

	@Override
	public ConnectionState[] getConnections() {
		return connections;
	}

	@Override
	public void setConnections(ConnectionState[] connections) {
		this.connections = connections;
	}

	@Override
	public ClientFactory getClientFactory() {
		return clientFactory;
	}

	@Override
	public void setClientFactory(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@Override
	public ObjectPool getObjectPool() {
		return pool;
	}

	@Override
	public SSLContext getSslContext() {
		return sslContext;
	}

	@Override
	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

}
