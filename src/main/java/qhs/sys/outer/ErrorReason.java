/*
 * Returns the inner error reason's text by plain delegation, without taking any lock.
 */
package qhs.sys.outer;

public class ErrorReason implements qhs.interfaces.ErrorReason
{
    private final qhs.interfaces.ErrorReason inner;
    
    public ErrorReason(qhs.interfaces.ErrorReason inner)
    {
        this.inner = inner;
    }
    
    public String get()
    {
        return inner.get();
    }
}
