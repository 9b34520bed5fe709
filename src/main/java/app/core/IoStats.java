/*
 * Declares two int counters, one for reads, one for writes.
 */
package app.core;

public interface IoStats {

    int getReadCount();

    int getWriteCount();

}
