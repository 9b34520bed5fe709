/*
 * Wraps another SysObjInvoker and forwards invoke and getIDs under a lock on the wrapper, so
 * invocations through one wrapper run one at a time; any Throwable from invoke passes out
 * unchanged.
 */
package qhs.impl.outer;

public class SysObjInvoker implements qhs.interfaces.SysObjInvoker{
    private final qhs.interfaces.SysObjInvoker inner;

    public SysObjInvoker( qhs.interfaces.SysObjInvoker inner ){
		this.inner=inner;
	}

	@Override
	public synchronized String invoke( long id , String name , String param0, String param1 ) throws Throwable {
		return this.inner.invoke( id , name , param0 , param1 );
	}

	@Override
	public synchronized long[] getIDs() {
		return this.inner.getIDs();
	}

}
