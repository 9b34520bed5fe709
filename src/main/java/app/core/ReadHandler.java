package app.core;

/**
 * 头部值扫描器：扫描buffer中[position, end)的字节，返回结果代码（0成功，负值为错误）。
 */
public interface ReadHandler {
    /**
     * Each scanner's code class extends ErrorCodes, and the same values can appear in different
     * scanners.
     */
    int scan(byte[] buffer, int position, int end);

    // 各扫描器结果代码类的基类。
    static abstract class ErrorCodes {
    }
}
