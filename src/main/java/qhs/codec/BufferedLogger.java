/*
 * Records response header name/value pairs and logs one message for each HEADERS, CONTINUATION or
 * DATA frame reported to it. Each log method builds a flags bitmask from its booleans, has the
 * formatter turn it into text, and hands that text to the sink tagged with the current thread id.
 * The formatter and sink start null, so initialize must run before any log method. initialize also
 * clears the recorded headers and the byte count, which lets one instance be reused.
 */
package qhs.codec;

import app.core.ResponseLogger;
import app.core.FrameDebugStringCreator;
import app.core.LogSink;

/**
 * Collects response header fields and logs a record for each
 * written frame.
 *
 */
public class BufferedLogger implements ResponseLogger {
  /**
   * Parallel to values: index i of both arrays holds one header, kept in arrival order with
   * duplicates retained.
   */
  private String[] keys = new String[0];
  private String[] values = new String[0];
  private int totalBytes = 0;
  private FrameDebugStringCreator formatter = null;
  private LogSink sink = null;

  public BufferedLogger() {
  }

  @Override
  public void writeHeader(String key, String value) {
    {
      // The array grows by exactly one slot per call, so the third header copies two existing keys
      // into a new array of three.
      final String[] newKeys = new String[this.keys.length + 1];

      System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
      newKeys[newKeys.length - 1] = key;
      this.keys = newKeys;
    }

    {
      final String[] newValues = new String[this.values.length + 1];

      System.arraycopy(this.values, 0, newValues, 0, this.values.length);
      newValues[newValues.length - 1] = value;
      this.values = newValues;
    }
  }

  @Override
  public void logHeaders(
                    int streamId,
                    boolean endHeaders,
                    boolean endStream,
                    int headerBlockLength) {
    int flags = 0;

    if(endHeaders) {
      flags |= Flags.END_HEADERS;
    }

    if(endStream) {
      flags |= Flags.END_STREAM;
    }

    // The four -1 arguments fill the parameters between streamId and the block length, for which
    // this logger has no values.
    final String message = this.formatter.formatHeaders(
        flags, streamId,
        -1, -1, -1, -1, headerBlockLength);

    this.sink.outputSendingFrame(Thread.currentThread().getId(), message);
  }

  @Override
  public void logContinuation(
                    int streamId,
                    boolean endHeaders,
                    boolean endStream,
                    int length) {
    int flags = 0;

    if(endHeaders) {
      flags |= Flags.END_HEADERS;
    }

    if(endStream) {
      flags |= Flags.END_STREAM;
    }

    final String message = this.formatter.formatContinuation(flags, streamId, length);

    this.sink.outputSendingFrame(Thread.currentThread().getId(), message);
  }

  @Override
  public void logData(
                    int streamId,
                    boolean endStream,
                    int bytes) {
    int flags = 0;

    if(endStream) {
      flags |= Flags.END_STREAM;
    }

    final String message = this.formatter.formatData(
        flags, streamId, bytes, -1);

    this.sink.outputSendingFrame(Thread.currentThread().getId(), message);

    // Only DATA payloads are counted. The sum is an int and wraps past Integer.MAX_VALUE.
    this.totalBytes += bytes;
  }

  public void initialize(
                    FrameDebugStringCreator formatter,
                    LogSink sink) {
    this.keys = new String[0];
    this.values = new String[0];
    this.totalBytes = 0;
    this.formatter = formatter;
    this.sink = sink;
  }

  public String[] getKeys() {
    // Returns a copy so callers cannot change the recorded headers.
    return this.keys.clone();
  }

  public String[] getValues() {
    return this.values.clone();
  }

  public int getTotalBytes() {
    return this.totalBytes;
  }
}
