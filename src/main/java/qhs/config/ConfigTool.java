package qhs.config;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 各配置文件类共用的工具方法。
 */
public class ConfigTool {

    /**
     * 分析配置文件内容（不加载外部实体和外部DTD），根元素的名称必须是“Config”。
     */
    public static Document parseConfig(byte[] data) throws Exception {
        // External entities and external DTDs are switched off; setFeature throws if the parser
        // implementation does not support a feature.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document;
        try {
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // The parser's exception and its message are dropped; callers see only this text.
            throw new Exception("无效XML数据。");
        }
        if (!document.getDocumentElement().getTagName().equals("Config")) {
            // Freed here before throwing, because callers get no document to free.
            freeChildren(document);
            throw new Exception("根元素的名称不是“Config”。");
        }
        return document;
    }

    /**
     * 删除文档的所有子节点，释放占用的内存。
     */
    public static void freeChildren(Document document) {
        if (document == null) {
            return;
        }
        while (document.getFirstChild() != null) {
            document.removeChild(document.getFirstChild());
        }
    }

    /**
     * 检查jar文件名，无效时抛出异常。
     */
    public static void checkJarFileName(String jarFileName) throws Exception {
        // null counts as empty and fails. The name must be longer than ".jar" itself, and the
        // suffix is compared case-insensitively.
        String name = jarFileName == null ? "" : jarFileName.trim();
        if (name.length() <= ".jar".length()
                || !name.toLowerCase().endsWith(".jar")) {
            throw new Exception("“" + jarFileName + "”不是jar文件名。");
        }
    }

    /**
     * 把“true”或“false”转换为布尔值，其他值抛出异常。
     */
    public static boolean getBooleanValue(String value) throws Exception {
        // Exact, case-sensitive match; null also throws.
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        throw new Exception("“" + value + "”不是true值或false值。");
    }

}
