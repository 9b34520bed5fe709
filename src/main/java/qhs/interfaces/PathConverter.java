/*
 * Defines checking, normalizing and separator conversion of an ASCII path. Each operation works in
 * place on the first pathLength bytes of the array. reduce returns the new length, which callers
 * must use from then on.
 */
package qhs.interfaces;

public interface PathConverter  // 路径转换器。
{
    boolean check(byte[] path, int pathLength);  // 检测路径。当路径符合规范时返回true，不符合规范时返回false。参数“path”是文本路径的ASCII字节数组。
    
    int reduce(byte[] path, int pathLength);     // 化简路径。去除“.”、“..”等相对路径语法符号。返回操作后的路径的长度。参数“path”是文本路径的ASCII字节数组。
    
    void convertSeparators(byte[] path, int pathLength);  // 根据本地环境转换目录分隔符。参数“path”是文本路径的ASCII字节数组。
    
    String getErrorCodeString();  // 获得操作路径时发生的错误的描述字符串。
}
