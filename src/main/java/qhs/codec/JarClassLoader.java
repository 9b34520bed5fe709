/*
 * Reads a whole jar from a stream into memory at construction, storing each non-directory entry's
 * bytes in a SortedEntryTable keyed by entry name. loadClass and findClass map a dotted class name
 * to its ".class" path, search that table and define the class from the stored bytes, defining its
 * package first when absent. loadClass checks already loaded classes first, then the table, and
 * only then the inherited ClassLoader lookup, so jar classes take precedence over the parent's. An
 * optional LoaderListener is notified when entries are read, classes are loaded or defined, and
 * packages are defined.
 */
package qhs.codec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import app.core.ClassResolver;

/**
 * 从输入流中读取所有jar文件资源条目, 并定义其中的class文件跟资源文件.
 */
public class JarClassLoader extends ClassLoader implements ClassResolver {
    /**
     * 资源收集, 定义监控
     */
    public interface LoaderListener {
        /**
         * Called once per non-directory entry after all its bytes are read, before the table is
         * built.
         */
        void onEntryRead(String name, byte[] data);

        /**
         * Called at the start of every loadClass call, including ones answered by an already
         * loaded class or by the parent.
         */
        void onClassLoading(String name);

        /**
         * Called from a finally block, so it also fires when definePackage throws.
         */
        void onPackageDefined(String name);

        void onClassDefining(SortedEntryTable.Resource entry);

        /**
         * Called only when defineClass returned normally.
         */
        void onClassDefined(String name);
    }

    /**
     * May be null; every callback site checks it.
     */
    private final LoaderListener listener;
    private final SortedEntryTable resources;

    private static void noop() {
    }

    /**
     * 初始化JAR文件数据资源, 无权限处理.
     *
     * @param parent 父ClassLoader, 可以为空
     * @param res    输入流对象, 包含jar文件数据
     * @param h      资源收集, 定义监控对象
     * @throws Throwable 读取并处理jar数据异常
     */
    public JarClassLoader(ClassLoader parent, InputStream res, LoaderListener h) throws Throwable {
        super(parent);
        final List<SortedEntryTable.Resource> list = new ArrayList<SortedEntryTable.Resource>();
        // The false argument turns off jar signature verification.
        final JarInputStream stream = new JarInputStream(res, false);

        listener = h;
        final byte[] buf = new byte[512];
        JarEntry entry = null;

        try {
            // 收集资源文件
            while ((entry = stream.getNextJarEntry()) != null) {
                // Only file entries are stored, so directory names never appear in the table.
                if (entry.isDirectory()) {
                    continue;
                }
                int nread;
                byte[] mask = new byte[0];

                // Grows the entry array by copying old and new bytes each chunk, e.g. a 1200-byte
                // entry read as 512, 512 and 176 builds arrays of 512, 1024 and 1200; a zero-byte
                // read just loops again.
                do {
                    if ((nread = stream.read(buf, 0, buf.length)) > 0) {
                        byte[] newMask = new byte[mask.length + nread];
                        int i;

                        for (i = 0; i < mask.length; ++i) {
                            newMask[i] = mask[i];
                        }
                        for (i = 0; i < nread; ++i) {
                            newMask[mask.length + i] = buf[i];
                        }
                        mask = newMask;
                    }
                } while (nread != -1);
                // The key is the jar entry name, a slash-separated path such as "a/b/C.class".
                list.add(new SortedEntryTable.Resource(entry.getName(), mask));
                if (listener != null) {
                    listener.onEntryRead(entry.getName(), mask);
                }
            }
            // 初始化索引数据
            final SortedEntryTable.Resource[] table = new SortedEntryTable.Resource[list.size()];

            list.toArray(table);
            resources = new SortedEntryTable(table);
        } finally {
            // Runs even when reading fails, closing the JarInputStream and with it the supplied
            // stream.
            list.clear();
            stream.close();
        }
    }

    /**
     * 初始化JAR文件数据资源, 无权限处理.
     *
     * @param res 输入流对象, 包含jar文件数据
     * @param h   资源收集, 定义监控对象
     * @throws Throwable 读取并处理jar数据异常
     */
    public JarClassLoader(InputStream res, LoaderListener h) throws Throwable {
        this(ClassLoader.getSystemClassLoader(), res, h);
    }

    /**
     * 初始化JAR文件数据资源, 无权限处理.
     *
     * @param res 输入流对象, 包含jar文件数据
     * @throws Throwable 读取并处理jar数据异常
     */
    public JarClassLoader(InputStream res) throws Throwable {
        this(res, null);
    }

    /**
     * 初始化JAR文件数据资源, 无权限处理.
     *
     * @param parent    父ClassLoader, 可以为空
     * @param resources 数据资源索引结构
     */
    public JarClassLoader(ClassLoader parent, SortedEntryTable resources) {
        super(parent);
        listener = null;
        // Builds its own table from resources.copyEntries() instead of keeping the argument.
        this.resources = new SortedEntryTable(resources.copyEntries());
    }

    /**
     * 初始化JAR文件数据资源, 无权限处理.
     *
     * @param resources 数据资源索引结构
     */
    public JarClassLoader(SortedEntryTable resources) {
        this(ClassLoader.getSystemClassLoader(), resources);
    }

    /**
     * 获取资源收集, 定义监控对象
     *
     * @return 资源收集, 定义监控对象, 可以为空
     */
    public synchronized LoaderListener getListener() {
        return listener;
    }

    /**
     * 如果需要就定义包
     *
     * @param packageInfo 包名
     */
    private void definePackageIfAbsent(String packageInfo) {
        // getPackage also sees packages visible through ancestor loaders, in which case nothing is
        // defined here.
        if (getPackage(packageInfo) != null) {
            return;
        }
        try {
            // The package is defined with every manifest attribute and the seal base set to null.
            definePackage(packageInfo, null, null, null, null, null, null, null);
        } finally {
            if (listener != null) {
                listener.onPackageDefined(packageInfo);
            }
        }
    }

    /**
     * 定义类资源实例
     *
     * @param className   类名称全字符串, 含包名
     * @param classEntity 类资源索引实例
     * @return 类实例
     * @throws ClassFormatError 无效的类字节数据
     */
    private Class defineClassFromResource(String className, SortedEntryTable.Resource classEntity) throws ClassFormatError {
        // A class in the default package (no '.') gets no package definition.
        final int pos = className.lastIndexOf('.');
        boolean failed = false;

        if (pos != -1) {
            definePackageIfAbsent(className.substring(0, pos));
        }
        try {
            if (listener != null) {
                listener.onClassDefining(classEntity);
            }
            final byte[] data = classEntity.getData();

            return super.defineClass(className, data, 0, data.length);
        } catch (Throwable e) {
            failed = true;
            throw e;
        } finally {
            if (listener != null && !failed) {
                listener.onClassDefined(className);
            }
        }
    }

    /**
     * 从数据资源中加载类实例
     *
     * @param className 类名称全字符串, 含包名
     * @return 类实例
     * @throws ClassNotFoundException 类未找到异常
     */
    @Override
    protected synchronized Class<?> findClass(String className) throws ClassNotFoundException {
        SortedEntryTable.Resource resource;

        // Class names map to entry paths, e.g. "a.b.C" becomes "a/b/C.class".
        if ((resource = resources.find(className.replace('.', '/').concat(".class"))) != null) {
            return defineClassFromResource(className, resource);
        }
        throw new ClassNotFoundException(className);
    }

    /**
     * 加载指定类名称实例
     *
     * @param className      类名称全字符串, 含包名
     * @param shouldBeLinked 是否需要连接, true 需要
     * @return 类实例
     * @throws ClassNotFoundException 类未找到异常
     */
    @Override
    protected synchronized Class<?> loadClass(String className, boolean shouldBeLinked) throws ClassNotFoundException {
        if (listener != null) {
            listener.onClassLoading(className);
        }
        Class c = null;
        SortedEntryTable.Resource resource;

        // findLoadedClass is checked first so a class already defined by this loader is returned
        // instead of being defined again.
        if ((c = findLoadedClass(className)) != null) {
            return c;
        } else if ((resource = resources.find(className.replace('.', '/').concat(".class"))) != null) {
            return defineClassFromResource(className, resource);
        }
        // Reached only when the jar has no matching entry; the inherited lookup then applies.
        return super.loadClass(className, shouldBeLinked);
    }

    /**
     * 获取当前所有数据资源索引数据拷贝
     *
     * @return 资源索引对象
     */
    public synchronized SortedEntryTable snapshotResources() {
        return new SortedEntryTable(resources.copyEntries());
    }
}
