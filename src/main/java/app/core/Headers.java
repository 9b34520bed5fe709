package app.core;

/**
 * 头
 */
public interface Headers {
    /**
     * 设置一个头的值
     * @param key http头的名
     * @param value http头的值
     */
    void setHeader(String key, String value);

    /**
     * 去掉一个http头
     * @param key http头的名
     */
    void removeHeader(String key);
}
