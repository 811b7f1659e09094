/*
 * Runs the central side of a Bluetooth LE link: it reacts to connection, discovery, MTU,
 * descriptor, notification and write events for each peer and feeds the results into the shared
 * Server. A new connection goes through these steps in order: service discovery posted on the main
 * looper, an MTU request, notification setup on the fixed characteristic, and then the device is
 * moved into Server's device list before ConnectDevices is called. Incoming notifications are
 * either single messages, control commands, or chunks of a long message framed by start and end
 * markers. All state lives in Server, apart from the long-message buffer kept here.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class GattClientCallback extends BluetoothGattCallback {


    /**
     * True from a start marker until the end marker; while it is set, notifications are buffered
     * in bytes instead of being delivered, and server.SenderID holds the ID of the sending device.
     */
    public boolean GettingLargeData = false;
    public final Server server;
    public GattClientCallback(Server server) {
        this.server = server;
    }

    /**
     * Raw chunks of the long message being assembled, in arrival order; cleared after delivery or
     * when the sending device disconnects.
     */
    public final List<byte[]> bytes = new LinkedList<>();

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            System.out.println("bluetoothGattCallback::STATE_CONNECTED");
            int bondstate = gatt.getDevice().getBondState();
            // Discovery starts only for unbonded or bonded devices; a bonding device waits.
            if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
                int delay = 0;
                if (bondstate == BluetoothDevice.BOND_BONDED) {
                    // A bonded device on API level N or lower waits 1500 ms before discovery;
                    // newer levels and unbonded devices start at once.
                    delay = Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? 0: 1500;
                }
                Runnable discoverServicesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!gatt.discoverServices())   System.out.println("discoverServices failed to start");
                    }
                };
                // Discovery is posted to the main looper, so it runs after this callback returns,
                // even with a delay of 0.
                new Handler(Looper.getMainLooper()).postDelayed(discoverServicesRunnable, delay);

                return;
            }
            // Nothing is scheduled while bonding, so discovery starts only if a later
            // connection-state event reports a bonded or unbonded device.
            if (bondstate == BluetoothDevice.BOND_BONDING) {
                System.out.println("waiting for bonding to complete");
                return;
            }
            return;
        }

        // Every state other than connected, including connecting and disconnecting, is handled as
        // a full disconnect.
        String message = "bluetoothGattCallback::NO CONNECT STATE";
        if (newState == BluetoothProfile.STATE_DISCONNECTED) message = "bluetoothGattCallback::STATE_DISCONNECTED";

        System.out.println(message);
        DisconnectedHandle(gatt);
    }

    /**
     * Removes the device from the survey queue, the found list and Server's devices, closes the
     * GATT handle and reports the ID to the listener. If devices remain, it tells them with
     * "ABL_Disconnect:<id>", for example "ABL_Disconnect:3", and may restart the data request
     * round.
     */
    private void DisconnectedHandle(BluetoothGatt gatt){
        if (server.CheckedDataDevices) server.QueueSurvey.remove(gatt);
        int deviceID = server.GetID(gatt);
        // A half-received long message is dropped only when the lost device was the one sending
        // it.
        if (GettingLargeData && server.SenderID == deviceID) {
            GettingLargeData = false;
            bytes.clear();
        }
        server.foundDevices.remove(gatt.getDevice());
        server.RemoveDevice(gatt);
        gatt.disconnect();
        gatt.close();
        server.listener.OnDisconnectDevice(String.valueOf(deviceID));
        if (server.Devices != null) {
            // With no devices left, the data-request cycle is switched off instead.
            if (server.Devices.size() == 0) {
                server.CheckedDataDevices = false;
            }
            else {
                server.sendMessage("ABL_Disconnect:" + deviceID, gatt);
                if (server.CheckedDataDevices && server.InitRequestingDevices()) server.RequestingDevicesData();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        System.out.println("onServicesDiscovered:: invoke change request MTU");
        // The MTU is set before the characteristic is configured; onMtuChanged continues with
        // ServiceDiscover whether or not the request succeeds.
        gatt.requestMtu(Constants.MTU_MAX_VALUE);
	}

    /**
     * Enables notifications on the shared characteristic. When the notification descriptor is
     * written, it returns and lets onDescriptorWrite finish the connection; otherwise it promotes
     * the device here.
     */
    private void ServiceDiscover(BluetoothGatt gatt) {
        System.out.println("onServicesDiscovered:: ServiceDiscover method");
        BluetoothGattService service = gatt.getService(Constants.SERVICE_UUID);
        boolean isContinueSearch = false;
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.CHARACTERISTIC_UUID);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.setCharacteristicNotification(characteristic, true);
            for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                // The descriptor with this fixed UUID receives the enable-notification value; the
                // write is asynchronous and ends in onDescriptorWrite.
                if (dp.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(dp);
                    isContinueSearch = true;
                    break;
                }
            }
            // the descriptor write callback finishes the connection
            if (isContinueSearch) return;
            server.MoveTempToConstDevice(gatt);
        }
        else server.foundDevices.remove(gatt.getDevice());
        server.ConnectDevices();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // The write status is not checked, so the device is promoted even if the write failed.
        server.MoveTempToConstDevice(gatt);
        server.ConnectDevices();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        String value = new String(data, StandardCharsets.UTF_8);

        // Every notification counts toward the command total; at STEP_MESSAGE a skip broadcast
        // goes out and the count restarts from zero.
        server.IncreateQueueCount();
        if(server.getCurrentCommandCount() >= Constants.STEP_MESSAGE) {
            server.SendBroadcastSkipMessage();
            server.ResetQueueCount();
        }

        if (GettingLargeData) {
            // Update polls that arrive during a long message are ignored and not buffered.
            if (value.equals("ABL_Update")) return;
            else if (value.equals("ABL_EndMSG")) {
                GettingLargeData = false;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Chunks are joined before decoding, so a multibyte UTF-8 character split across
                // two chunks still decodes correctly; for example, chunks "Hel" and "lo" deliver
                // "Hello".
                for (int i = 0; i < bytes.size(); i++) {
                    try {
                        baos.write(bytes.get(i));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String longMessage = new String(baos.toByteArray(), StandardCharsets.UTF_8);

                server.listener.OnReceivingMessage(longMessage);
                bytes.clear();
            } else bytes.add(data);
        }
        else if (value.startsWith("ABL_StartMSG:")) {
            GettingLargeData = true;
            server.SenderID = server.GetID(gatt);
        } else if(value.equals("!.!")) server.QueueSurvey.remove(gatt);
        else if (value.equals("ABL_Update") ||value.startsWith("ABL_U")) return;
        else if (value.startsWith("ABL_Disconnect")) server.Disconnect(server.GetID(gatt));
        else  server.listener.OnReceivingMessage(value);
            // Server sending messages. Server sends ABL_U... command for request,
            // but we dont't read this command
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS)  {
            DisconnectedHandle(gatt); // if devices gone
        }
        else if (server.CheckedDataDevices) {
            server.RequestingDevicesData();
            return;
        }
        server.CompleteCommand();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
        String stat = (status == BluetoothGatt.GATT_SUCCESS) ? "BluetoothGatt.GATT_SUCCESS" : "BluetoothGatt.GATT_FAILURE";
        System.out.println("onMtuChanged:: mtu: " + mtu + " | status: " + stat);
        // The negotiated MTU is stored only on success; any failure falls back to the default
        // size.
        if(status == BluetoothGatt.GATT_SUCCESS)  Utils.SetMTU(mtu);
        else Utils.ResetDefaultMTU();
        ServiceDiscover(gatt);
    }

}
