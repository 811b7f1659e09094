// Part of the radio stand-in (see Radio): Robolectric's shadow of BluetoothGattServer, with the
// notifications and the closing that reach the connected centrals. robolectric.properties
// registers it for every Robolectric run.
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class RadioGattServer extends ShadowBluetoothGattServer {
    /** The central's gatt on each connected central device. */
    final Map<BluetoothDevice, BluetoothGatt> centrals = new HashMap<>();

    /**
     * Ignores confirm and calls the central's callback at once, unlike Android, which sends an
     * indication when confirm is true and then calls onNotificationSent.
     */
    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        BluetoothGatt gatt = centrals.get(device);
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return false;
        }
        BluetoothGattCharacteristic target = gatt.getService(characteristic.getService().getUuid()).getCharacteristic(characteristic.getUuid());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target, characteristic.getValue().clone());
        return true;
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        for (BluetoothGatt gatt : centrals.values()) {
            Radio.post(() -> shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress()));
        }
    }
}
