package qhs.codec;

import qhs.interfaces.ThreadState;
import qhs.sys.ThreadStateImpl;
import app.core.ThreadStateProvider;

/**
 * Creates an array of fresh thread states.
 */
public class ThreadStateFactory implements ThreadStateProvider {

	@Override
	public ThreadState[] getThreadStates(int connections) {
		ThreadState[] parts = new ThreadState[connections];
		for (int i = 0; i < connections; i++) {
			parts[i] = new ThreadStateImpl();
		}
		return parts;
	}

}
