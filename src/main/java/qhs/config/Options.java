package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import qhs.utils.Tool;

@SuppressWarnings({"NonPublicExported"})
public class Options {

    public static class ElementNames {

        public static final String CONFIG = "Config";
        public static final String JAR_FILE = "JarFile";
        public static final String OPTION = "Option";
    }

    /**
     * 生成由空的选项数组、jar包文件数组构成的新对象。
     */
    public Options() {
        this.options = new String[0];
        this.jarFiles = new String[0];
    }

    /**
     * 由配置文件生成新对象。
     * <p>
     * @param configFileXMLData 配置文件内容
     * <p>
     * @throws NullPointerException configFileXMLData参数值等于null
     * <p>
     * @throws IllegalArgumentException configFileXMLData参数值的
     * 长度等于0字节
     * <p>
     * @throws Exception 根元素名称不是“Config”；已知
     * Option子元素字符串内容以“-cp”、“-classpath”、“-version”、“-?”或者“-help”
     * 开头；已知Option子元素字符串内容包含空白字符；
     * 已知Option子元素字符串内容等于“-X”；
     * JarFile子元素字符串内容包含-cp字符序列；
     *
     */
    public Options(byte[] configFileXMLData) throws Exception {
        if (configFileXMLData == null) {
            throw new NullPointerException("xmlData == null");
        } else if (configFileXMLData.length == 0) {
            throw new IllegalArgumentException("xmlData.length == 0");
        }
        // 开始 处理配置文件内容的XML代码。
        DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // 不加载外部实体和外部DTD。
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = null;
        try {
            document = documentBuilder.parse(new ByteArrayInputStream(configFileXMLData));
        } catch (Exception e) {
            throw new Exception("无效XML数据");
        }
        try {
            Element configElement = document.getDocumentElement();
            if (!configElement.getTagName().equals(Options.ElementNames.CONFIG)) {
                throw new Exception("根元素的名称不是“"
                        + Options.ElementNames.CONFIG + "”");
            }
            this.options = extractOptions(configElement);
            this.jarFiles = extractJarFiles(configElement);
        } finally {
            ConfigTool.freeChildren(document);
        }
    }

    public static String getStringValue(Node node) {
        Node childNode = node.getFirstChild();
        if (childNode != null) {
            if (childNode instanceof Text) {
                return ((Text) childNode).getWholeText();
            }
        }
        return new String();
    }

    public static String stripWhitespaces(String str) {
        Character ch = null;
        int i, len;
        for (len = str.length(), i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if ('\u0000' <= ch && ch <= '\u0020') {
            } else {
                str = str.substring(i);
                break;
            }
        }
        if (i >= len) {
            return new String();
        }
        for (i = str.length() - 1; i >= 0; i--) {
            ch = str.charAt(i);
            if ('\u0000' <= ch && ch <= '\u0020') {
            } else {
                str = str.substring(0, i + 1);
                break;
            }
        }
        return str;
    }

    public static boolean checkWhitespaces(String str) {
        char ch = '\0';
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if ('\u0000' <= ch && ch <= '\u0020') {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked",
        "CollectionsToArray"})
    private String[] extractOptions(Element configElement) throws Exception {
        NodeList optionsElements =
                configElement.getElementsByTagName(Options.ElementNames.OPTION);
        List<String> optionList = new ArrayList<String>();
        try {
            final String invalidHeads[] = {"-cp", "-classpath", "-version",
                "-?", "-help"};
            String tempStr = null;
            Node node = null;
            for (int i = 0; i < optionsElements.getLength(); i++) {
                node = optionsElements.item(i);
                tempStr = Options.getStringValue(node);
                tempStr = Options.stripWhitespaces(tempStr);
                if (tempStr.length() == 0) {
                    continue;
                }
                for (String invalidHead : invalidHeads) {
                    if (tempStr.startsWith(invalidHead)) {
                        throw new Exception("不接受" + invalidHead
                                + "开头的选项");
                    }
                }
                if (Options.checkWhitespaces(tempStr)) {
                } else {
                    throw new Exception(tempStr + "选项包含空白字符");
                }
                if (tempStr.equals("-X")) {
                    throw new Exception("不接受-X选项");
                }
                optionList.add(tempStr);
            }
            String options[] = new String[optionList.size()];
            optionList.toArray(options);
            return options;
        } finally {
            optionList.clear();
        }
    }

    @SuppressWarnings({"unchecked",
        "CollectionsToArray"})
    private String[] extractJarFiles(Element configElement) throws Exception {
        NodeList jarFileElements =
                configElement.getElementsByTagName(Options.ElementNames.JAR_FILE);
        List<String> jarFileList = new ArrayList<String>();
        try {
            String tempStr = null;
            Node node = null;
            for (int i = 0; i < jarFileElements.getLength(); i++) {
                node = jarFileElements.item(i);
                tempStr = Options.getStringValue(node);
                if (tempStr == null) {
                    continue;
                }
                if (Tool.removeWhitespaces(tempStr).length() == 0) {
                    continue;
                }
                try {
                    ConfigTool.checkJarFileName(tempStr);
                } catch (Exception e) {
                    throw new Exception("JarFile元素说明的jar包路径无效");
                }
                if (tempStr.indexOf("-cp") >= 0) {
                    throw new Exception(Options.ElementNames.JAR_FILE
                            + "元素说明的jar包路径包含“-cp”字符串");
                }
                if (tempStr.indexOf("-classpath") >= 0) {
                    throw new Exception(Options.ElementNames.JAR_FILE
                            + "元素说明的jar包路径包含“-classpath”字符串");
                }
                jarFileList.add(tempStr);
            }
            String jarFiles[] = new String[jarFileList.size()];
            jarFileList.toArray(jarFiles);
            return jarFiles;
        } finally {
            jarFileList.clear();
        }
    }

    /**
     * 获取选项数组。
     * <p>
     * @return 选项数组
     */
    public String[] getOptions() {
        return this.options.clone();
    }

    /**
     * 获取jar包文件路径数组
     * <p>
     * @return jar包文件路径数组
     */
    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    public String[] getJarFilePaths() {
        return this.jarFiles.clone();
    }

    private void checkFile(String elementName, String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new Exception(elementName + "元素说明的“" + filePath + "”文件不存在");
        } else if (!file.isFile()) {
            throw new Exception(elementName + "元素说明的“" + filePath + "”不是文件");
        } else if (!file.canRead()) {
            throw new Exception(elementName + "元素说明的“" + filePath + "”文件不可读");
        }
    }

    public void checkFiles() throws Exception {
        for (String jarFile : this.jarFiles) {
            checkFile(Options.ElementNames.JAR_FILE, jarFile);
        }
    }

    private final String options[];
    private final String jarFiles[];

}
