/*
 * Tracks elapsed time as a stopwatch built on System.nanoTime. start clears the total and opens a
 * running segment. pause adds the open segment to elapsedTime and marks startTime with the PAUSED
 * sentinel. resume opens a new segment, and getElapsedSeconds adds any open segment to the stored
 * total.
 */
package com.renlenex.animator.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeCalculator implements Parcelable {

    // startTime value while paused: no segment is running.
    private static final long PAUSED = Long.MIN_VALUE;

    private long startTime;
    private long elapsedTime;

    public void start() {
        elapsedTime = 0;
        startTime = System.nanoTime();
    }

    public void pause() {
        if (startTime != PAUSED) {
            elapsedTime += System.nanoTime() - startTime;
            startTime = PAUSED;
        }
    }

    public void resume() {
        // A zero total means nothing has been accumulated yet, so resume behaves as a fresh start.
        if (elapsedTime == 0) {
            start();
        } else {
            startTime = System.nanoTime();
        }
    }

    public long getElapsedSeconds() {
        long running = startTime == PAUSED ? 0 : System.nanoTime() - startTime;
        // Integer division truncates, so a total of 2,900,000,000 ns gives 2 seconds.
        return (elapsedTime + running) / 1000000000;
    }

    public TimeCalculator() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these two longs back in this same order.
        dest.writeLong(startTime);
        dest.writeLong(elapsedTime);
    }

    public TimeCalculator(Parcel source) {
        startTime = source.readLong();
        elapsedTime = source.readLong();

    }

    public static final Creator<TimeCalculator> CREATOR = new Creator<TimeCalculator>() {
        @Override
        public TimeCalculator createFromParcel(Parcel source) {
            return new TimeCalculator(source);
        }

        @Override
        public TimeCalculator[] newArray(int size) {
            return new TimeCalculator[size];
        }
    };
}
