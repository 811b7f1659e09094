/*
 * One entry of Server.commandQueue: the bytes and two BluetoothGatt handles.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothGatt;

public class CommandData {
    public BluetoothGatt Device;
    public BluetoothGatt Sender;
    public byte[] msgBytes;
}
