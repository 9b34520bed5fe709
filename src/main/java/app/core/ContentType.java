package app.core;

/**
 * 请求Content-Type头域的分析结果（qhs.codec.ContentTypeParser实现）。
 */
public interface ContentType {
    // 是否为application/x-www-form-urlencoded。
    boolean isUrlEncoded();

    // 是否为multipart/form-data。
    boolean isMultipart();

    // boundary参数值的长度，没有时为0。
    int getBoundaryLength();

    // 复制boundary参数值到buffer，返回复制的字节数。
    int copyBoundary(byte[] buffer);
}
