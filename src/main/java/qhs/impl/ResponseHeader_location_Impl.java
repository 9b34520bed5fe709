/*
 * Holds a location header value as a byte array, which setValue replaces with a copy of a range.
 * It also caches the result of passing that array through Compressor.compressAll. setValue nulls
 * the cache, and the encoded-output methods call ensureDecoded first so the cache is rebuilt once
 * per value. Values are replaced, not accumulated. valueBytes starts null, so setValue must run
 * before getValue or any encoded-output method.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_location;
import qhs.sys.StaticName;
import qhs.codec.Compressor;

public class ResponseHeader_location_Impl implements ResponseHeader_location {

  public ResponseHeader_location_Impl() {

    valueBytes = null;
    decodedBytes = null;
  }

  private final Compressor codec = new Compressor();

  private byte[] valueBytes;
  private byte[] decodedBytes;

  //<editor-fold defaultstate="collapsed" desc="ResponseHeader_location Members">
  @Override
  public void setValue(byte[] buff, int start, int end) {
    // Copies buff[start..end) into a new array, so later changes to buff do not affect the value.
    // Example: start 5 and end 9 copy 4 bytes. If end equals start, the value is empty. If end is
    // below start, NegativeArraySizeException is thrown.
    valueBytes = new byte[end - start];
    int i = 0;
    while (i < valueBytes.length) {
      valueBytes[i++] = buff[start++];
    }
    // Invalidates the cached output so the next encoded call recomputes it from the new bytes.
    decodedBytes = null;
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
    return StaticName.location;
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
    // Uses the platform default charset. valueBytes is null until setValue runs, so calling this
    // first fails.
    return new String(valueBytes);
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
  private void ensureDecoded() {
    // A null value means there is no cached output for the current value, and ensureDecoded fills
    // it on demand.
    if (decodedBytes != null) {
      return;
    }
    decodedBytes = codec
        .compressAll(valueBytes);
  }

  @Override
  public int getEncodedLength() {
    ensureDecoded();
    return decodedBytes.length;
  }

  @Override
  public byte[] getRawBytes() {
    ensureDecoded();
    // The clone keeps the cached bytes private to this instance.
    return decodedBytes.clone();
  }

  @Override
  public int copyBytes(byte[] buff, int index) {
    ensureDecoded();
    // Returns -1 when the space left in buff after index is shorter than the output. Otherwise
    // returns the index after the last byte written.
    if (decodedBytes.length > (buff.length - index)) {
      return -1;
    }
    int i = 0;
    while (i < decodedBytes.length) {
      buff[index++] = decodedBytes[i++];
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
