/*
 * Declares a single method that takes one line of text to output.
 */
package qhs.core;

/**
 * 按行输出记录。
 */
public interface LineWriter {
	void writeLine(String line);
}
