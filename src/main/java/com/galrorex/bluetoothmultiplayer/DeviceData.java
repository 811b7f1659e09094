/*
 * One connected player in Server.Devices: its gatt, ID and MTU.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothGatt;

public class DeviceData {
    public BluetoothGatt Gatt;
    public int ID;
    /**
     * Payload bytes per write to this device.
     */
    public int MTU;
}
