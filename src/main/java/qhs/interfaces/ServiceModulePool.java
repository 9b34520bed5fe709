/*
 * Defines the registry of loaded service modules. Modules are identified by class name plus JAR
 * path, or by ID, and a request path is matched to the module that serves it.
 */
package qhs.interfaces;

public interface ServiceModulePool  // 服务模块池。
{
    void load(ServiceModuleContext context) throws Throwable;  // 加载服务模块。
    
    boolean isLoaded(String className);  // 返回指定名字的类是否已被装载。
    
    /**
     * The JAR path distinguishes two modules that have the same class name but come from different
     * JAR files.
     */
    boolean isLoaded(String className, String jarFilePath);
    
    ServiceModulePoolListener getListener();  // 获得该池持有的监听者。
    
    String[] getClassName(String id);  // 获得ID对应的类的类名。
    
    String getID(String className, String jarFilePath);  // 根据类名和JAR文件路径获得服务模块ID。
    
    String[] getIDs();  // 获得当前已加载的所有模块的ID。
    
    boolean unload(String className, String jarFilePath);  // 卸载服务模块。
    
    boolean unloadByID(String id);                   // 卸载服务模块。
    
    boolean unloadByJarFilePath(String jarFilePath); // 卸载服务模块。
    
    /**
     * The path is read from the pathLength chars that start at pathOffset.
     */
    ServiceModuleNode find(char[] path, int pathOffset, int pathLength);  // 查找请求路径所在的服务模块。
    
    void clear();  // 清理服务模块池。
}
