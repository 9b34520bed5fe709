/*
 * Reads an XML document whose root must be Config. Each enabled Objects element under it gives one
 * jar path (JarFile) and the names of its enabled Class children (Name). The constructor parses
 * the bytes, extract fills temporary lists, and the results are kept as arrays: jar paths, one
 * deduplicated list of class names, and one ClassInfo group per enabled Objects element. Three
 * later calls sort the stored class names by which static ID method each class declares. They load
 * every listed class, call the matching method and reject repeated IDs. checkFiles and
 * tryToLoadClasses check the jars and classes only when called.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.utils.Tool;

@SuppressWarnings({"ClassIndependentOfModule", "unchecked", "unchecked",
        "MismatchedReadAndWriteOfArray"})
public class Objects {

    // Names of the zero-argument static methods a listed class may declare to be a global,
    // thread-specific or connection-specific object. checkClass and getID look the methods up by
    // these names.
    private static final String method_getGlobalObjectID =
            "getGlobalObjectID";

    private static final String method_getThreadSpecificObjectID =
            "getThreadSpecificObjectID";

    private static final String method_getConnectionSpecificObjectID =
            "getConnectionSpecificObjectID";

    private static final String method_clear = "clear";

    private static void _ReadMe() {
    }

    // Tag names are matched exactly. The root must be Config. Objects and Class elements are found
    // with getElementsByTagName, which matches descendants at any depth, not only direct children.
    public static class ElementNames {

        public static final String CONFIG = "Config";
        public static final String OBJECTS = "Objects";
        public static final String CLASS = "Class";
    }

    // JarFile and Enabled are read from Objects elements, and Name and Created from Class
    // elements.
    public static class AttrNames {

        public static final String JAR_FILE = "JarFile";
        public static final String NAME = "Name";
        public static final String ENABLED = "Enabled";
        public static final String CREATED = "Created";
    }

    // Pairs a class that passed checkGlobalObjectClass with the ID that getID obtained from it.
    // The two holder classes below do the same for the thread-specific and connection-specific
    // methods.
    public static class GlobalObjectClass {

        public final Class cls;
        public final String id;

        public GlobalObjectClass(Class cls, String id) {
            this.cls = cls;
            this.id = id;
        }

    }

    public static class ThreadSpecificObjectClass {

        public final Class cls;
        public final String id;

        public ThreadSpecificObjectClass(Class cls, String id) {
            this.cls = cls;
            this.id = id;
        }

    }

    public static class ConnectionSpecificObjectClass {

        public final Class cls;
        public final String id;

        public ConnectionSpecificObjectClass(Class cls, String id) {
            this.cls = cls;
            this.id = id;
        }

    }

    // Groups the class names of one enabled Objects element with that element's JarFile value. The
    // array is cloned on the way in and on the way out, so callers cannot change the stored names.
    public static class ClassInfo {

        private final String jarFile;
        private final String classNames[];

        public ClassInfo(String jarFile, String classNames[]) {
            this.jarFile = jarFile;
            this.classNames = classNames.clone();
        }

        public String getJarFile() {
            return jarFile;
        }

        public String[] getClassNames() {
            return classNames.clone();
        }

    }

    // Loads the class with Class.forName, which also initializes it. It then requires a public
    // no-argument constructor and a top-level class. Each failure becomes an Exception naming the
    // class, so one bad class makes every caller of checkClass throw.
    private static Class firstCheck(String className) throws Exception {
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            throw new Exception("不能加载" + className + "类。");
        }
        try {
            cls.getConstructor();
        } catch (Exception e) {
            throw new Exception(className + "类未定义无参数的、属于public的构造方法。");
        }
        try {
            if (cls.getEnclosingClass() != null) {
                throw new Exception(className + "类不是顶层类。");
            }
        } catch (Exception e) {
            throw e;
        }
        return cls;
    }

    // Returns null rather than throwing when the class itself declares no zero-argument method of
    // that name, since getDeclaredMethod ignores inherited methods. A class can therefore fall
    // into none, one or several categories. If the method exists, it must be public, static and
    // return String, or an Exception is thrown.
    private static Class checkClass(String className, String methodName)
            throws Exception {
        Class cls = null;
        try {
            cls = firstCheck(className);
        } catch (Exception e) {
            throw e;
        }
        int modifiers = 0;
        Method method = null;
        String exceptionMessage = null;
        try {
            method = cls.getDeclaredMethod(methodName);
        } catch (Exception e) {
            return null;
        }
        // flag chooses the message wording: global for getGlobalObjectID, connection-specific for
        // getConnectionSpecificObjectID, and thread-specific otherwise.
        boolean flag =
                methodName.equals(Objects.method_getConnectionSpecificObjectID);
        exceptionMessage = "用于创建"
                + (methodName.equals(Objects.method_getGlobalObjectID) ? "全局"
                : (flag ? "连接特定" : "线程特定")) + "对象的"
                + className + "类未定义“public static "
                + String.class.getCanonicalName() + " "
                + methodName + "()”类方法。";
        modifiers = method.getModifiers();
        if (!Modifier.isPublic(modifiers)) {
            throw new Exception(exceptionMessage);
        }
        if (!Modifier.isStatic(modifiers)) {
            throw new Exception(exceptionMessage);
        }
        if (method.getReturnType() != String.class) {
            throw new Exception(exceptionMessage);
        }
        return cls;
    }

    protected static Class checkGlobalObjectClass(String className)
            throws Exception {
        return checkClass(className, Objects.method_getGlobalObjectID);
    }

    protected static Class checkThreadSpecificObjectClass(String className)
            throws Exception {
        return checkClass(className, Objects.method_getThreadSpecificObjectID);
    }

    protected static Class checkConnectionSpecificObjectClass(String className)
            throws Exception {
        return checkClass(className,
                Objects.method_getConnectionSpecificObjectID);
    }

    /**
     * 生成当前类的新对象。
     */
    public Objects() {
        // The fields are final, so this constructor must set them. Empty arrays make the getters
        // return zero-length arrays and the checks do nothing.
        jarFilePaths = new String[0];
        classNames = new String[0];
        classInfos = new ClassInfo[0];
    }

    // Walks every Objects element, skips disabled ones, validates each JarFile and collects Class
    // names into the three caller-owned lists. It then removes repeated names from classNameList
    // in place. jarFilePathList and each ClassInfo keep any repeats. The first invalid attribute
    // aborts the whole extraction with an Exception.
    private void extract(
            NodeList objectsElements,
            ArrayList<String> jarFilePathList,
            ArrayList<String> classNameList,
            ArrayList<ClassInfo> classInfoList) throws Exception {
        Element objectsElement = null;
        NodeList tempCreatedClassElements = null;
        Element classElement = null;
        Attr attr = null;
        // Shared across all Objects elements and cleared in the finally below, so each ClassInfo
        // receives only the names from its own element.
        ArrayList<String> createdClassNameList =
                new ArrayList<String>();
        String tempStr = null;
        String jarFilePath = null;
        boolean enabled = false;
        objectsLoop:
        for (int i = 0; i < objectsElements.getLength(); i++) {
            // 开始 处理Objects子元素。
            objectsElement = (Element) objectsElements.item(i);
            // 如果有，则获取Enabled属性并映射到enabled变量中，
            // 如果未说明true值或false值，则抛出异常；当Enabled属性和其属性值
            // 有效时，判断Objects子元素是否“禁用”；如果“禁用”，则
            // 不需处理该Objects子元素。
            do {
                // The do/while(false) block lets break end the Enabled check and continue with the
                // element, while continue objectsLoop skips it. A missing attribute keeps the
                // element, an empty or false value skips it, and a value that
                // ConfigTool.getBooleanValue rejects throws.
                attr = objectsElement.getAttributeNode(Objects.AttrNames.ENABLED);
                if (attr == null) {
                    // 没有Enabled属性，即Objects子元素未“禁用”。
                    break;
                }
                tempStr = attr.getValue();
                if (tempStr.length() == 0) {
                    // Enabled属性的属性值长度为0时，不处理该Objects子元素。
                    continue objectsLoop;
                }
                try {
                    enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(tempStr));
                    if (!enabled) {
                        // Objects子元素“禁用”了。
                        continue objectsLoop;
                    }
                } catch (Exception e) {
                    throw new Exception("Objects元素的Enabled属性"
                            + "未说明true值或false值。");
                }
            } while (false);
            // 获取JarFile属性并映射到tempStr变量中，如果没有JarFile属性则抛出异常；
            // 然后检查JarFile属性值的有效性。
            attr = objectsElement.getAttributeNode(Objects.AttrNames.JAR_FILE);
            if (attr == null) {
                throw new Exception("Objects元素没有JarFile属性。");
            }
            tempStr = attr.getValue();
            // Whitespace is removed only for this emptiness test. The value added to
            // jarFilePathList and to ClassInfo is the attribute text as written.
            if (Tool.removeWhitespaces(tempStr).length() == 0) {
                throw new Exception("Objects元素的JarFile属性"
                        + "未说明jar文件。");
            }
            try {
                // Any exception from ConfigTool.checkJarFileName is replaced by one generic
                // message. Whether the file exists and can be read is tested separately by
                // checkFiles.
                ConfigTool.checkJarFileName(tempStr);
            } catch (Exception e) {
                throw new Exception("Objects元素的JarFile属性"
                        + "说明的jar文件无效。");
            }
            jarFilePathList.add(tempStr);
            // Saved apart from tempStr because the loop below overwrites tempStr with the Created
            // and Name values.
            jarFilePath = tempStr;
            // 开始 处理Class子元素。
            tempCreatedClassElements =
                    objectsElement.getElementsByTagName(Objects.ElementNames.CLASS);
            // The finally clears createdClassNameList whether the Class loop ends normally or
            // throws.
            try {
                classLoop:
                for (int j = 0; j < tempCreatedClassElements.getLength(); j++) {
                    classElement = (Element) tempCreatedClassElements.item(j);
                    // 处理Created属性。
                    do {
                        // 如果有，则获取Created属性并映射到enabled变量中，
                        // 如果未说明true值或false值，则抛出异常；当Created属性和其属性值
                        // 有效时，判断Class子元素是否“禁用”；如果“禁用”，则
                        // 不需处理该Class子元素。
                        attr = classElement.getAttributeNode(Objects.AttrNames.CREATED);
                        // Created works like Enabled: a missing attribute keeps the Class element,
                        // an empty or false value skips it, and an unreadable value throws.
                        if (attr == null) {
                            // 没有Created属性，即Class子元素未“禁用”。
                            break;
                        }
                        tempStr = attr.getValue();
                        if (tempStr.length() == 0) {
                            // Created属性的属性值长度为0时，不处理该Class子元素。
                            continue classLoop;
                        }
                        try {
                            enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(tempStr));
                            if (!enabled) {
                                // Class子元素“禁用”了。
                                continue classLoop;
                            }
                        } catch (Exception e) {
                            throw new Exception("Class元素的Created属"
                                    + "性未说明true值或false值。");
                        }
                    } while (false);
                    // 处理Name属性。
                    attr = classElement.getAttributeNode(Objects.AttrNames.NAME);
                    if (attr == null) {
                        throw new Exception("Class元素没有Name属性。");
                    }
                    tempStr = attr.getValue();
                    // Unlike JarFile, the class name is stored in its whitespace-removed form, and
                    // that is the form Modules.checkClassName validates.
                    tempStr = Tool.removeWhitespaces(tempStr);
                    if (tempStr.length() == 0) {
                        throw new Exception("Class元素的Name属"
                                + "性未说明类名。");
                    }
                    try {
                        Modules.checkClassName(tempStr);
                    } catch (Exception e) {
                        throw new Exception("Class元素的Name属"
                                + "性说明的“" + tempStr + "”类名无效。");
                    }
                    // classNameList collects names across all Objects elements and may get repeats
                    // here. createdClassNameList holds only this element's names.
                    classNameList.add(tempStr);
                    createdClassNameList.add(tempStr);
                } // 处理Class子元素之for语句的结束花括号。
                String classNames[] =
                        new String[createdClassNameList.size()];
                createdClassNameList.toArray(classNames);
                // A ClassInfo is added even when the element has no enabled Class children, giving
                // an empty name array for that jar.
                classInfoList.add(new Objects.ClassInfo(jarFilePath, classNames));
            } finally {
                createdClassNameList.clear();
            }
        } // 结束 处理Objects子元素之for语句的结束花括号。
        // 去除重复的类名。
        for (int i = 0; i < classNameList.size(); i++) {
            tempStr = classNameList.get(i);
            for (int j = i + 1; j < classNameList.size();) {
                if (classNameList.get(j).equals(tempStr)) {
                    classNameList.remove(j);
                } else {
                    j++;
                }
            }
        }
    }

    /**
     * 生成当前类的新对象。
     */
    public Objects(byte configFileXMLData[]) throws Exception {
        // Null and zero-length input fail with NullPointerException and IllegalArgumentException,
        // not the generic invalid-XML Exception thrown below.
        if (configFileXMLData == null) { // 开始 检查参数。
            throw new NullPointerException("xmlData == null");
        } else if (configFileXMLData.length == 0) {
            throw new IllegalArgumentException("xmlData.length == 0");
        } // 结束 检查参数。
        // 开始 处理配置文件内容的XML代码。
        DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // 不加载外部实体和外部DTD。
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature throws ParserConfigurationException if the platform parser lacks a feature,
        // so construction then fails before any parsing.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = null;
        try {
            // Every parse failure becomes the same invalid-XML message, and the parser's own
            // detail is dropped.
            document = documentBuilder.parse(new ByteArrayInputStream(configFileXMLData));
        } catch (Exception e) {
            throw new Exception("无效XML数据。");
        }
        try {
            Element configElement = document.getDocumentElement();
            if (!configElement.getTagName().equals(Objects.ElementNames.CONFIG)) {
                throw new Exception("根元素的名称不是“" + Objects.ElementNames.CONFIG + "”。");
            }
            ArrayList<String> jarFilePathList = new ArrayList<String>();
            ArrayList<String> classNameList = new ArrayList<String>();
            ArrayList<ClassInfo> classInfoList = new ArrayList<ClassInfo>();
            try {
                // The arrays are assigned only after extract returns normally. Any Exception makes
                // the constructor throw, so no partly filled object is created.
                extract(configElement.getElementsByTagName(Objects.ElementNames.OBJECTS),
                        jarFilePathList, classNameList, classInfoList);
                this.jarFilePaths = new String[jarFilePathList.size()];
                jarFilePathList.toArray(this.jarFilePaths);
                this.classNames = new String[classNameList.size()];
                classNameList.toArray(this.classNames);
                this.classInfos = new Objects.ClassInfo[classInfoList.size()];
                classInfoList.toArray(this.classInfos);
            } finally {
                // Clearing the temporary lists after copying leaves the arrays intact, because
                // toArray copied the references into them.
                jarFilePathList.clear();
                classNameList.clear();
                classInfoList.clear();
            }
        } finally {
            // ConfigTool.freeChildren runs on the parsed document whether the root check and
            // extraction succeed or throw.
            ConfigTool.freeChildren(document);
        }
    }

    // Each getter returns a new array, but the String and ClassInfo elements inside it are shared.
    public String[] getJarFilePaths() {
        return this.jarFilePaths.clone();
    }

    public String[] getClassNames() {
        return this.classNames.clone();
    }

    public Objects.ClassInfo[] getClassInfos() {
        return this.classInfos.clone();
    }

    // Loads each deduplicated class name in order and stops at the first one that throws an
    // Exception. Constructors and ID methods are not checked here.
    public void tryToLoadClasses() throws Exception {
        for (String className : this.classNames) {
            try {
                Class.forName(className);
            } catch (Exception e) {
                throw new Exception("不能加载“" + className + "”类。");
            }
        }
    }

    // Calls the static ID method reflectively with a null receiver. The result must be non-null
    // and still non-empty after Tool.removeWhitespaces, and that whitespace-removed form is
    // returned. Reflection failures, including an exception thrown inside the method and wrapped
    // in InvocationTargetException, propagate unchanged.
    private static String getID(Class cls, String methodName) throws Exception {
        Method method = null;
        String id = null;
        method = cls.getDeclaredMethod(methodName);
        id = (String) method.invoke(null);
        if (id == null) {
            throw new Exception(cls.getCanonicalName() + "类的" + methodName
                    + "()方法返回的ID值为null值。");
        }
        id = Tool.removeWhitespaces(id);
        if (id.length() == 0) {
            throw new Exception(cls.getCanonicalName() + "类的" + methodName
                    + "()方法返回的ID值为空白字符或者长度为0。");
        }
        return id;
    }

    /**
     * 获取由Objects.GlobalObjectClass对象构成的全局对象
     * 描述符数组。
     *
     * 若没有合格的全局对象类，也会返回新构造的长度为0的
     * Objects.GlobalObjectClass[]数组。
     */
    public Objects.GlobalObjectClass[] getGlobalObjectClasses() throws Exception {
        // clss and ids are parallel lists: ids.get(k) is the ID of clss.get(k). The duplicate
        // message relies on this when it names clss.get(j).
        ArrayList<Class> clss = new ArrayList<Class>();
        ArrayList<String> ids = new ArrayList<String>();
        try { // 开始 处理clss和ids两个ArrayList。
            Class cls = null;
            for (String className : this.classNames) {
                // Every stored class is loaded and must pass firstCheck here, even one without the
                // ID method, so one unloadable class makes the whole call throw.
                cls = Objects.checkGlobalObjectClass(className);
                if (cls != null) {
                    clss.add(cls);
                }
            }
            // 下面的for语句检验ID重复、获取各个对象的id值并存储于ids中。
            String id = null;
            for (int i = 0; i < clss.size(); i++) {
                id = Objects.getID(clss.get(i), Objects.method_getGlobalObjectID);
                // Example: if classes A, B and C return x, y and x, then i = 0 and 1 pass, and at
                // i = 2 the match with ids.get(0) throws, naming A and C.
                for (int j = 0; j < ids.size(); j++) {
                    if (id.equals(ids.get(j))) {
                        throw new Exception(clss.get(j).getCanonicalName()
                                + "、" + clss.get(i).getCanonicalName() + "等两个类共用“" + id + "”对象ID。");
                    }
                }
                ids.add(id);
            } // 结束 处理clss和ids两个ArrayList。
            // Built only after every ID is checked, so a duplicate leaves no partial result.
            // Entries follow the order of classNames, which is first appearance in the XML.
            Objects.GlobalObjectClass oss[] =
                    new Objects.GlobalObjectClass[clss.size()];
            for (int i = 0; i < oss.length; i++) {
                oss[i] = new Objects.GlobalObjectClass(clss.get(i), ids.get(i));
            }
            return oss;
        } finally {
            clss.clear();
            ids.clear();
        }
    }

    /**
     * 获取由Objects.ThreadSpecificObjectClass对象构成的线程特定对象
     * 描述符数组。
     *
     * 若没有合格的线程特定对象类，也会返回新构造的长度为0的
     * Objects.ThreadSpecificObjectClass[]数组。
     */
    public Objects.ThreadSpecificObjectClass[] getThreadSpecificObjectClasses()
            throws Exception {
        // Same steps as getGlobalObjectClasses with getThreadSpecificObjectID. A class that
        // declares both methods appears in both results, and IDs are compared only within one
        // category.
        ArrayList<Class> clss = new ArrayList<Class>();
        ArrayList<String> ids = new ArrayList<String>();
        try { // 开始 处理clss和ids两个ArrayList。
            Class cls = null;
            for (String className : this.classNames) {
                cls = Objects.checkThreadSpecificObjectClass(className);
                if (cls != null) {
                    clss.add(cls);
                }
            }
            // 下面的for语句检验ID重复、获取各个对象的id值并存储于ids中。
            String id = null;
            for (int i = 0; i < clss.size(); i++) {
                id = Objects.getID(clss.get(i), Objects.method_getThreadSpecificObjectID);
                for (int j = 0; j < ids.size(); j++) {
                    if (id.equals(ids.get(j))) {
                        throw new Exception(clss.get(j).getCanonicalName()
                                + "、" + clss.get(i).getCanonicalName() + "等两个类共用“" + id + "”对象ID。");
                    }
                }
                ids.add(id);
            } // 结束 处理clss和ids两个ArrayList。
            Objects.ThreadSpecificObjectClass oss[] =
                    new Objects.ThreadSpecificObjectClass[clss.size()];
            for (int i = 0; i < oss.length; i++) {
                oss[i] = new Objects.ThreadSpecificObjectClass(clss.get(i), ids.get(i));
            }
            return oss;
        } finally {
            clss.clear();
            ids.clear();
        }
    }

    /**
     * 获取由Objects.ConnectionSpecificObjectClass对象构成的连接特定对象
     * 描述符数组。
     *
     * 若没有合格的连接特定对象类，也会返回新构造的长度为0的
     * Objects.ConnectionSpecificObjectClass[]数组。
     */
    public Objects.ConnectionSpecificObjectClass[]
            getConnectionSpecificObjectClasses() throws Exception {
        // Same steps again with getConnectionSpecificObjectID, so connection-specific IDs need to
        // be unique only among connection-specific classes.
        ArrayList<Class> clss = new ArrayList<Class>();
        ArrayList<String> ids = new ArrayList<String>();
        try { // 开始 处理clss和ids两个ArrayList。
            Class cls = null;
            for (String className : this.classNames) {
                cls = Objects.checkConnectionSpecificObjectClass(className);
                if (cls != null) {
                    clss.add(cls);
                }
            }
            // 下面的for语句检验ID重复、获取各个对象的id值并存储于ids中。
            String id = null;
            for (int i = 0; i < clss.size(); i++) {
                id = Objects.getID(clss.get(i), Objects.method_getConnectionSpecificObjectID);
                for (int j = 0; j < ids.size(); j++) {
                    if (id.equals(ids.get(j))) {
                        throw new Exception(clss.get(j).getCanonicalName()
                                + "、" + clss.get(i).getCanonicalName() + "等两个类共用“" + id + "”对象ID。");
                    }
                }
                ids.add(id);
            } // 结束 处理clss和ids两个ArrayList。
            Objects.ConnectionSpecificObjectClass oss[] =
                    new Objects.ConnectionSpecificObjectClass[clss.size()];
            for (int i = 0; i < oss.length; i++) {
                oss[i] = new Objects.ConnectionSpecificObjectClass(clss.get(i), ids.get(i));
            }
            return oss;
        } finally {
            clss.clear();
            ids.clear();
        }
    }

    public Object clone() {
        return null;
    }

    // Tests existence, then that the path is a regular file rather than a directory, then
    // readability, and reports the first test that fails. Relative paths resolve against the
    // working directory, as java.io.File does.
    private void checkFile(String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new Exception("JarFile属性说明的“" + filePath + "”文件不存在。");
        } else if (!file.isFile()) {
            throw new Exception("JarFile属性说明的“" + filePath + "”不是文件。");
        } else if (!file.canRead()) {
            throw new Exception("JarFile属性说明的“" + filePath + "”文件不可读。");
        }
    }

    // Checks jar paths in document order and stops at the first bad one. A path named by several
    // Objects elements is checked each time, since jarFilePaths keeps repeats.
    public void checkFiles() throws Exception {
        for (String jarFilePath : this.jarFilePaths) {
            checkFile(jarFilePath);
        }
    }

    // Set once by either constructor. classNames holds deduplicated names in order of first
    // appearance. jarFilePaths and classInfos have one entry per enabled Objects element, in
    // document order.
    private final String jarFilePaths[];
    private final String classNames[];
    private final Objects.ClassInfo classInfos[];
}
