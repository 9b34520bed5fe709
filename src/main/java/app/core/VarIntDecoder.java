package app.core;

/**
 * HPACK带前缀位数的整数解码（RFC 7541 5.1）。
 */
public interface VarIntDecoder {
    // 从data[from]起读取整数，返回下一位置；超出范围时返回-1，数据不足时返回-2。
    int decode(byte[] data, int from, int endExclusive, int prefixBits);

    // 最近一次读取的值。
    int getValue();
}
