/*
 * Turns a seed and an index into a repeatable pseudo-random float through the static unitValue
 * hash, then scales it into a range that can be changed. SeededChanceGate uses the same hash.
 */
package com.renlenex.animator.drawing.util;

/**
 * Random values in a range, fixed by a seed and an index: the same seed and index always give the
 * same value, so a stroke drawn again gets the same jitter at each stamp.
 */
public class SeededRange {
    private float min;
    private float max;
    private int seed;

    /**
     * Range 0 to 1, seed 0.
     */
    public SeededRange() {
        this(0, 1);
    }

    public SeededRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * A value from min (included) to max (excluded) for the index.
     */
    public float valueAt(int index) {
        // With range 2 to 6 and a unit value of 0.5 this gives 2 + 4 * 0.5 = 4; when min is above
        // max, the values run from min down to just above max.
        return min + (max - min) * unitValue(seed, index);
    }

    /**
     * Mixes seed and index into a value from 0 (included) to 1 (excluded) spread evenly.
     */
    static float unitValue(int seed, int index) {
        // Java int multiplication and addition wrap on overflow, so any seed and index are valid
        // inputs.
        int h = seed * 0x9E3779B9 + index;
        // Finaliser of the 32-bit MurmurHash3, which spreads every input bit over the result.
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // The top 24 bits fit exactly in a float's mantissa.
        return (h >>> 8) / (float) (1 << 24);
    }
}
