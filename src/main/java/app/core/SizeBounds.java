/*
 * Declares a minimum size and a maximum size, both as ints.
 */
package app.core;

public interface SizeBounds {
    int getMinSize();

    int getMaxSize();
}
