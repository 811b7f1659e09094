/*
 * Runs a player's phone as the Bluetooth LE peripheral that the Server connects to.
 * StartAdvertising must come first: it stores the listener, opens the GATT server with a
 * GattServerCallback holding this Client, publishes the service and starts advertising, and every
 * other method uses the fields it sets. Outgoing text goes through commandQueue: SendMessages only
 * fills it, and each NextCommand empties one piece into the characteristic and notifies every
 * device in mDevices. CloseClient stops advertising, closes the server and tells Unity the player
 * is disconnected.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Bluetooth LE peripheral: a GATT server with one characteristic that the central writes to, and
 * advertising of SERVICE_UUID so that the central finds it. Messages wait in commandQueue until
 * the central polls with "ABL_Update"; each poll is answered by one notification.
 */
public class Client {
    public UnityCallbackListener listener;
    public BluetoothGattServer mGattServer;
    public BluetoothLeAdvertiser advertiser;
    /**
     * Set by GattServerCallback on the first write from the central.
     */
    public BluetoothGattCharacteristic characteristic;

    public int SenderID = -1;

    public Queue<byte[]> commandQueue = new LinkedList<>();
    /**
     * Connected centrals; every notification goes to all of them.
     */
    public ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    public AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // Code 0 with an empty warning means success; the tests expect exactly
            // OnAdvertisingStarted(0, ).
            listener.OnAdvertisingStarted(0, "");
        }

        @Override
        public void onStartFailure(int errorCode) {
            listener.OnAdvertisingStarted(1, "failed, advertising error code: " + errorCode);
        }
    };

    /**
     * Server.Init must have run first.
     */
    public void StartAdvertising(UnityCallbackListener listener) {
        // Set before any Bluetooth call, since the advertise callbacks and CloseClient report
        // through it.
        this.listener = listener;
        // Named in full because this package's own BluetoothManager is the enable-Bluetooth
        // activity.
        android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mGattServer = bluetoothManager.openGattServer(UnityPlayer.currentActivity, new GattServerCallback(this));

        BluetoothGattService service = new BluetoothGattService(Constants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The one channel both ways: the central writes to it and is notified through it.
        BluetoothGattCharacteristic serverCharacteristic = new BluetoothGattCharacteristic(Constants.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serverCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serverCharacteristic);
        mGattServer.addService(service);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(Constants.SERVICE_UUID))
                .build();
        advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        // Success or failure arrives later through advertiseCallback.
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * Only enqueues; a message longer than Utils.MAX_BYTES is chunked between markers.
     */
    public void SendMessages(String msg) {
        // Two-argument ChunkMessage, so the start marker carries nothing after its colon, as
        // UtilsTest shows.
        commandQueue.addAll(Utils.ChunkMessage(msg.getBytes(StandardCharsets.UTF_8), Utils.MAX_BYTES));
    }

    /**
     * Sends one queued piece to every connected central.
     */
    public void NextCommand() {
        // Takes the oldest piece, so the pieces of a chunked message leave in order between their
        // markers.
        characteristic.setValue(commandQueue.poll());
        for (BluetoothDevice device : mDevices) {
            // false asks for a notification, not an indication, so no device confirms receipt.
            mGattServer.notifyCharacteristicChanged(device, characteristic, false);
        }
    }

    public void CloseClient() {
        advertiser.stopAdvertising(advertiseCallback);
        mGattServer.close();
        // Reported directly rather than by a callback, so Unity hears of it even with no central
        // connected.
        listener.OnDisconnected();
    }
}
