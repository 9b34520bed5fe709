/*
 * Declares resolving a path to a File for a thread context and connection, normalising paths,
 * swappable FileHandler settings, reloading and registering FrameHandler listeners. Every method
 * except the settings accessors may throw.
 */
package app.core;

import qhs.interfaces.Connection;
import qhs.interfaces.File;
import qhs.interfaces.ThreadContext;

public interface FileResolver {
    File resolveFile(ThreadContext ctx, Connection conn, String path) throws Throwable;

    String normalizePath(String p0) throws Throwable;

    FileHandler getSettings();

    void setSettings(FileHandler settings);

    void reload() throws Throwable;

    void addListener(FrameHandler listener) throws Throwable;
}
