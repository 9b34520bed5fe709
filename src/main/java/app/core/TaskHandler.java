/*
 * Single-method contract that processes a TaskContext and may throw any Throwable.
 */
package app.core;

public interface TaskHandler {

    void handle(TaskContext sm)
            throws Throwable;
}
