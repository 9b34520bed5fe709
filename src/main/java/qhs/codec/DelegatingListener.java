package qhs.codec;

import qhs.api.LogListener;
import app.core.LogSink;

public class DelegatingListener implements LogSink {

    private static void noop() {}

    private LogListener listener = null;

    private int codeLocation;

    private void resetCodeLocation() {
        this.codeLocation = 0;
    }

    public synchronized int getCodeLocation() {
        return codeLocation;
    }

    @Override
    public synchronized LogListener getLogBuffer() {
        return listener;
    }

    @Override
    public synchronized void setLogBuffer(LogListener listener) {
        resetCodeLocation();
        if (this.listener != listener) {
            try {
                if (this.listener != null) {
                    this.listener.flush();
                }
            } catch (Throwable ignore) {
                codeLocation = 1000;
            }
            this.listener = null;
            try {
                if (listener != null) {
                    listener.start();
                }
            } catch (Throwable ignore) {
                codeLocation = 1010;
                return;
            }
        }
        this.listener = listener;
    }

    @Override
    public synchronized void logTrace(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 2000;
            return;
        }
        try {
            listener.logAccept(time, message);
        } catch (Throwable ignore) {
            codeLocation = 2010;
        }
    }

    @Override
    public synchronized void logDebug(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 3000;
            return;
        }
        try {
            listener.logConnect(time, message);
        } catch (Throwable ignore) {
            codeLocation = 3010;
        }
    }

    @Override
    public synchronized void logInfo(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 4000;
            return;
        }
        try {
            listener.logRead(time, message);
        } catch (Throwable ignore) {
            codeLocation = 4010;
        }
    }

    @Override
    public synchronized void logWarn(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 5000;
            return;
        }
        try {
            listener.logWrite(time, message);
        } catch (Throwable ignore) {
            codeLocation = 5010;
        }
    }

    @Override
    public synchronized void logError(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 7000;
            return;
        }
        try {
            listener.logClose(time, message);
        } catch (Throwable ignore) {
            codeLocation = 7010;
        }
    }

    @Override
    public synchronized void logFatal(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 9000;
            return;
        }
        try {
            listener.logError(time, message);
        } catch (Throwable ignore) {
            codeLocation = 9010;
        }
    }

    @Override
    public synchronized void logNotice(long time, String message) {
        resetCodeLocation();
        if (listener == null) {
            codeLocation = 10000;
            return;
        }
        try {
            listener.logRedirect(time, message);
        } catch (Throwable ignore) {
            codeLocation = 10010;
        }
    }

}
