/*
 * Collects name-value pairs in two parallel arrays and turns push-promise and continuation frame
 * events into text through a formatter, writing that text to a sink tagged with the current thread
 * id. setup9_5 has to be called first, because until then formatter and sink are null and both
 * frame methods throw NullPointerException. setup9_5 also clears any pairs logged before it.
 */
package qhs.codec;

import app.core.LogSink;
import qhs.core.LogTarget;
import app.core.FrameDebugStringCreator;

public class ThreadLogger implements LogTarget {

    private String[] names;
    private String[] values;
    private FrameDebugStringCreator formatter;
    private LogSink sink;

    public ThreadLogger() {
        this.names = new String[0];
        this.values = new String[0];
        this.formatter = null;
        this.sink = null;
    }

    @Override
    public void logEntry(final String key, final String value) {

        // Each call copies both arrays into new ones one longer, so index i of names and values
        // always belongs to the same entry; repeated keys are kept.
        String[] newNames = new String[this.names.length + 1];

        System.arraycopy(this.names, 0, newNames, 0, this.names.length);

        newNames[newNames.length - 1] = key;

        this.names = newNames;

        String[] newValues = new String[this.values.length + 1];

        System.arraycopy(this.values, 0, newValues, 0, this.values.length);

        newValues[newValues.length - 1] = value;

        this.values = newValues;
    }

    @Override
    public void logStatus(final int streamId, final int promisedStreamId,
                          final boolean endHeaders, final int length) {
        // Only END_HEADERS can be set here; the flag word goes to the formatter along with both
        // stream ids and the length.
        int flags = 0;
        if (endHeaders) {
            flags |= Flags.END_HEADERS;
        }
        String retval = this.formatter.formatPushPromise(flags, streamId, promisedStreamId, length);
        this.sink.outputSendingFrame(Thread.currentThread().getId(), retval);
    }

    @Override
    public void logHex(final int streamId, final boolean endHeaders,
                       final boolean endStream, final int length) {
        int flags = 0;
        if (endHeaders)
            flags |= Flags.END_HEADERS;
        if (endStream)
            flags |= Flags.END_STREAM;
        String retval = this.formatter.formatContinuation(flags, streamId, length);
        this.sink.outputSendingFrame(Thread.currentThread().getId(), retval);
    }

    // Accessors

    public String[] getNames() {

        // Returns a copy, so callers cannot change the stored entries.
        return this.names.clone();
    }

    public String[] getValues() {

        return this.values.clone();
    }

    // Mutators

    public void setup9_5(final FrameDebugStringCreator formatter, final LogSink sink) {
        this.names = new String[0];
        this.values = new String[0];
        this.formatter = formatter;
        this.sink = sink;
    }
}
