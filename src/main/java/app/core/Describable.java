/*
 * Declares one method returning a text description of the object.
 */
package app.core;

/**
 * 提供对象描述
 */
public interface Describable {
    String describe();
}
