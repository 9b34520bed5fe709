/*
 * Declares loading a Class by name, possibly throwing ClassNotFoundException.
 */
package app.core;

public interface ClassResolver {
    Class<?> loadClass(String className) throws ClassNotFoundException;
}
