/*
 * Declares one callback that receives a NetConnection and may throw any Throwable.
 */
package app.core;

public interface EventListener {
    void onConnect(NetConnection conn) throws Throwable;
}
