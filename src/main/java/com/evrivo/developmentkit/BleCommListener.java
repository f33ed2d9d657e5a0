/*
 * Package-private, so only classes in this package can implement it; the callbacks carry raw bytes
 * for op codes, sequences and data blocks.
 */
package com.evrivo.developmentkit;

/**
 * Steps of a BLE session with a reader.
 */
interface BleCommListener {
    void onBleCommConnect();

    void onBleCommOpCode(byte opCode, byte opCodeParam);

    void onBleCommStart(byte startCode);

    void onBleCommDataIn(byte sequence, byte[] data);

    void onBleCommDataOut(byte sequence, byte[] data, int totalBlockCount);

    void onBleCommAutoRestart(BleTransaction transaction);

    void onBleCommEnd(int errorCode);

    void onBleCommDisconnected(boolean connIsRelease);
}
