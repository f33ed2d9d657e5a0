// Stand-in for an app-protection runtime's DecoderState (no registry serves that runtime): the
// shared state that protected classes decode their own strings with.
package com.guard.runtime;

public final class DecoderState {
    public static Object lock = new Object();
    public static int index;
    public static char current;
    public static char previous;
    public static int counter;

    private DecoderState() {
    }
}
