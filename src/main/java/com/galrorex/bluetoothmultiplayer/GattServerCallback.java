/*
 * Runs the peripheral side: it takes writes to the shared characteristic from the central, answers
 * each one with success, and turns the text into control actions or messages for Client's
 * listener. Long messages arrive as chunks between "ABL_StartMSG:<id>" and "ABL_EndMSG" and are
 * buffered in bytes. An "ABL_Update" poll releases the next queued command from Client, or "!.!"
 * when the queue is empty. Connection events keep Client.mDevices current, and a disconnect closes
 * the client.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class GattServerCallback extends BluetoothGattServerCallback {
    public Client client;
    /**
     * True while a long message is being collected; client.SenderID names its sender.
     */
    public boolean GettingLargeData = false;

   public GattServerCallback(Client client){
        this.client = client;
    }
    /**
     * Chunks of the current long message in arrival order; cleared after the end marker or after a
     * matching disconnect.
     */
    public List<byte[]> bytes=new LinkedList<byte[]>();

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        String valuesString = new String(value, StandardCharsets.UTF_8);
        if(Constants.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // The response goes out before any parsing, so even malformed or ignored writes
                // are acknowledged.
                client.mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                BluetoothGattCharacteristic server_char = client.mGattServer.getService(Constants.SERVICE_UUID).getCharacteristic(Constants.CHARACTERISTIC_UUID);
                // The first write caches the server's own characteristic in Client.
                if(client.characteristic==null) client.characteristic = server_char;
                if (valuesString.equals("ABL_SKIP")) return;
                else if (valuesString.startsWith("ABL_MTU_")) {
                    // The central sends its payload size, for example "ABL_MTU_185" sets 189
                    // through the added 4; non-numeric text is ignored.
                    String mtuString = valuesString.replace("ABL_MTU_", "");
                    int mtu;
                    try {
                        mtu = Integer.parseInt(mtuString);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Utils.SetMTU(mtu + 4);
                    return;
                }

                if (GettingLargeData) {
                // Polls are ignored while collecting, and this check ignores letter case, unlike
                // the poll check outside collection.
                if (valuesString.equalsIgnoreCase("ABL_Update")) return;
                else if (valuesString.equals("ABL_EndMSG")) {
                    GettingLargeData = false;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (int i = 0; i < bytes.size(); i++) {
                        try {
                            baos.write(bytes.get(i));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String longMessage = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                    client.listener.OnReceivingMessage(longMessage);
                }
                else if(valuesString.startsWith("ABL_Disconnect:")){
                    valuesString = valuesString.replace("ABL_Disconnect:", "");
                    int devID;
                    try {
                        devID = Integer.parseInt(valuesString);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if(client.SenderID != devID) return;
                    GettingLargeData = false;
                }
                else {
                    bytes.add(value);
                    return;
                }
                // Reached after the end marker or a matching disconnect; both paths reset the
                // buffer here.
                bytes.clear();
            }
            else if (valuesString.startsWith("ABL_StartMSG:")) {
                // The sender ID is parsed from the marker, for example "ABL_StartMSG:2" gives 2; a
                // bad ID leaves collection off.
                String senderIDString = valuesString.replace("ABL_StartMSG:", "");
                int senderID;
                try {
                    senderID = Integer.parseInt(senderIDString);
                } catch (NumberFormatException e) {
                    return;
                }
                GettingLargeData = true;
                client.SenderID = senderID;
            }
            else if (valuesString.equals("ABL_Update")) {
                // The queued command or the empty reply is sent first, then NextCommand advances
                // the queue.
                if (client.commandQueue.size() <= 0) client.SendMessages("!.!"); // empty command when nothing is queued
                client.NextCommand();
            }
            else if (valuesString.startsWith("ABL_Disconnect:") || valuesString.startsWith("ABL_")) return;

            else client.listener.OnReceivingMessage(valuesString);
        }
	}

	@Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) { client.mDevices.add(device); }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Losing any connected central closes the whole client.
            client.mDevices.remove(device);
            client.CloseClient();
        }
    }
}
