/*
 * Keeps a link header value as a byte array that setValue grows by appending ranges and clearValue
 * empties. It also caches the result of passing the whole value through Compressor.compressAll.
 * Every change to valueBytes sets decodedBytes to null. getEncodedLength, getRawBytes and
 * copyBytes call ensureDecoded first, so the Compressor runs once per distinct value and its
 * output is reused. getValue and getValueLength read the plain appended bytes.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_link;
import qhs.sys.StaticName;
import qhs.codec.Compressor;

public class ResponseHeader_link_Impl implements ResponseHeader_link {

  public ResponseHeader_link_Impl() {

    valueBytes = new byte[0];
    decodedBytes = null;
  }

  private final Compressor codec = new Compressor();

  private byte[] valueBytes;
  private byte[] decodedBytes;

  //<editor-fold defaultstate="collapsed" desc="ResponseHeader_link Members">
  @Override
  public void setValue(byte[] buff, int start, int end) {
    // A null buffer leaves the value unchanged. So does an empty or reversed range, where end <=
    // start.
    if (buff == null) {
      return;
    }
    int newLength;
    if (0 < (newLength = end - start)) {

      // Appends rather than replaces: the old bytes come first, then buff[start..end). Example: a
      // 3-byte value with start 2 and end 4 yields a 5-byte array.
      byte[] newBytes = new byte[valueBytes.length + newLength];

      int cb = 0;
      int i = 0;
      while (i < valueBytes.length) {
        newBytes[cb++] = valueBytes[i++];
      }
      i = 0;
      while (i < newLength) {
        newBytes[cb++] = buff[start++];
        i++;
      }
      valueBytes = newBytes;
      // Drops the cached output so it is rebuilt from the longer value.
      decodedBytes = null;
    }

  }

  @Override
  public void clearValue() {
    valueBytes = new byte[0];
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
    return StaticName.link;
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
    // Uses the platform default charset. Returns an empty string after construction or clearValue.
    return new String(valueBytes);
  }

  @Override
  public int getValueLength() {
    return valueBytes.length;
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
    // decodedBytes also serves as the cache flag: null means the output is stale or was never
    // computed.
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
    // Returns a clone so callers cannot alter the cached bytes that later calls reuse.
    return decodedBytes.clone();
  }

  @Override
  public int copyBytes(byte[] buff, int index) {
    ensureDecoded();
    // Returns -1 without writing when buff lacks room after index. Otherwise returns the index
    // just past the copied bytes.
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
