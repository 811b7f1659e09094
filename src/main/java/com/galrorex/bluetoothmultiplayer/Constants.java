/*
 * Values both ends share: the service and characteristic UUIDs, the MTU and queue step, and the
 * runtime permission lists, since the Bluetooth permissions exist only from Android 12 and LE
 * scanning before it needs location.
 */
package com.galrorex.bluetoothmultiplayer;

import java.util.UUID;

public class Constants {
    /**
     * The scan test expects a device that advertises any other UUID to be left out.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6a3b0f10-4c1d-4e8a-9b52-7d0c2e5f8a01");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("6a3b0f11-4c1d-4e8a-9b52-7d0c2e5f8a01");
    /**
     * The MTU that the central asks for: 517, the largest ATT MTU.
     */
    public static final int MTU_MAX_VALUE = 517;
    /**
     * Queued commands between two "ABL_SKIP" markers.
     */
    public static final int STEP_MESSAGE = 10;

    public static final String[] permissions12AndAbove = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.ACCESS_FINE_LOCATION"
    };
    public static final String[] permissions11AndBelow = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
}
