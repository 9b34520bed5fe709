/*
 * Declares string-named entries that can be added, checked, removed, listed and opened with a mode
 * string. It also declares refreshing, mounting MessageSender handlers, listing the mounts and
 * unmounting them all at once.
 */
package app.core;

public interface VirtualFileSystem {
    void addEntry(String p0) throws Throwable;

    boolean exists(String p0);

    void removeEntry(String p0) throws Throwable;

    String[] listEntries();

    ClassDescriptor openEntry(String path, String mode) throws Exception;

    void refresh();

    void mount(MessageSender handler);

    MessageSender[] getMounts();

    void unmountAll();
}
