package app.core;

import qhs.interfaces.ResponseHeader;

/**
 * 附带HPACK(Huffman)编码字节的响应头部。
 */
public interface ExtendedHeader extends ResponseHeader {
    // 名称的原始字节。
    int readBytes(byte[] buffer, int offset);

    // 名称的编码长度（静态名称时为-1）。
    int getLength();

    // 名称的编码字节。
    byte[] getValueBytes();

    int writeBytes(byte[] buffer, int offset);

    // 值的原始字节。
    int writeValueBytes(byte[] buffer, int offset);

    // 值的编码长度。
    int getEncodedLength();

    // 值的编码字节。
    byte[] getRawBytes();

    int copyBytes(byte[] buffer, int offset);
}
