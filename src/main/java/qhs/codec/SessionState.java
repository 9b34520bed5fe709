package qhs.codec;

import javax.net.ssl.SSLContext;

import app.core.ClientFactory;
import app.core.ConnectionInfo;
import app.core.ServerContext;
import app.core.ServiceDescriptor;
import qhs.connection.ConnectionState;

public class SessionState implements ServerContext {

	private final ConnectionInfo context;
	private final ServiceDescriptor config;
	private ConnectionState[] parts = null;
	private ClientFactory reader = null;
	private final ObjectPool collector = new ObjectPool();
	private SSLContext sslContext = null;

	public SessionState(ConnectionInfo context, ServiceDescriptor config) {
		this.context = context;
		this.config = config;
	}

	@Override
	public ConnectionInfo getListener() {
		return context;
	}

	@Override
	public ServiceDescriptor getSecurity() {
		return config;
	}

	@Override
	public ConnectionState[] getParts() {
		return parts;
	}

	@Override
	public void setRoutes(ConnectionState[] parts) {
		this.parts = parts;
	}

	@Override
	public ClientFactory getSocketInfo() {
		return reader;
	}

	@Override
	public void setSocketInfo(ClientFactory reader) {
		this.reader = reader;
	}

	@Override
	public ObjectPool getRequest() {
		return collector;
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
