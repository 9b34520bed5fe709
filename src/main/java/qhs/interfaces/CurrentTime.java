/*
 * Supplies the current time as long values through two accessors, whose units and difference are
 * left to the implementation.
 */
package qhs.interfaces;

public interface CurrentTime
{
    long time();
    
    long get();
}
