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


    public boolean GettingLargeData = false;
    public final Server client;
    public GattClientCallback(Server server) {
        this.client = server;
    }

    public final List<byte[]> bytes = new LinkedList<>();

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            System.out.println("bluetoothGattCallback::STATE_CONNECTED");
            int bondstate = gatt.getDevice().getBondState();
            if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
                int delay = 0;
                if (bondstate == BluetoothDevice.BOND_BONDED) {
                    delay = Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? 0: 1500;
                }
                final int finalDelay = delay;
                Runnable discoverServicesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!gatt.discoverServices())   System.out.println("discoverServices failed to start");
                    }
                };
                new Handler(Looper.getMainLooper()).postDelayed(discoverServicesRunnable, finalDelay);

                return;
            }
            if (bondstate == BluetoothDevice.BOND_BONDING) {
                System.out.println("waiting for bonding to complete");
                return;
            }
            return;
        }

        String message = "bluetoothGattCallback::NO CONNECT STATE";
        if (newState == BluetoothProfile.STATE_DISCONNECTED) message = "bluetoothGattCallback::STATE_DISCONNECTED";

        System.out.println(message);
        DisconnectedHandle(gatt);
    }

    private void DisconnectedHandle(BluetoothGatt gatt){
        if (client.CheckedDataDevices) client.QueueSurvey.remove(gatt);
        int deviceID = client.GetID(gatt);
        if (GettingLargeData && client.SenderID == deviceID) {
            GettingLargeData = false;
            bytes.clear();
        }
        client.device.remove(gatt.getDevice());
        client.RemoveDevice(gatt);
        gatt.disconnect();
        gatt.close();
        client.listener.OnDisconnectDevice(String.valueOf(deviceID));
        if (client.Devices != null) {
            if (client.Devices.size() == 0) {
                client.CheckedDataDevices = false;
            }
            else {
                client.sendMessage("ABL_Disconnect:" + deviceID, gatt);
                if (client.CheckedDataDevices && client.InitRequestingDevices()) client.RequestingDevicesData();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        System.out.println("onServicesDiscovered:: invoke change request MTU");
        gatt.requestMtu(Constants.MTU_MAX_VALUE);
	}

    private void ServiceDiscover(BluetoothGatt gatt) {
        System.out.println("onServicesDiscovered:: ServiceDiscover method");
        BluetoothGattService service = gatt.getService(Constants.SERVICE_UUID);
        boolean isContinueSearch = false;
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.CHARACTERISTIC_UUID);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.setCharacteristicNotification(characteristic, true);
            for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                if (dp.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(dp);
                    isContinueSearch = true;
                    break;
                }
            }
            // the descriptor write callback finishes the connection
            if (isContinueSearch) return;
            client.MoveTempToConstDevice(gatt);
        }
        else client.device.remove(gatt.getDevice());
        client.ConnectDevices();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        client.MoveTempToConstDevice(gatt);
        client.ConnectDevices();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        String value = new String(data, StandardCharsets.UTF_8);

        client.IncreateQueueCount();
        if(client.getCurrentCommandCount() >= Constants.STEP_MESSAGE) {
            client.SendBroadcastSkipMessage();
            client.ResetQueueCount();
        }

        if (GettingLargeData) {
            if (value.equals("ABL_Update")) return;
            else if (value.equals("ABL_EndMSG")) {
                GettingLargeData = false;
                int largeMsgSize = 0;
                for (int i = 0; i < bytes.size(); i++) {
                    int msgLength = (bytes.get(i)).length;
                    largeMsgSize += msgLength;
                }
                byte[] largeMsg = new byte[largeMsgSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteMsg = baos.toByteArray();
                for (int i = 0; i < bytes.size(); i++) {
                    try {
                        baos.write(bytes.get(i));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String longMessage = new String(baos.toByteArray(), StandardCharsets.UTF_8);

                client.listener.OnReceivingMessage(longMessage);
                bytes.clear();
            } else bytes.add(data);
        }
        else if (value.startsWith("ABL_StartMSG:")) {
            GettingLargeData = true;
            client.SenderID = client.GetID(gatt);
        } else if(value.equals("!.!")) client.QueueSurvey.remove(gatt);
        else if (value.equals("ABL_Update") ||value.startsWith("ABL_U")) return;
        else if (value.startsWith("ABL_Disconnect")) client.Disconnect(client.GetID(gatt));
        else  client.listener.OnReceivingMessage(value);
            // Server sending messages. Server sends ABL_U... command for request,
            // but we dont't read this command
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS)  {
            DisconnectedHandle(gatt); // if devices gone
        }
        else if (client.CheckedDataDevices) {
            client.RequestingDevicesData();
            return;
        }
        client.CompleteCommand();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
        String stat = (status == BluetoothGatt.GATT_SUCCESS) ? "BluetoothGatt.GATT_SUCCESS" : "BluetoothGatt.GATT_FAILURE";
        System.out.println("onMtuChanged:: mtu: " + mtu + " | status: " + stat);
        if(status == BluetoothGatt.GATT_SUCCESS)  Utils.SetMTU(mtu);
        else Utils.ResetDefaultMTU();
        ServiceDiscover(gatt);
    }

}
