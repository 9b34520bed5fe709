/*
 * Writes and reads WebSocket-style frames for one stream. Outgoing text and binary data get a
 * header from writeHeader and are pushed through the thread buffer by writeFrame. read hands a
 * received frame's payload to a listener in buffer-sized pieces. Frame fields, the release flag,
 * the frame-ready flag, the stream binding and the user attachment all live in the ChannelSession
 * given at construction; reads, writes and close check its release flag first. A frame must be
 * marked ready before read accepts it, and close releases the session so later reads and writes
 * throw.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import qhs.impl.outer.Connection;
import qhs.interfaces.WebSocketListener;
import app.core.DataFrameWriter;
import app.core.ChannelSession;
import app.core.ClientChannel;
import app.core.LogSink;
import app.core.FrameDebugStringCreator;
import app.core.TimerSource;
import app.core.WebSocketSession;

public class HybiWriter
implements WebSocketSession
{
  private final WebSocketConnection webSocket;
  private final Connection connection;
  private final ChannelSession frameState;
  private final FrameSettings settings;






  /**
   * Encodes header and payload bytes into the thread buffer for each write in writeFrame; the
   * boolean passed to it is true only for the close frame.
   */
  private final DataFrameWriter byteCodec = new DataFrameEncoder();


  /**
   * Scratch space reused by writeFrame for each data-frame header; 10 bytes is exactly the longest
   * header writeHeader builds (1 flag byte, 1 length code, 8 extended length bytes).
   */
  private final byte[] headerBuffer = new byte[10];


  /**
   * Framing constants copied once from FrameSettings in the constructor, so writeHeader and read
   * need no settings lookups per call.
   */
  private final int headerFlags;
  private final int maxShortLength;
  private final int maxMediumLength;
  private final int mediumLengthCode;
  private final int longLengthCode;
  private final int longShift;
  private final int shortShift;
  private final int midShift;
  private final int byteMask;
  private final int payloadOffset;

  /**
   * Set by submit when the log sink currently yields a value; writeFrame fetches a formatter and
   * logs each header and chunk only while this is true.
   */
  private boolean logging = false;

  /**
   * Bytes held back from the write buffer's capacity when sizing a payload chunk, so capacity
   * minus this is the largest chunk written in one pass.
   */
  private final int maxHeaderSize = 9;

  /**
   * Binds the shared frame state to the given stream before anything reads its stream id, then
   * caches the settings values.
   */
  public HybiWriter(WebSocketConnection webSocket, Connection connection, ChannelSession frameState, StreamManager streamManager, int streamId, FrameSettings settings)
  {
    this.webSocket = webSocket;
    this.connection = connection;
    this.frameState = frameState;
    this.frameState.attach(streamManager, streamId);
    this.settings = settings;
    this.headerFlags = settings.getHeaderFlags();
    this.maxShortLength = settings.getMaxShortLength();
    this.maxMediumLength = settings.getMaxMediumLength();
    this.mediumLengthCode = settings.getMediumLengthCode();
    this.longLengthCode = settings.getLongLengthCode();
    this.longShift = settings.getLongShift();
    this.shortShift = settings.getShortShift();
    this.midShift = settings.getMidShift();
    this.byteMask = settings.getByteMask();
    this.payloadOffset = settings.getPayloadOffset();
  }

  public HybiWriter(WebSocketConnection webSocket, Connection connection, StreamManager streamManager, int streamId, FrameSettings settings)
  {
    // Uses a new RequestContext as the frame state for this writer.
    this(webSocket, connection, new RequestContext(), streamManager, streamId, settings);
  }

  @Override
  public int getStreamIdentifier()
  {
    return this.frameState.getStreamId();
  }

  @Override
  public void submit(int opcode, int payloadStart, byte[] frameBytes, int payloadEnd, int payloadLength, ThreadBufferPool writeBuffer, LogSink logSink, FrameDebugStringCreator formatter)
  {
    // Hands the frame fields, write buffer, log sink and formatter to the frame state, then
    // refreshes the logging flag from the sink.
    this.frameState.submit(opcode, payloadStart, frameBytes, payloadEnd, payloadLength, writeBuffer, logSink, formatter);
    this.logging = (logSink.get() != null);
  }

  @Override
  public qhs.interfaces.Connection getConnection() {
    return this.connection;
  }

  public StreamManager getAllocation() { return this.frameState.getStreamManager(); }


  public int getOpcode()
  {
    return this.frameState.getOpcode();
  }

  public int getPayloadStart() { return this.frameState.getPayloadStart(); }


  public byte[] getFrameBytes()
  {
    return this.frameState.getPayload();
  }

  public int getPayloadEnd() {
    return this.frameState.getPayloadEnd();
  }


  public int getPayloadLength()
  {
    return this.frameState.getPayloadLength();
  }

  public ThreadBufferPool getWriteBuffer()
  {
    return this.frameState.getWriteBuffer();
  }

  @Override
  public void read(WebSocketListener listener, byte[] tempBuffer) throws Throwable
  {
    // Argument checks come before state checks, so a bad listener or buffer is reported even on a
    // released session.
    if (listener == null)
      throw new NullPointerException("listener == null");
    if (tempBuffer == null)
      throw new NullPointerException("tempByteBuffer == null");
    if (tempBuffer.length == 0) {
      throw new IllegalStateException("tempByteBuffer.length == 0");
    }
    // Released session, closed socket and a frame not marked ready each map to a different
    // configured message.
    if (this.frameState.isReleased())
      throw new Exception(this.settings.getErrorMessage(11));
    if (this.webSocket.isClosed())
      throw new Exception(this.settings.getErrorMessage(10));
    if (!this.frameState.isFrameReady()) {
      throw new Exception(this.settings.getErrorMessage(13));
    }
    // An opcode-8 frame is treated as close: the listener gets onClose and no size or payload.
    if (this.frameState.getOpcode() == 8) {
      listener.onClose();
      return;
    }
    int offset = this.frameState.getPayloadLength();


    // The listener learns the full payload length before any bytes arrive.
    listener.detectedFrameSize(offset);


    // An empty frame still produces one onText or onBinary call with a count of 0 and the
    // untouched buffer.
    if (offset == 0) {
      if (this.frameState.getOpcode() == 1)
        listener.onText(tempBuffer, 0);
      else {
        listener.onBinary(tempBuffer, 0);
      }
      return;
    }

    int payloadStart = this.frameState.getPayloadStart();
    int payloadEnd = this.frameState.getPayloadEnd();
    byte[] payload = this.frameState.getPayload();
    int opcode = this.frameState.getOpcode();

    // Copying begins shortShift / 2 bytes past the stored payload start and runs up to payloadEnd.
    int start = payloadStart + this.shortShift / 2;
    int writeIndex = this.payloadOffset;




    // Copy the payload into the temporary buffer, delivering it whenever the buffer fills up
    for (int index = start; index < payloadEnd; index++) {
      tempBuffer[writeIndex] = payload[index];
      writeIndex++;
      // When the write index reaches the buffer end, the filled buffer is delivered with that
      // index as the count and writing restarts at payloadOffset; for example, starting at index 0
      // with a 4-byte buffer, 10 bytes arrive as counts 4, 4 and 2.
      if (writeIndex < tempBuffer.length) continue;
      if (opcode == 1)
        listener.onText(tempBuffer, writeIndex);
      else {
        listener.onBinary(tempBuffer, writeIndex);
      }
      writeIndex = this.payloadOffset;
    }



    // Delivers the partial last piece; nothing is sent here if the payload ended exactly on a
    // buffer boundary.
    if (writeIndex > this.payloadOffset)
      if (opcode == 1)
        listener.onText(tempBuffer, writeIndex);
      else
        listener.onBinary(tempBuffer, writeIndex);
  }

  /**
   * Fills header and returns its length: the flag/opcode byte, then one length byte when length
   * fits maxShortLength (2 bytes), the medium code plus two length bytes, high first, when it fits
   * maxMediumLength (4 bytes), otherwise the long code, four payloadOffset filler bytes and four
   * length bytes, high first (10 bytes); header must hold that many.
   */
  public int writeHeader(int opcode, int length, byte[] header)
  {
    int headerByte = this.headerFlags | opcode;
    int headerLength = 0;
    header[(headerLength++)] = ((byte)headerByte);


    if (length <= this.maxShortLength) {
      header[(headerLength++)] = ((byte)length);
    }
    else if (length <= this.maxMediumLength) {
      header[(headerLength++)] = ((byte)this.mediumLengthCode);
      header[(headerLength++)] = ((byte)(length >> this.shortShift));
      header[(headerLength++)] = ((byte)(length & this.byteMask));
    }
    else {
      header[(headerLength++)] = ((byte)this.longLengthCode);

      header[(headerLength++)] = ((byte)this.payloadOffset);
      header[(headerLength++)] = ((byte)this.payloadOffset);
      header[(headerLength++)] = ((byte)this.payloadOffset);
      header[(headerLength++)] = ((byte)this.payloadOffset);

      // The top byte is not masked; the byte cast drops the higher bits.
      header[(headerLength++)] = ((byte)(length >> this.longShift));
      header[(headerLength++)] = ((byte)(length >> this.midShift & this.byteMask));
      header[(headerLength++)] = ((byte)(length >> this.shortShift & this.byteMask));

      header[(headerLength++)] = ((byte)(length & this.byteMask));
    }

    return headerLength;
  }

  private void logMessage(String message)
  {
    // Each log line is tagged with the id of the thread doing the write.
    this.frameState.getLogSink().outputSendingFrame(Thread.currentThread().getId(), message);
  }

  public boolean writeFrame(SessionConfig config, int opcode, byte[] bytes, int start, int end)
  {
    ClientChannel channel = config.getHandler();
    TimerSource timer = channel.getHandler();
    // The channel handler's timer is reset on every write attempt, the close frame included,
    // before anything is encoded.
    if (timer != null) {
      timer.resetTimer();
    }
    int streamId = this.frameState.getStreamId();
    ByteBuffer buffer = this.frameState.getWriteBuffer().getThreadBuffer();

    FrameDebugStringCreator formatter = null;
    if (this.logging)
      formatter = this.frameState.getFormatter();
    int headerLength;
    int chunkSize;
    // A close frame is a fixed two-byte header with no payload, written in one pass with the
    // encoder flag set to true.
    if (opcode == 8) {
      int headerByte = this.headerFlags | opcode;

      byte[] header = { (byte)headerByte, (byte)this.payloadOffset };

      buffer.clear();
      this.byteCodec.write(buffer, true, streamId, header, this.payloadOffset, header.length);

      int position = buffer.position();
      buffer.flip();

      if (this.logging) {
        logMessage(formatter.formatData(1, streamId, header.length, -1));
      }

      // Success means the channel accepted every byte the encoder put in the buffer; a short write
      // returns false.
      return position == channel.writeFrom(buffer);
    }

    // The header for length end - start goes out as its own write before any payload bytes.
    headerLength = writeHeader(opcode, end - start, this.headerBuffer);

    buffer.clear();
    this.byteCodec.write(buffer, false, streamId, this.headerBuffer, this.payloadOffset, headerLength);

    int position = buffer.position();
    buffer.flip();

    if (this.logging) {
      logMessage(formatter.formatData(0, streamId, headerLength, -1));
    }

    if (position != channel.writeFrom(buffer)) {
      return false;
    }


    // Payload goes out in chunks capped by the session windowSize, the bytes left and the buffer
    // capacity less maxHeaderSize; with windowSize 4096 and a 1024-byte buffer, 3000 bytes go out
    // as 1015, 1015 and 970. A short write stops the loop and returns false with the rest unsent.
    for (int pos = start; pos < end; pos += chunkSize) {
      chunkSize = config.windowSize;

      if (chunkSize > end - pos) {
        chunkSize = end - pos;
      }
      if (chunkSize > buffer.capacity() - this.maxHeaderSize) {
        chunkSize = buffer.capacity() - this.maxHeaderSize;
      }
      buffer.clear();
      this.byteCodec.write(buffer, false, streamId, bytes, pos, pos + chunkSize);

      int chunkPosition = buffer.position();
      buffer.flip();

      if (this.logging) {
        logMessage(formatter.formatData(0, streamId, chunkSize, -1));
      }

      if (chunkPosition != channel.writeFrom(buffer))
        return false;
    }
    return true;
  }

  /**
   * Validates the range, then sends it as one opcode-1 frame through writeFrame, turning a short
   * channel write into an exception; startIndex equal to endIndex is allowed and sends a header
   * with length 0.
   */
  @Override
  public void writeText(byte[] bytes, int startIndex, int endIndex) throws Throwable
  {
    if (bytes == null)
      throw new NullPointerException("ba == null.");
    if (startIndex < 0)
      throw new IllegalArgumentException("startIndex < 0.");
    if (endIndex < 0)
      throw new IllegalArgumentException("endIndex < 0.");
    if (endIndex > bytes.length)
      throw new IllegalArgumentException("endIndex > ba.length.");
    if (startIndex > endIndex) {
      throw new IllegalArgumentException("startIndex > endIndex.");
    }
    if (this.frameState.isReleased())
      throw new Exception(this.settings.getErrorMessage(11));
    if (this.webSocket.isClosed())
      throw new Exception(this.settings.getErrorMessage(10));
    if (!writeFrame(this.webSocket.getSession(), 1, bytes, startIndex, endIndex))
      throw new Exception(this.settings.getErrorMessage(12));
  }

  @Override
  public void writeText(byte[] bytes) throws Throwable
  {
    if (bytes == null)
      throw new NullPointerException("ba == null.");
    writeText(bytes, 0, bytes.length);
  }

  /**
   * Same checks and flow as writeText, but the frame carries opcode 2.
   */
  @Override
  public void writeBinary(byte[] bytes, int startIndex, int endIndex) throws Throwable
  {
    if (bytes == null)
      throw new NullPointerException("ba == null.");
    if (startIndex < 0)
      throw new IllegalArgumentException("startIndex < 0.");
    if (endIndex < 0)
      throw new IllegalArgumentException("endIndex < 0.");
    if (endIndex > bytes.length)
      throw new IllegalArgumentException("endIndex > ba.length.");
    if (startIndex > endIndex) {
      throw new IllegalArgumentException("startIndex > endIndex.");
    }
    if (this.frameState.isReleased())
      throw new Exception(this.settings.getErrorMessage(11));
    if (this.webSocket.isClosed())
      throw new Exception(this.settings.getErrorMessage(10));
    if (!writeFrame(this.webSocket.getSession(), 2, bytes, startIndex, endIndex))
      throw new Exception(this.settings.getErrorMessage(12));
  }

  @Override
  public void writeBinary(byte[] bytes) throws Throwable
  {
    if (bytes == null)
      throw new NullPointerException("ba == null.");
    writeBinary(bytes, 0, bytes.length);
  }

  @Override
  public void close()
  {
    // Closing twice, or after the socket closed, returns quietly without writing.
    if (this.frameState.isReleased())
      return;
    if (this.webSocket.isClosed()) {
      return;
    }
    try
    {
      if (!writeFrame(this.webSocket.getSession(), 8, null, -1, -1))
        throw new IllegalStateException(this.settings.getErrorMessage(12));
    } finally {
      // Runs even when the close-frame write fails, so the stream is removed from its manager and
      // the frame state released before the exception propagates.
      StreamManager allocation = this.frameState.getStreamManager();
      if (allocation != null) {
        allocation.removeStream(this.frameState.getStreamId());
      }
      this.frameState.release();
    }
  }

  @Override
  public boolean isClosed()
  {
    // Reports closed once the frame state is released, even if the socket is still open.
    if (this.frameState.isReleased())
      return true;
    return this.webSocket.isClosed();
  }

  @Override
  public void markFrameReady()
  {
    // read refuses to run until this flag is set on the frame state.
    this.frameState.markFrameReady();
  }

  @Override
  public void clearFrameReady()
  {
    this.frameState.clearFrameReady();
  }

  @Override
  public boolean isFrameReady()
  {
    return this.frameState.isFrameReady();
  }

  @Override
  public void setUserObject(Object userObject)
  {
    // The attachment is kept in the frame state, not in this writer, so anything holding the same
    // ChannelSession sees it.
    this.frameState.setAttachment(userObject);
  }

  @Override
  public Object getUserObject()
  {
    return this.frameState.getAttachment();
  }

  @SuppressWarnings("unused")
  private static void noop() {
  }
}
