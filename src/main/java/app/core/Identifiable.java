/*
 * Declares read-only accessors for an object's name and int index.
 */
package app.core;

/**
 * 对象有一个名字和编号
 */
public interface Identifiable {

    String getName();

    int getIndex();

}
