/*
 * Reads the main XML configuration into typed fields and records. It then checks them in two later
 * steps: value ranges and the files they name. parse gets each setting through the element, text
 * and attr helpers, which enforce presence, uniqueness and non-empty text. toInt and toBoolean
 * turn parse failures into messages that name the element or attribute. Relative file paths are
 * prefixed with the server directory. checkConfig and checkFiles read the fields that parse sets,
 * so they must follow a successful parse. The getters return those values, with the socket array
 * copied.
 */
package qhs.config;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.config.interfaces.Base;
import qhs.utils.Tool;

/**
 * 主配置文件（Config.xml）类：元素名与属性名是Base接口获取方法名去掉get前缀（首字母大写）。
 * 相对路径相对于服务器所在目录。
 */
public class Config implements Base {

    /**
     * Each record mirrors one element's attributes and implements the matching Base view, so
     * getters can return the records directly.
     */
    record DynamicTableConfig(int maxSize, int headerMaxCount) implements Base.DynamicTable {}

    record ServerSocketConfig(String address, int port, int backlog, boolean block, int timeout,
            int sleepTime, boolean isSSLServerSocket, String keyStore, String password,
            boolean authClient, int connectionMaxCount, int requestMaxTimes) implements Base.ServerSocket {}

    record HTTPRequestConfig(int headerBlockBufferSize, int payloadBodyBufferSize) implements Base.HTTPRequest {}

    record URIParserConfig(int pathMaxLength, int queryMaxLength) implements Base.URIParser {}

    /**
     * One record shape serves the three optional plug-in elements: a resolved jar path and a
     * checked class name.
     */
    record PlugIn(String jarFile, String className)
            implements Base.URLRewriter, Base.DebugOutputer, Base.ErrorResponseCreater {}

    record LicenseServerConfig(String address, int port) implements Base.LicenseServer {}

    // 服务器所在目录（以分隔符结尾）。
    private final String serverRoot;

    /**
     * Filled only by parse. Before that the references are null, and checkConfig or checkFiles
     * would fail on them.
     */
    private int threadCount;
    private boolean singleThreadModel;
    private int concurrentStreamMaxCount;
    private DynamicTableConfig requestDynamicTable;
    private DynamicTableConfig responseDynamicTable;
    private int receivingFrameMaxSize;
    private int sendingFrameMaxSize;
    private String documentRoot;
    private ServerSocketConfig[] serverSockets;
    private boolean systemTray;
    private HTTPRequestConfig httpRequest;
    private URIParserConfig uriParser;
    private PlugIn urlRewriter;
    private PlugIn debugOutputer;
    private PlugIn errorResponseCreater;
    private LicenseServerConfig licenseServer;
    private String logFile;

    public Config(String serverRoot) {
        this.serverRoot = serverRoot;
    }

    @Override
    public void parse(byte[] data) throws Exception {
        // The DOM's children are freed in the finally block below, even when a setting is rejected
        // part-way through parsing.
        Document document = ConfigTool.parseConfig(data);
        try {
            Element config = document.getDocumentElement();
            // A null default makes the element required. Defaults such as "false" make
            // SingleThreadModel and SystemTray optional.
            threadCount = toInt("ThreadCount元素", text(config, "ThreadCount", null));
            singleThreadModel = toBoolean("SingleThreadModel元素", text(config, "SingleThreadModel", "false"));
            concurrentStreamMaxCount = toInt("ConcurrentStreamMaxCount元素", text(config, "ConcurrentStreamMaxCount", null));
            requestDynamicTable = dynamicTable(config, "RequestDynamicTable");
            responseDynamicTable = dynamicTable(config, "ResponseDynamicTable");
            receivingFrameMaxSize = toInt("ReceivingFrameMaxSize元素", text(config, "ReceivingFrameMaxSize", null));
            sendingFrameMaxSize = toInt("SendingFrameMaxSize元素", text(config, "SendingFrameMaxSize", null));
            // DocumentRoot and LogFile are required and pass through path, so a relative value is
            // prefixed with the server directory.
            documentRoot = path(text(config, "DocumentRoot", null));
            systemTray = toBoolean("SystemTray元素", text(config, "SystemTray", "false"));
            logFile = path(text(config, "LogFile", null));
            ArrayList<ServerSocketConfig> sockets = new ArrayList<ServerSocketConfig>();
            // getElementsByTagName matches descendants at any depth, in document order. Any number
            // of ServerSocket elements is accepted here. checkConfig later requires at least one.
            NodeList list = config.getElementsByTagName("ServerSocket");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                boolean ssl = toBoolean("ServerSocket元素的SSLServerSocket属性", attr(e, "SSLServerSocket", "false"));
                // A missing KeyStore defaults to "", so missing and empty both become null below.
                // Password is taken untrimmed and is null when absent.
                String keyStore = attr(e, "KeyStore", "");
                sockets.add(new ServerSocketConfig(attr(e, "Address", null),
                        toInt("ServerSocket元素的Port属性", attr(e, "Port", null)),
                        toInt("ServerSocket元素的Backlog属性", attr(e, "Backlog", "50")),
                        toBoolean("ServerSocket元素的Block属性", attr(e, "Block", "true")),
                        toInt("ServerSocket元素的Timeout属性", attr(e, "Timeout", "0")),
                        toInt("ServerSocket元素的SleepTime属性", attr(e, "SleepTime", "0")),
                        ssl, keyStore.length() == 0 ? null : path(keyStore),
                        e.hasAttribute("Password") ? e.getAttribute("Password") : null,
                        toBoolean("ServerSocket元素的AuthClient属性", attr(e, "AuthClient", "false")),
                        toInt("ServerSocket元素的ConnectionMaxCount属性", attr(e, "ConnectionMaxCount", null)),
                        toInt("ServerSocket元素的RequestMaxTimes属性", attr(e, "RequestMaxTimes", null))));
            }
            serverSockets = sockets.toArray(new ServerSocketConfig[0]);
            // HTTPRequest and URIParser are required, each exactly once, with both of their
            // attributes required.
            Element e = element(config, "HTTPRequest", true);
            httpRequest = new HTTPRequestConfig(
                    toInt("HTTPRequest元素的HeaderBlockBufferSize属性", attr(e, "HeaderBlockBufferSize", null)),
                    toInt("HTTPRequest元素的PayloadBodyBufferSize属性", attr(e, "PayloadBodyBufferSize", null)));
            e = element(config, "URIParser", true);
            uriParser = new URIParserConfig(
                    toInt("URIParser元素的PathMaxLength属性", attr(e, "PathMaxLength", null)),
                    toInt("URIParser元素的QueryMaxLength属性", attr(e, "QueryMaxLength", null)));
            urlRewriter = plugIn(config, "URLRewriter");
            debugOutputer = plugIn(config, "DebugOutputer");
            errorResponseCreater = plugIn(config, "ErrorResponseCreater");
            // LicenseServer is optional. When it is present, both Address and Port are required.
            e = element(config, "LicenseServer", false);
            licenseServer = e == null ? null : new LicenseServerConfig(attr(e, "Address", null),
                    toInt("LicenseServer元素的Port属性", attr(e, "Port", null)));
        } finally {
            ConfigTool.freeChildren(document);
        }
    }

    // 获取唯一的子元素，必需而不存在时抛出异常。
    private static Element element(Element config, String name, boolean required) throws Exception {
        // Duplicates are rejected whether or not the element is required. Only absence is decided
        // by the required flag.
        NodeList list = config.getElementsByTagName(name);
        if (list.getLength() > 1) {
            throw new Exception("只能有一个" + name + "元素。");
        } else if (list.getLength() == 0) {
            if (required) {
                throw new Exception("缺少" + name + "元素。");
            }
            return null;
        }
        return (Element) list.item(0);
    }

    // 获取子元素的文本，不存在时返回默认值，无默认值时抛出异常。
    private static String text(Element config, String name, String defaultValue) throws Exception {
        // An element that is present must have non-blank text even when a default exists. For
        // example, an empty SystemTray element throws instead of reading as false.
        Element e = element(config, name, defaultValue == null);
        if (e == null) {
            return defaultValue;
        }
        String s = e.getTextContent().trim();
        if (s.length() == 0) {
            throw new Exception(name + "元素的内容为空。");
        }
        return s;
    }

    // 获取属性值，不存在时返回默认值，无默认值时抛出异常。
    private static String attr(Element e, String name, String defaultValue) throws Exception {
        // A present attribute is trimmed but may be empty. toInt and toBoolean then reject it with
        // their own message.
        if (!e.hasAttribute(name)) {
            if (defaultValue == null) {
                throw new Exception(e.getTagName() + "元素没有" + name + "属性。");
            }
            return defaultValue;
        }
        return e.getAttribute(name).trim();
    }

    private static int toInt(String what, String value) throws Exception {
        try {
            // Any parse failure is replaced by a message that names the element or attribute in
            // what.
            return Integer.parseInt(Tool.removeWhitespaces(value));
        } catch (Exception e) {
            throw new Exception(what + "未说明整数值。");
        }
    }

    private static boolean toBoolean(String what, String value) throws Exception {
        try {
            return ConfigTool.getBooleanValue(Tool.removeWhitespaces(value));
        } catch (Exception e) {
            throw new Exception(what + "未说明true值或false值。");
        }
    }

    private static DynamicTableConfig dynamicTable(Element config, String name) throws Exception {
        // Both dynamic table elements are required, each with the MaxSize and HeaderMaxCount
        // attributes.
        Element e = element(config, name, true);
        return new DynamicTableConfig(toInt(name + "元素的MaxSize属性", attr(e, "MaxSize", null)),
                toInt(name + "元素的HeaderMaxCount属性", attr(e, "HeaderMaxCount", null)));
    }

    private PlugIn plugIn(Element config, String name) throws Exception {
        // A missing plug-in element yields null. A present one needs both attributes: the jar file
        // name passes ConfigTool's check, and the class name passes Modules.checkClassName, before
        // the path is resolved.
        Element e = element(config, name, false);
        if (e == null) {
            return null;
        }
        String jarFile = attr(e, "JarFile", null);
        try {
            ConfigTool.checkJarFileName(jarFile);
        } catch (Exception ex) {
            throw new Exception(name + "元素的JarFile属性说明的jar文件无效。");
        }
        String className = attr(e, "ClassName", null);
        try {
            Modules.checkClassName(className);
        } catch (Exception ex) {
            throw new Exception(name + "元素的ClassName属性说明的“" + className + "”类名无效。");
        }
        return new PlugIn(path(jarFile), className);
    }

    // 相对路径相对于服务器所在目录。
    private String path(String p) {
        // Relative paths are joined by plain concatenation, which relies on serverRoot ending with
        // a separator. For example, "/srv/qhs/" plus "logs/a.log" gives "/srv/qhs/logs/a.log".
        return new File(p).isAbsolute() ? p : serverRoot + p;
    }

    @Override
    public int getThreadCount() { return threadCount; }

    @Override
    public boolean getSingleThreadModel() { return singleThreadModel; }

    @Override
    public int getConcurrentStreamMaxCount() { return concurrentStreamMaxCount; }

    @Override
    public DynamicTable getRequestDynamicTable() { return requestDynamicTable; }

    @Override
    public DynamicTable getResponseDynamicTable() { return responseDynamicTable; }

    @Override
    public int getReceivingFrameMaxSize() { return receivingFrameMaxSize; }

    @Override
    public int getSendingFrameMaxSize() { return sendingFrameMaxSize; }

    @Override
    public String getDocumentRoot() { return documentRoot; }

    /**
     * A copy of the array is returned, so callers cannot reorder or replace the stored entries.
     * The records themselves have no setters.
     */
    @Override
    public ServerSocket[] getServerSockets() { return serverSockets.clone(); }

    @Override
    public boolean getSystemTray() { return systemTray; }

    @Override
    public HTTPRequest getHTTPRequest() { return httpRequest; }

    @Override
    public URIParser getURIParser() { return uriParser; }

    @Override
    public URLRewriter getURLRewriter() { return urlRewriter; }

    @Override
    public DebugOutputer getDebugOutputer() { return debugOutputer; }

    @Override
    public ErrorResponseCreater getErrorResponseCreater() { return errorResponseCreater; }

    @Override
    public LicenseServer getLicenseServer() { return licenseServer; }

    @Override
    public String getLogFile() { return logFile; }

    /**
     * Existence, then type, then readability are checked, in that order, so the message names the
     * first condition that fails.
     */
    private static void checkFile(String what, String path, boolean directory) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new Exception(what + "说明的“" + path + "”不存在。");
        } else if (directory ? !file.isDirectory() : !file.isFile()) {
            throw new Exception(what + "说明的“" + path + "”不是" + (directory ? "目录。" : "文件。"));
        } else if (!file.canRead()) {
            throw new Exception(what + "说明的“" + path + "”不可读。");
        }
    }

    @Override
    public void checkFiles() throws Exception {
        // Only the log file's parent directory must exist and be readable, not the log file
        // itself. getAbsoluteFile gives a bare file name a parent.
        checkFile("DocumentRoot元素", documentRoot, true);
        File logDir = new File(logFile).getAbsoluteFile().getParentFile();
        checkFile("LogFile元素所在的目录", logDir.getPath(), true);
        // KeyStore files are checked only for SSL sockets. checkConfig separately rejects an SSL
        // socket that has no KeyStore.
        for (ServerSocketConfig s : serverSockets) {
            if (s.isSSLServerSocket()) {
                checkFile("ServerSocket元素的KeyStore属性", s.keyStore(), false);
            }
        }
        // The two arrays are parallel, so names[i] labels plugIns[i] in error messages. Absent
        // plug-ins are skipped.
        PlugIn[] plugIns = {urlRewriter, debugOutputer, errorResponseCreater};
        String[] names = {"URLRewriter", "DebugOutputer", "ErrorResponseCreater"};
        for (int i = 0; i < plugIns.length; i++) {
            if (plugIns[i] != null) {
                checkFile(names[i] + "元素的JarFile属性", plugIns[i].jarFile(), false);
            }
        }
    }

    private static void checkRange(String what, int value, int min, int max) throws Exception {
        // Both bounds are inclusive. For example, a ThreadCount of 10000 passes and 10001 fails.
        if (value < min || value > max) {
            throw new Exception(what + "说明的值" + value + "不在" + min + "至" + max + "之间。");
        }
    }

    @Override
    public void checkConfig() throws Exception {
        // Reads the fields parse set, so it must run after a successful parse.
        checkRange("ThreadCount元素", threadCount, 1, 10000);
        checkRange("ConcurrentStreamMaxCount元素", concurrentStreamMaxCount, 1, Integer.MAX_VALUE);
        checkRange("RequestDynamicTable元素的MaxSize属性", requestDynamicTable.maxSize(), 0, Integer.MAX_VALUE);
        checkRange("RequestDynamicTable元素的HeaderMaxCount属性", requestDynamicTable.headerMaxCount(), 1, Integer.MAX_VALUE);
        checkRange("ResponseDynamicTable元素的MaxSize属性", responseDynamicTable.maxSize(), 0, Integer.MAX_VALUE);
        checkRange("ResponseDynamicTable元素的HeaderMaxCount属性", responseDynamicTable.headerMaxCount(), 1, Integer.MAX_VALUE);
        // http2协议允许的帧数据最大长度范围。
        checkRange("ReceivingFrameMaxSize元素", receivingFrameMaxSize, 16384, 16777215);
        checkRange("SendingFrameMaxSize元素", sendingFrameMaxSize, 16384, 16777215);
        // parse accepts zero ServerSocket elements, and this is where that case is rejected.
        if (serverSockets.length == 0) {
            throw new Exception("缺少ServerSocket元素。");
        }
        for (ServerSocketConfig s : serverSockets) {
            checkRange("ServerSocket元素的Port属性", s.port(), 1, 65535);
            checkRange("ServerSocket元素的Backlog属性", s.backlog(), 0, Integer.MAX_VALUE);
            checkRange("ServerSocket元素的Timeout属性", s.timeout(), 0, Integer.MAX_VALUE);
            checkRange("ServerSocket元素的SleepTime属性", s.sleepTime(), 0, Integer.MAX_VALUE);
            checkRange("ServerSocket元素的ConnectionMaxCount属性", s.connectionMaxCount(), 1, Integer.MAX_VALUE);
            checkRange("ServerSocket元素的RequestMaxTimes属性", s.requestMaxTimes(), 1, Integer.MAX_VALUE);
            // An SSL socket without a KeyStore is rejected here, because parse stored null for a
            // missing or empty attribute.
            if (s.isSSLServerSocket() && s.keyStore() == null) {
                throw new Exception("SSL的ServerSocket元素没有KeyStore属性。");
            }
        }
        // Buffer sizes and URI limits must be at least 1. The URIParserImpl constructor applies
        // the same minimum to the path and query limits.
        checkRange("HTTPRequest元素的HeaderBlockBufferSize属性", httpRequest.headerBlockBufferSize(), 1, Integer.MAX_VALUE);
        checkRange("HTTPRequest元素的PayloadBodyBufferSize属性", httpRequest.payloadBodyBufferSize(), 1, Integer.MAX_VALUE);
        checkRange("URIParser元素的PathMaxLength属性", uriParser.pathMaxLength(), 1, Integer.MAX_VALUE);
        checkRange("URIParser元素的QueryMaxLength属性", uriParser.queryMaxLength(), 1, Integer.MAX_VALUE);
    }

}
