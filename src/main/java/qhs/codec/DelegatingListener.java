/*
 * Forwards log and trace calls to one swappable DebugOutputerContext and swallows any Throwable it
 * throws, so logging can never break the caller. Every public method is synchronized on this
 * instance, so swapping the target never interleaves with output. Each call first resets
 * codeLocation to 0, then sets it to a marker for the path taken. A value of 0 afterwards means
 * the call reached the target without error.
 */
package qhs.codec;

import qhs.interfaces.DebugOutputerContext;
import app.core.LogSink;

public class DelegatingListener implements LogSink {

    private static void noop() {}

    /**
     * Current target; it is null until set, and also after an initialize() failure.
     */
    private DebugOutputerContext listener = null;

    /**
     * Path marker from the most recent call. A value of x000 means there was no target; x010 means
     * the target threw. Examples are 2000 and 2010 for output(), or 1000 and 1010 for set().
     */
    private int codeLocation;

    private void resetCodeLocation() {
        this.codeLocation = 0;
    }

    public synchronized int getCodeLocation() {
        return codeLocation;
    }

    @Override
    public synchronized DebugOutputerContext get() {
        return listener;
    }

    @Override
    public synchronized void set(DebugOutputerContext listener) {
        // Passing the same instance again skips finish and initialize entirely and only reassigns
        // it.
        resetCodeLocation();
        if (this.listener != listener) {
            try {
                if (this.listener != null) {
                    this.listener.finish();
                }
            } catch (Throwable ignore) {
                codeLocation = 1000;
            }
            // Cleared before initializing, so a failed initialize() leaves no target rather than
            // the old, finished one.
            this.listener = null;
            try {
                if (listener != null) {
                    listener.initialize();
                }
            } catch (Throwable ignore) {
                codeLocation = 1010;
                // Returns with listener still null. Later output calls then record their x000 code
                // until set() succeeds.
                return;
            }
        }
        this.listener = listener;
    }

    @Override
    public synchronized void output(long time, String message) {
        resetCodeLocation();
        // With no target the call is dropped. Each output method has its own marker here: 2000,
        // 3000, 4000, 5000, 7000, 9000 or 10000.
        if (listener == null) {
            codeLocation = 2000;
            return;
        }
        try {
            listener.output(time, message);
        } catch (Throwable ignore) {
            // Exceptions from the target are swallowed. Only the marker shows the failure.
            codeLocation = 2010;
        }
    }

    @Override
    public synchronized void outputRequest(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 3000;
            return;
        }
        try {
            listener.outputRequest(time, message);
        } catch (Throwable ignore) {
            codeLocation = 3010;
        }
    }

    @Override
    public synchronized void outputResponse(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 4000;
            return;
        }
        try {
            listener.outputResponse(time, message);
        } catch (Throwable ignore) {
            codeLocation = 4010;
        }
    }

    @Override
    public synchronized void outputRequestDynamicTableState(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 5000;
            return;
        }
        try {
            listener.outputRequestDynamicTableState(time, message);
        } catch (Throwable ignore) {
            codeLocation = 5010;
        }
    }

    @Override
    public synchronized void outputResponseDynamicTableState(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            // Uses 7000 and 7010, skipping 6000; markers differ per method but are not
            // consecutive.
            codeLocation = 7000;
            return;
        }
        try {
            listener.outputResponseDynamicTableState(time, message);
        } catch (Throwable ignore) {
            codeLocation = 7010;
        }
    }

    @Override
    public synchronized void outputReceivedFrame(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 9000;
            return;
        }
        try {
            listener.outputReceivedFrame(time, message);
        } catch (Throwable ignore) {
            codeLocation = 9010;
        }
    }

    @Override
    public synchronized void outputSendingFrame(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 10000;
            return;
        }
        try {
            listener.outputSendingFrame(time, message);
        } catch (Throwable ignore) {
            // The same pattern holds: the call is dropped after the marker is recorded, and
            // nothing is rethrown.
            codeLocation = 10010;
        }
    }

}
