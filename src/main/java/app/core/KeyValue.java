package app.core;

/**
 * 密钥库：键是密钥库文件的路径，值是它的密码。
 */
public interface KeyValue {
    String getKey();

    String getValue();
}
