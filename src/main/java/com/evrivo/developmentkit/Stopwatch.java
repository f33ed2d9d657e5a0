/*
 * Measures wall-clock time since start() and formats it as hours, minutes, seconds and
 * milliseconds.
 */
package com.evrivo.developmentkit;

final class Stopwatch {

    private long startTime;

    private int hoursElapsed() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000 / 60 / 60);
    }

    private int minutesElapsed() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000 / 60 % 60);
    }

    private int secondsElapsed() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000 % 60);
    }

    int millisElapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    Stopwatch() {
        // Until start() is called, every reading counts from the epoch.
        this.startTime = 0L;
    }

    void reset() {

    }

    void start() {
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        int hours = hoursElapsed();
        int minutes = minutesElapsed();
        int seconds = secondsElapsed();
        int millis = millisElapsed() % 1000;

        // 3,723,456 ms elapsed prints as 01:02:03.456.
        return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (millis < 10 ? "0" : "") + millis;
    }
}
