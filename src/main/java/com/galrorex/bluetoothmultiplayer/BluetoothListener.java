/*
 * Receives the user's answer to BluetoothManager's request to enable Bluetooth.
 */
package com.galrorex.bluetoothmultiplayer;

public interface BluetoothListener {
    public void Success();
    public void Failed();
}
