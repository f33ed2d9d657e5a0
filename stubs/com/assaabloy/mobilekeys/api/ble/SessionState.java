// Stand-in for the mobile-keys SDK's SessionState (outside SDK code that no registry serves): the
// states of a BLE session that the GATT server reports.
package com.assaabloy.mobilekeys.api.ble;

public enum SessionState {
    CLOSED,
    CONNECTED,
    SUBSCRIBED,
    UNSUBSCRIBED,
    TRANSMIT,
    RECEIVE,
    TIMEOUT,
    DISCONNECTED
}
