/*
 * Declares a single callback that takes no argument and returns no result.
 */
package app.core;

public interface Callback {
    void invoke();
}
