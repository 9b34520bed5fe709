/*
 * Builds an etag header value from two longs, stores it as quoted text of the form
 * "serverHex-fileHex" in a fixed buffer, and passes that text through a Compressor into a second
 * buffer only when encoded output is asked for. setValue fills quotedBuffer and resets
 * encodedLength to -1. getEncodedLength, getRawBytes and copyBytes each call ensureEncoded first,
 * so the Compressor runs once per value while its result stays above zero. getValue and
 * writeValueBytes read the plain quoted text directly.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_etag;
import qhs.sys.StaticName;
import qhs.codec.Compressor;

public class ResponseHeader_etag_Impl implements ResponseHeader_etag {

  /**
   * Constructor
   */
  public ResponseHeader_etag_Impl() {

    // Lookup table from a nibble 0..15 to its lowercase hex digit: indexes 0-9 hold '0'-'9' and
    // 10-15 hold 'a'-'f'.
    hexDigits = new byte[16];
    int index = 0;
    for (int i = 0; i < 10; i++) {
      hexDigits[index++] = (byte) ('0' + i);
    }
    for (int i = 0; i < 6; i++) {
      hexDigits[index++] = (byte) ('a' + i);
    }

  }

  private final Compressor compressor = new Compressor();

  private final byte[] hexDigits;
  /**
   * Holds serverID and then fileID, so setValue formats both with one loop and puts the hyphen
   * after the first only.
   */
  private final long[] etagParts = new long[2];

  private final byte[] nameBytes = StaticName.etag.getName().getBytes();

  /**
   * The size is the decimal width of a long (19 digits) times three, 57 bytes. The most setValue
   * writes is 35 bytes: two quotes, one hyphen and up to 16 hex digits per id.
   */
  private final byte[] quotedBuffer = new byte[Long.toString(Long.MAX_VALUE - 1).getBytes().length * 3];
  private int quotedLength = 0;

  /**
   * Output area for the Compressor, the same size as quotedBuffer. An encodedLength of -1 marks it
   * as not yet filled for the current value.
   */
  private final byte[] encodedBuffer = new byte[quotedBuffer.length];
  private int encodedLength = -1;

  //<editor-fold defaultstate="collapsed" desc="ResponseHeader_etag Members">
  @Override
  public void setValue(long serverID, long fileID) {
    etagParts[0] = serverID;
    etagParts[1] = fileID;

    quotedLength = 0;
    quotedBuffer[quotedLength++] = '\"';

    boolean addHyphen = true;

    for (long etagPart : etagParts) {
      // Zero has no nonzero nibble for the scan below to find, so it is written as a single '0'.
      // Two zero ids give "0-0" inside the quotes.
      if (etagPart == 0) {
        quotedBuffer[quotedLength++] = '0';
      } else {

        // Skips leading zero nibbles by stepping down from shift 60 in steps of 4. Because >>> is
        // used, a negative id prints as 16 digits. Example: 255 stops at shift 4, then writes 'f'
        // at shift 4 and 'f' at shift 0.
        long shiftLength = 60;
        while ((etagPart >>> shiftLength) == 0) {
          shiftLength -= 4;
        }

        do {
          quotedBuffer[quotedLength++] = hexDigits[(int) ((etagPart >>> shiftLength) & 0xf)];
          shiftLength -= 4;
        } while (shiftLength >= 0);

      }
      if (addHyphen) {
        quotedBuffer[quotedLength++] = '-';
        addHyphen = false;
      }
    }

    quotedBuffer[quotedLength++] = '\"';

    // Marks the encoded form as stale, so the next encoded-output call runs the Compressor on the
    // new text.
    encodedLength = -1;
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
    return StaticName.etag;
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
    // Uses the platform default charset. Before any setValue call it returns an empty string,
    // since quotedLength starts at 0.
    return new String(quotedBuffer, 0, quotedLength);
  }

  @Override
  public int writeValueBytes(byte[] buff, int index) {
    // Copies the unencoded quoted text and returns the index just past it. buff needs room for
    // quotedLength bytes starting at index.
    if (quotedLength >= 0) {
      int i = 0;
      while (i < quotedLength) {
        buff[index++] = quotedBuffer[i++];
      }
      return index;
    }
    return -1;
  }

  @Override
  public boolean getWriteType() {
    return true;
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="WriteHeader Members">
  private void ensureEncoded() {
    // Only a positive encodedLength counts as cached. A result of 0 or less makes the next call
    // run the Compressor again.
    if (encodedLength > 0) {
      return;
    }
    if (quotedLength >= 0) {
      encodedLength = compressor
          .compressRange(
              quotedBuffer, 0, quotedLength,
              encodedBuffer, 0);
    }
  }

  @Override
  public int getEncodedLength() {
    ensureEncoded();
    return encodedLength;
  }

  @Override
  public byte[] getRawBytes() {
    ensureEncoded();
    // Returns a new array sized to exactly the encoded bytes, or null when the encoded length is
    // not positive.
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
    ensureEncoded();
    // Writes the encoded bytes starting at index and returns the index after them. Returns -1 when
    // the encoded length is not positive.
    if (encodedLength > 0) {
      int i = 0;
      while (i < encodedLength) {
        buff[index++] = encodedBuffer[i++];
      }
      return index;
    }
    return -1;
  }

  @Override
  public String getConfigValue() {
    // TODO: implement

    throw new UnsupportedOperationException("Not supported yet.");
  }

  //</editor-fold>
}
