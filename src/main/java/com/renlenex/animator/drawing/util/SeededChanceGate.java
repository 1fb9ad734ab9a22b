/*
 * Decides per index whether something is kept, by comparing the seeded hash value from SeededRange
 * with a fixed probability; setSeed switches to another repeatable pattern.
 */
package com.renlenex.animator.drawing.util;

/**
 * Passes an index with a given probability. The answer is fixed by the seed and the index, so the
 * same index always passes or always fails.
 */
public class SeededChanceGate {
    private final float probability;
    private int seed;

    /**
     * probability from 0 (never passes) to 1 (always passes).
     */
    public SeededChanceGate(float probability) {
        this.probability = probability;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public boolean passes(int index) {
        // With probability 0.25, about one index in four passes.
        return SeededRange.unitValue(seed, index) < probability;
    }
}
