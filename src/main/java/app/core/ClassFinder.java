package app.core;

import qhs.core.LineWriter;

public interface ClassFinder {
    ServerLifecycle[] findClassEntries(String fileName, LineWriter writer);
}
