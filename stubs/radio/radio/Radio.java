// Stand-in for the radio between phones, for the example and the tests under Robolectric, whose
// Bluetooth shadows join no GATT client to a GATT server. It puts an advertising Client in range of
// the central's scanner and, when the central connects, carries writes, notifications and
// disconnections between the central's BluetoothGatt and the Client's BluetoothGattServer. Every
// callback to the plug-in is posted on the main looper a little later, as a radio answers.
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.galrorex.bluetoothmultiplayer.Client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Radio {
    /** How long a radio takes to answer, in ms of the main looper's clock. */
    public static final long DELAY = 10;
    /** The central's own address, as the Clients see it. */
    public static final String CENTRAL_ADDRESS = "0A:00:00:00:00:01";

    private static int phones = 0;

    /**
     * Puts the phone of a Client that has just started advertising in range of the central's
     * scanner, under an address of its own, and returns that phone as the central sees it.
     */
    public static BluetoothDevice inRange(Client client) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice(String.format("0B:00:00:00:00:%02X", ++phones));
        List<ParcelUuid> advertised = shadowOf(client.advertiser).getLastAdvertisingData().getServiceUuids();
        ScanRecord record = ScanRecord.parseFromBytes(serviceUuidsRecord(advertised));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(phone, record, -50, 0));
        shadowOf(phone).setGattConnectionInterceptor(gatt -> connect(gatt, client.mGattServer));
        return phone;
    }

    /** A scan record with one "complete list of 128-bit service UUIDs" field. */
    public static byte[] serviceUuidsRecord(List<ParcelUuid> uuids) {
        ByteBuffer record = ByteBuffer.allocate(2 + 16 * uuids.size()).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (1 + 16 * uuids.size())).put((byte) 0x07);
        for (ParcelUuid uuid : uuids) {
            record.putLong(uuid.getUuid().getLeastSignificantBits()).putLong(uuid.getUuid().getMostSignificantBits());
        }
        return record.array();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, DELAY);
    }

    /** Offers the central a copy of the Client's services and connects both ends. */
    private static void connect(BluetoothGatt gatt, BluetoothGattServer server) {
        ShadowBluetoothGatt central = shadowOf(gatt);
        for (BluetoothGattService service : server.getServices()) {
            BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    characteristicCopy.addDescriptor(new BluetoothGattDescriptor(descriptor.getUuid(), descriptor.getPermissions()));
                }
                copy.addCharacteristic(characteristicCopy);
                central.allowCharacteristicNotification(characteristicCopy);
            }
            central.addDiscoverableService(copy);
        }
        BluetoothDevice centralDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CENTRAL_ADDRESS);
        RadioGattServer serverEnd = Shadow.extract(server);
        serverEnd.centrals.put(centralDevice, gatt);
        central.setGattCallback(new Link(central.getGattCallback(), server, serverEnd, centralDevice));
        // Both ends always connect after DELAY; on Android a connection attempt can fail or time
        // out.
        post(() -> {
            central.notifyConnection(gatt.getDevice().getAddress());
            serverEnd.notifyConnection(centralDevice);
        });
    }

    /**
     * Stands between the central's gatt and the plug-in's callback: hands each write on to the
     * Client's server and a disconnection to the Client, and posts every callback; a gatt closed
     * meanwhile hears of no change of state.
     */
    private static class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback plugin;
        private final BluetoothGattServer server;
        private final RadioGattServer serverEnd;
        private final BluetoothDevice centralDevice;

        Link(BluetoothGattCallback plugin, BluetoothGattServer server, RadioGattServer serverEnd, BluetoothDevice centralDevice) {
            this.plugin = plugin;
            this.server = server;
            this.serverEnd = serverEnd;
            this.centralDevice = centralDevice;
        }

        /** Does nothing once the Client has closed its server. */
        private void toServer(Runnable runnable) {
            post(() -> {
                if (!serverEnd.isClosed()) runnable.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                toServer(() -> serverEnd.notifyDisconnection(centralDevice));
            }
            post(() -> {
                if (!shadowOf(gatt).isClosed()) plugin.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> plugin.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(() -> plugin.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> plugin.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            BluetoothGattCharacteristic target = server.getService(characteristic.getService().getUuid()).getCharacteristic(characteristic.getUuid());
            // Every write reaches the Client's server as request 0, offset 0, asking for a
            // response and not prepared; Android gives each request its own id and passes the
            // write's real flags.
            toServer(() -> serverEnd.notifyOnCharacteristicWriteRequest(centralDevice, 0, target, false, true, 0, value));
            // The central hears that its write finished after DELAY whether or not the server
            // answered, or is closed; on Android a write that asks for a response ends only when
            // the server sends one.
            post(() -> plugin.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(() -> {
                characteristic.setValue(value);
                plugin.onCharacteristicChanged(gatt, characteristic, value);
            });
        }
    }
}
