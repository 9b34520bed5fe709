/*
 * Declares read access to a parsed Content-Disposition value. It covers the disposition type, the
 * name parameter and the filename parameter, each as a length and a byte array. The type and
 * filename can also be copied into a caller buffer, and the name can be compared.
 */
package qhs.interfaces.headerParser;

/**
 * Content-Disposition头域值的分析结果：处置类型、name参数值与filename参数值。
 */
public interface Content_DispositionParser
{
	int getDispositionTypeLength();

	byte[] getDispositionType();

	int getDispositionType(byte[] buffer);  // 复制处置类型到buffer，返回复制的字节数。

	int getNameParameterValueLength();

	byte[] getNameParameterValue();

	boolean compareNameParameterValue(byte[] value);

	int getFilenameParameterValueLength();

	byte[] getFilenameParameterValue();

	int getFilenameParameterValue(byte[] buffer);  // 复制filename参数值到buffer，返回复制的字节数。
}
