package qhs.codec;

import javax.net.ssl.SSLContext;

import app.core.ClientFactory;
import app.core.ConnectionInfo;
import app.core.ServerContext;
import app.core.ServiceDescriptor;
import qhs.connection.ConnectionState;

public class ListenerContext implements ServerContext {

	private final ConnectionInfo listener;
	private final ServiceDescriptor address;
	private ConnectionState[] connections = null;
	private ClientFactory clientFactory = null;
	private final ObjectPool pool = new ObjectPool();
	private SSLContext sslContext = null;

	public ListenerContext(ConnectionInfo listener, ServiceDescriptor address) {
		this.listener = listener;
		this.address = address;
	}

	@Override
	public ConnectionInfo getListener() {
		return listener;
	}

	@Override
	public ServiceDescriptor getSecurity() {
		return address;
	}

	@Override
	public ConnectionState[] getParts() {
		return connections;
	}

	@Override
	public void setRoutes(ConnectionState[] connections) {
		this.connections = connections;
	}

	@Override
	public ClientFactory getSocketInfo() {
		return clientFactory;
	}

	@Override
	public void setSocketInfo(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@Override
	public ObjectPool getRequest() {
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
