package qhs.config;

/**
 * 服务模块配置文件（Modules.xml）类。
 */
public class Modules {

    /**
     * 检查完全限定类名，无效时抛出异常。
     */
    public static void checkClassName(String className) throws Exception {
        for (String part : className.split("\\.", -1)) {
            boolean valid = part.length() > 0 && Character.isJavaIdentifierStart(part.charAt(0));
            for (int i = 1; valid && i < part.length(); i++) {
                valid = Character.isJavaIdentifierPart(part.charAt(i));
            }
            if (!valid) {
                throw new Exception("“" + className + "”不是有效的类名。");
            }
        }
    }

}
