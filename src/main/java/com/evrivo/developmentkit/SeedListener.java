/*
 * The timer source reports through onDataFrame and the platform random source through onDataChunk.
 */
package com.evrivo.developmentkit;

/**
 * The entropy sources report their seed here.
 */
interface SeedListener {
    void onDataFrame(int token, byte[] value);

    void onDataChunk(int num, byte[] frames);
}
