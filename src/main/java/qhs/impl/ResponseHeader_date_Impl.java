/*
 * Keeps a Date response header value, supplied as epoch milliseconds, both as formatted text and
 * in compressed form. setValue formats the time through a reused DateParser.Date into a fixed-size
 * buffer and then compresses that text into a second buffer. getValue reads the text, and
 * getEncodedLength, getRawBytes and copyBytes read the compressed bytes. Each setValue overwrites
 * both buffers, so an instance holds only the latest value.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_date;
import qhs.sys.StaticName;
import qhs.utils.DateParser;
import qhs.codec.Compressor;

public class ResponseHeader_date_Impl implements ResponseHeader_date {

  public ResponseHeader_date_Impl() {

  }

  private final Compressor compressor = new Compressor();

  private final byte[] nameBytes = StaticName.date.getName().getBytes();

  private final DateParser.Date date = new DateParser.Date();
  /**
   * getDate writes the formatted date here, and dateLength records how many of these bytes it
   * used.
   */
  private final byte[] dateBytes = new byte[DateParser.Date.DATE_STRING_LENGTH];
  private int dateLength = 0;

  private final byte[] encodedBuffer = new byte[dateBytes.length];
  /**
   * Stays -1 until the first setValue, which the compressed-byte readers below rely on.
   */
  private int encodedLength = -1;

  //<editor-fold defaultstate="collapsed" desc="ResponseHeader_date Members">
  @Override
  public void setValue(long milliseconds) {
    // The order matters: compressRange reads the first dateLength bytes of dateBytes, so
    // formatting must finish before compressing.
    date.setMilliseconds(milliseconds);
    dateLength = date.getDate(dateBytes, 0);
    encodedLength = compressor.compressRange(dateBytes, 0, dateLength, encodedBuffer, 0);
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="GenericHeader Members">
  @Override
  public String getName() {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int readBytes(byte[] buff, int index) {
    // TODO: implement
    throw new UnsupportedOperationException("Not supported yet.");
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="StaticHeader Members">
  @Override
  public StaticName getStaticName() {
    return StaticName.date;
  }

  @Override
  public int getLength() {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public byte[] getValueBytes() {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int writeBytes(byte[] buff, int index) {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="AbstractHeader Members">
  @Override
  public String getValue() {
    // Uses the platform default charset; before any setValue, dateLength is 0 and this yields an
    // empty string.
    return new String(dateBytes, 0, dateLength);
  }

  @Override
  public int writeValueBytes(byte[] buff, int index) {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean getWriteType() {
    return false;
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="WriteHeader Members">
  @Override
  public int getEncodedLength() {
    return encodedLength;
  }

  @Override
  public byte[] getRawBytes() {
    // Null before setValue (length -1) or when nothing was compressed; otherwise a fresh copy, so
    // callers cannot change encodedBuffer.
    if (encodedLength > 0) {
      byte[] encodedBytes = new byte[encodedLength];
      for (int i = 0; i < encodedBytes.length; i++) {
        encodedBytes[i] = encodedBuffer[i];
      }
      return encodedBytes;
    }
    return null;
  }

  @Override
  public int copyBytes(byte[] buff, int index) {
    // buff needs encodedLength free bytes from index; returns the next write position, e.g. index
    // 10 with 5 encoded bytes gives 15, and with length -1 index comes back unchanged.
    int i = 0;
    while (i < encodedLength) {
      buff[index++] = encodedBuffer[i++];
    }
    return index;
  }

  @Override
  public String getConfigValue() {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  //</editor-fold>
}
