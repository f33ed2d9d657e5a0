/*
 * The callbacks a reader session reports through, from key-value pairs and progress counts,
 * through cards, to the end status and completion.
 */
package com.evrivo.developmentkit;

/**
 * Data a reader sends during a session: values, raw blocks, cards and the session's end.
 */
interface DataListener {
    void onKeyValue(String key, String value);

    void onReset();

    void onProgress(int size, int received);

    void onPair(String key, String value);

    void onVcard(Vcard vcard, int index);

    void onEnd(String uuid, int status);

    void onDone();
}
