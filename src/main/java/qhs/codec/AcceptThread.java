/*
 * Runs a server's accept loop on its own thread: it names itself, marks the shared ThreadState as
 * waiting, then keeps calling the acceptor's acceptConnection until ServerStatus reports that the
 * server is exiting.
 */
package qhs.codec;

import qhs.interfaces.ServerStatus;
import qhs.interfaces.ThreadState;
import app.core.LifecycleHook;
import app.core.ThreadHolder;

public class AcceptThread extends Thread
        implements ThreadHolder {

    private ServerStatus serverStatus;
    private LifecycleHook acceptor;
    private ThreadState threadState;

    public AcceptThread(
            ServerStatus serverStatus,
            LifecycleHook acceptor,
            ThreadState threadState
    ) {
        this.serverStatus = serverStatus;
        this.acceptor = acceptor;
        this.threadState = threadState;
    }

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public LifecycleHook getAcceptor() {
        return acceptor;
    }

    @Override
    public ThreadState getThreadState() {
        return threadState;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("qhs-accept");
        threadState.toWait();
        try {
            // The exit flag is read only between calls, so shutdown waits for the current
            // acceptConnection call to return.
            while (!serverStatus.isServerExiting()) {
                acceptor.acceptConnection();
            }
        } catch (Throwable ignore) {
        } finally {
            // This runs after a normal exit and after any Throwable, which is swallowed, so the
            // state always ends as terminated.
            threadState.setTerminated();
        }
    }

}
