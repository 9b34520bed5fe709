/*
 * Records when a socket's current read or write and its current sleep began. Clearing a start time
 * marks that phase as not running.
 */
package qhs.interfaces;

public interface StartTimes
{
    long getReadWriteStartTime();
    
    void updateReadWriteStartTime();
    
    void clearReadWriteStartTime();
    
    long getSleepStartTime();
    
    void updateSleepStartTime();
    
    void clearSleepStartTime();
}
