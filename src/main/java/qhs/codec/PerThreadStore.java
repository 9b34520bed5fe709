/*
 * Gives each calling thread its own Compressor, which is created on that thread's first get and
 * found again by thread id on later calls. Every method synchronizes on the class, so the lookup
 * and the growth of the shared array never interleave.
 */
package qhs.codec;

import app.core.Compressor;

public class PerThreadStore {
    private static class Entry {
        private final long threadId;
        private final Compressor value;

        private Entry(long threadId, Compressor value) {
            this.threadId = threadId;
            this.value = value;
        }
    }

    /**
     * Holds one entry per thread that has called get. Entries are never removed one at a time,
     * only all together by clear.
     */
    private static Entry[] entries = new Entry[0];
    public static synchronized Compressor get() {
        long id = Thread.currentThread().getId();
        // This is a linear scan, so each lookup costs time proportional to the number of threads
        // seen so far.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].threadId == id) {
                return entries[i].value;
            }
        }

        // Copies the array into one that is one slot longer and puts the new entry in the last
        // slot.
        Entry[] tmp = new Entry[entries.length + 1];
        if (0 < entries.length) {
            System.arraycopy(entries, 0, tmp, 0, entries.length);
        }
        Entry entry = new Entry(id, new qhs.codec.Compressor());

        try {
            tmp[tmp.length - 1] = entry;
            entries = tmp;
        } catch (Throwable ignore) {
        }

        return entry.value;
    }

    /**
     * Drops every entry, so each thread's next get creates a fresh Compressor.
     */
    public static synchronized void clear() {
        entries = new Entry[0];
    }

    public static synchronized int size() {
        return entries.length;
    }
}
