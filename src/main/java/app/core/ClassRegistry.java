/*
 * Declares registration of string tables against a class loader, and access to the resulting
 * ClassProvider.
 */
package app.core;

public interface ClassRegistry {
    void registerClasses(ClassLoader p0, String p1, String[][] p2);

    ClassProvider getProvider();
}
