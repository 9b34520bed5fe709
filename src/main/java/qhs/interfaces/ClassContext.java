/*
 * Describes a class that has been loaded, together with the JAR file it came from.
 */
package qhs.interfaces;

public interface ClassContext
{
    String getJarFilePath();  // 获得JAR文件路径。
    
    Class getLoadedClass();   // 获得已装载的Java类对象。
}
