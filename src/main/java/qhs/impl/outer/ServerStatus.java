/*
 * Wraps another ServerStatus and forwards each call under a lock on the wrapper, so setExiting and
 * isServerExiting made through one wrapper never overlap; the invoker is returned unwrapped.
 */
package qhs.impl.outer;

public class ServerStatus implements qhs.interfaces.ServerStatus{
    private final qhs.interfaces.ServerStatus inner;

    public ServerStatus( qhs.interfaces.ServerStatus inner ){
		this.inner=inner;
	}

	@Override
	public synchronized boolean isServerExiting() {
		return this.inner.isServerExiting();
	}

	@Override
	public synchronized void setExiting() {
		this.inner.setExiting();
	}

	@Override
	public synchronized qhs.interfaces.SysObjInvoker getSysObjInvoker() {
		return this.inner.getSysObjInvoker();
	}

}
