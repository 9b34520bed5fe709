/*
 * Declares a source that returns an array of ThreadState objects when asked for a given count.
 */
package app.core;

import qhs.interfaces.ThreadState;

public interface ThreadStateProvider {
    ThreadState[] getThreadStates(int count);
}
