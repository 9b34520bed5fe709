/*
 * Keeps up to a fixed number of int locations in insertion order, dropping adds once full and,
 * when configured, values already present. Every method synchronizes on the instance, so count and
 * array stay consistent across threads; locations() hands back a copy of the filled prefix.
 */
package qhs.utils;

public class CodeLocations {

    private static void _ReadMe() {
    }

    private final boolean checkRepeatedLocation;

    /**
     * Sized at construction; only indices below count hold recorded values, and clear() leaves old
     * entries to be overwritten.
     */
    private final int[] locations;

    private int count = 0;

    public CodeLocations(int maxCount, boolean checkRepeatedLocation) {
        // A zero or negative capacity is rejected, so the array always has room for at least one
        // entry.
        if (maxCount <= 0) {
            throw new IllegalArgumentException("maxCount <= 0");
        }
        this.locations = new int[maxCount];
        this.checkRepeatedLocation = checkRepeatedLocation;
    }

    public CodeLocations(int maxCount) {
        this(maxCount, false);
    }

    public synchronized boolean checkRepeatedLocation() {
        return this.checkRepeatedLocation;
    }

    public synchronized void add(int location) {
        // Once count reaches capacity, further adds are dropped without error; with maxCount 2,
        // adding 5, 6, 7 keeps 5 and 6.
        if (this.count < this.locations.length) {
            // The duplicate check scans the recorded prefix linearly, so each add costs up to
            // count comparisons.
            if (this.checkRepeatedLocation) {
                for (int offset = 0; offset < this.count; offset++) {
                    int value = this.locations[offset];
                    if (value == location) {
                        return;
                    }
                }
            }
            this.locations[this.count++] = location;
        }
    }

    public synchronized int[] locations() {
        int[] locations = new int[this.count];
        for (int offset = 0; offset < locations.length; offset++) {
            locations[offset] = this.locations[offset];
        }
        return locations;
    }

    /**
     * Throws when nothing is recorded, including right after clear().
     */
    public synchronized int getLastestLocation() {
        if (this.count <= 0) {
            throw new IllegalStateException("has no location.");
        }
        return this.locations[this.count - 1];
    }

    public synchronized int count() {
        return this.count;
    }

    public synchronized int maxCount() {
        return this.locations.length;
    }

    public synchronized boolean contain(int location) {
        for (int offset = 0; offset < this.count; offset++) {
            int value = this.locations[offset];
            if (value == location) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive: with start 3 and end 5, a recorded 5 matches.
     */
    public synchronized boolean contain(int startLocation, int endLocation) {
        if (startLocation > endLocation) {
            throw new IllegalArgumentException("start > end");
        }

        for (int offset = 0; offset < this.count; offset++) {
            int value = this.locations[offset];
            if (startLocation <= value && value <= endLocation) {
                return true;
            }
        }

        return false;
    }

    public synchronized void clear() {
        this.count = 0;
    }

}
