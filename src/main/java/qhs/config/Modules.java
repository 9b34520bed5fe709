/*
 * Reads the service-module configuration into one ClassInfo per enabled Modules element. Each
 * ClassInfo holds the element's jar file name and the names of its Class elements that have not
 * been switched off. The constructor parses the XML and skips disabled elements through isEnabled.
 * It validates jar file names with ConfigTool and class names with checkClassName, and frees the
 * DOM in a finally block. checkClassName is public and is also used by Config for plug-in class
 * names.
 */
package qhs.config;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.utils.Tool;

/**
 * 服务模块配置文件（Modules.xml）类，形式与Objects.xml相同：<br>
 * &lt;Config&gt;&lt;Modules JarFile=".." Enabled=".."&gt;&lt;Class Name=".." Created=".."/&gt;&lt;/Modules&gt;&lt;/Config&gt;
 */
public class Modules {

    /**
     * One entry per Modules element whose Enabled attribute is not false, in document order.
     */
    private final Objects.ClassInfo[] classInfos;

    /**
     * 由配置文件内容生成新对象。
     */
    public Modules(byte[] configFileXMLData) throws Exception {
        Document document = ConfigTool.parseConfig(configFileXMLData);
        try {
            ArrayList<Objects.ClassInfo> infos = new ArrayList<Objects.ClassInfo>();
            // A disabled Modules element is skipped entirely, including the check of its JarFile
            // attribute.
            NodeList modules = document.getDocumentElement().getElementsByTagName("Modules");
            for (int i = 0; i < modules.getLength(); i++) {
                Element module = (Element) modules.item(i);
                if (!isEnabled(module, "Enabled")) {
                    continue;
                }
                // The DOM returns "" for a missing attribute, so a missing JarFile reaches
                // checkJarFileName as an empty name.
                String jarFile = module.getAttribute("JarFile");
                try {
                    ConfigTool.checkJarFileName(jarFile);
                } catch (Exception e) {
                    throw new Exception("Modules元素的JarFile属性说明的jar文件无效。");
                }
                ArrayList<String> names = new ArrayList<String>();
                // Class elements are matched at any depth under this Modules element. A module
                // whose classes are all disabled still gives a ClassInfo with an empty name array.
                NodeList classes = module.getElementsByTagName("Class");
                for (int j = 0; j < classes.getLength(); j++) {
                    Element cls = (Element) classes.item(j);
                    if (!isEnabled(cls, "Created")) {
                        continue;
                    }
                    // Whitespace is removed from the name before checkClassName sees it, and the
                    // cleaned name is the one that is stored.
                    String name = Tool.removeWhitespaces(cls.getAttribute("Name"));
                    try {
                        checkClassName(name);
                    } catch (Exception e) {
                        throw new Exception("Class元素的Name属性说明的“" + name + "”类名无效。");
                    }
                    names.add(name);
                }
                // The jar name is stored trimmed but not resolved against any directory.
                infos.add(new Objects.ClassInfo(jarFile.trim(), names.toArray(new String[0])));
            }
            this.classInfos = infos.toArray(new Objects.ClassInfo[0]);
        } finally {
            ConfigTool.freeChildren(document);
        }
    }

    // Enabled（或Created）属性：没有该属性时为真，为空时为假，否则必须是true或false。
    private static boolean isEnabled(Element element, String attrName) throws Exception {
        // A missing attribute counts as enabled and an empty one as disabled. Any other value must
        // be accepted by ConfigTool.getBooleanValue, or the error names the element and attribute.
        if (!element.hasAttribute(attrName)) {
            return true;
        }
        String value = Tool.removeWhitespaces(element.getAttribute(attrName));
        if (value.length() == 0) {
            return false;
        }
        try {
            return ConfigTool.getBooleanValue(value);
        } catch (Exception e) {
            throw new Exception(element.getTagName() + "元素的" + attrName + "属性未说明true值或false值。");
        }
    }

    public Objects.ClassInfo[] getClassInfos() {
        // A copy of the array is returned, so callers cannot change the stored list.
        return this.classInfos.clone();
    }

    /**
     * 检查完全限定类名，无效时抛出异常。
     */
    public static void checkClassName(String className) throws Exception {
        // The limit of -1 keeps empty parts, so names such as ".a", "a." and "a..b" are rejected.
        // "demo.Echo" passes because each part starts with a Java identifier start character and
        // continues with identifier part characters.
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
