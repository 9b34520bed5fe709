/*
 * Holds three int constants, 0 to 2, naming parser modes.
 */
package qhs.codec;

/**
 * 解析模式常量
 */
public class ParserMode {
    public static final int MODE_NONE = 0;
    public static final int MODE_NAME = 1;
    public static final int MODE_VALUE = 2;
}
