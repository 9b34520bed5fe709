package app.core;

import qhs.interfaces.ThreadState;

public interface ThreadHolder {
    /**
     * During shutdown, Main waits on ThreadState.isTerminated().
     */
    ThreadState getThreadState();
}
