package qhs.interfaces;

public interface ClassLoader
{
    /**
     * 装载指定的类。
     * @param className 类名，应该是完整名(包含包名)。
     * @return 返回的Java类Class对象。
     * @throws ClassNotFoundException 找不到指定的类时抛出。
     */
    Class<?> loadClass(String className) throws ClassNotFoundException;
}
