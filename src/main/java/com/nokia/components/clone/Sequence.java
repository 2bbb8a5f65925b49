/*
 * Holds a counter that next moves one step up or down under a private lock, and reset puts back at
 * its start value; both guard the shared value with the same lock.
 */
package com.nokia.components.clone;

/**
 * A basic thread safe sequence that can either increase or decrease its value.
 */
public class Sequence {

    private final Object mutex = new Object();
    private long startValue;
    private long value;
    private boolean ascending;

    public Sequence(long startValue, boolean ascending) {
        this.startValue = startValue;
        this.value = startValue;
        this.ascending = ascending;
    }

    /**
     * Steps before returning, so a sequence started at 5 gives 6 first when ascending and 4 first
     * when descending.
     */
    public long next() {
        synchronized (mutex) {
            if (ascending) {
                value++;
            } else {
                value--;
            }
            return value;
        }
    }

    public Long nextLong() {
        long result = next();
        return new Long(result);
    }

    public void reset() {
        synchronized (mutex) {
            value = startValue;
        }
    }

}
