/*
 * Builds a new ThreadStateImpl for each slot of an array of the requested size.
 */
package qhs.codec;

import qhs.interfaces.ThreadState;
import qhs.sys.ThreadStateImpl;
import app.core.ThreadStateProvider;

/**
 * Creates an array of fresh thread states.
 */
public class ThreadStateFactory implements ThreadStateProvider {

	@Override
	public ThreadState[] getThreadStates(int count) {
		// A count of zero gives an empty array; a negative count throws
		// NegativeArraySizeException.
		ThreadState[] states = new ThreadState[count];
		for (int i = 0; i < count; i++) {
			states[i] = new ThreadStateImpl();
		}
		return states;
	}

}
