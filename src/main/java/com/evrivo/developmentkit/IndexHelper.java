/*
 * A static-only holder for one index function of an int seed; its private constructor blocks
 * instances.
 */
package com.evrivo.developmentkit;

/**
 * Index function of the SDK's run-time names (with NumericHelper's): it keeps every index the
 * names use inside PrefNames.alphabet.
 */
final class IndexHelper {
    private IndexHelper() {
    }

    static int index(int seed) {
        return 0;
    }
}
