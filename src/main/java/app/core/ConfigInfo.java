package app.core;

/**
 * 程序启动参数的解析结果。
 */
public interface ConfigInfo {
    boolean isHelpRequested();

    /**
     * When set, this is an absolute path that ends with a file separator.
     */
    String getRootPath();

    String getConfigDir();

    boolean isNoPrint();
}
