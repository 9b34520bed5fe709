/*
 * Turns a throwable's printed stack trace into a string by writing it to an in-memory byte stream.
 */
package qhs.sys;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * 导出异常文本的类。<br>
 */
public class ExceptionOutputer{
	
	/**
	 * 
	 * @param e 不可用为null。
	 * @return 异常的堆栈文本。
	 */
	public static String getExceptionString(Throwable e){
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(byteStream);
		e.printStackTrace(printStream);
		try{
			// toString decodes the collected bytes with the platform default charset.
			return byteStream.toString();
		}finally{
			printStream.close();
		}
	}
}
