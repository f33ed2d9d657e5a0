/*
 * NotificationHelper calls these on the main thread with the reader's BluetoothDevice; only the
 * status call carries no device.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;

/**
 * A reader session's link and frames: connected, the frame type the reader asked for, the
 * session's status, disconnected.
 */
interface TransferListener {
    void onReaderConnected(BluetoothDevice reader);

    void onFrameType(BluetoothDevice reader, int type);

    void onSessionStatus(int status);

    void onReaderDisconnected(BluetoothDevice reader);
}
