/*
 * Keeps one random 16-byte nonce, created lazily under the class lock and handed out only as
 * copies, until reset drops it.
 */
package com.evrivo.developmentkit;

/**
 * The phone's nonce for a reader session: the same one until reset() starts a new session.
 */
final class ChallengeGenerator {
    private static byte[] nonce;

    private ChallengeGenerator() {
    }

    static synchronized byte[] generate() {
        if (nonce == null) {
            nonce = Util.randomBytes(16);
        }
        return nonce.clone();
    }

    static synchronized void reset() {
        nonce = null;
    }
}
