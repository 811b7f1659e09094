/*
 * Drives one Server and two Clients in one JVM under Robolectric, with the Phone listeners of
 * UnityHostExample recording every callback, so that each test asserts on event strings. The
 * helpers nest in the order the plug-in needs: init answers the permission dialog and then the
 * Bluetooth one, advertise starts both Clients and puts them in range through Radio, and connect
 * adds a scan and the connections. Nothing happens between calls until run moves the main looper's
 * clock, because every Radio answer is posted on it; the run lengths leave room for those delayed
 * answers.
 */
package com.galrorex.bluetoothmultiplayer;

import static com.galrorex.bluetoothmultiplayer.UnityHostExample.answerBluetooth;
import static com.galrorex.bluetoothmultiplayer.UnityHostExample.answerPermissions;
import static com.galrorex.bluetoothmultiplayer.UnityHostExample.run;
import static com.galrorex.bluetoothmultiplayer.UnityHostExample.startUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.galrorex.bluetoothmultiplayer.UnityHostExample.Phone;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.Radio;

/**
 * One host and two players, joined as the start example joins them, through the radio stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMultiplayerTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with fresh phones, Server
     * and Clients.
     */
    private final Phone host = new Phone("host"), player1 = new Phone("player 1"), player2 = new Phone("player 2");
    private final Server server = new Server();
    private final Client client1 = new Client(), client2 = new Client();
    private BluetoothDevice phone1, phone2;
    /**
     * 1000 ASCII bytes, over both 19 and 513 bytes, so it goes out in several pieces between
     * markers.
     */
    private final String longMessage = "0123456789".repeat(100);

    @Before
    public void setUp() {
        // MAX_BYTES is static, so an MTU set by an earlier test would change how this one chunks.
        Utils.ResetDefaultMTU();
        // A new Unity activity each time, so no intent started in an earlier test is left waiting
        // to be answered.
        startUnity();
    }

    private void init() {
        server.Init(host);
        // Each answer takes the next intent started from Unity's activity, so permissions must be
        // answered before Bluetooth.
        answerPermissions(true);
        answerBluetooth(true);
    }

    private void advertise() {
        client1.StartAdvertising(player1);
        // Radio reads the advertising data just started, so inRange must follow StartAdvertising.
        phone1 = Radio.inRange(client1);
        client2.StartAdvertising(player2);
        phone2 = Radio.inRange(client2);
        run(100);
    }

    private void connect() {
        init();
        advertise();
        server.StartScan(1000);
        // Lets the scan report before connecting; the scan test checks that report after the same
        // wait.
        run(1000);
        server.ConnectDevices();
        // Each connection takes several Radio answers of DELAY each; 3000 ms leaves room for both.
        run(3000);
    }

    private BluetoothGatt gattOf(BluetoothDevice phone) {
        for (DeviceData data : server.Devices) {
            // Matched by address, which BluetoothDevice.equals compares; null when no connected
            // player has this phone.
            if (data.Gatt.getDevice().equals(phone)) return data.Gatt;
        }
        return null;
    }

    private String idOf(BluetoothDevice phone) {
        // As text, the form in which SendDataToSingleDevice takes an ID.
        return String.valueOf(server.GetID(gattOf(phone)));
    }

    private static List<String> received(Phone phone) {
        return phone.events.stream().filter(e -> e.startsWith("OnReceivingMessage")).collect(Collectors.toList());
    }

    /** The two players joined by "&", with a trailing one, in either order. */
    private static void assertEitherOrder(String event, String first, String second, String actual) {
        // With IDs 3 and 5, both OnConnectsCompleted(3&5&) and OnConnectsCompleted(5&3&) pass.
        assertTrue(actual, actual.equals(event + first + "&" + second + "&)") || actual.equals(event + second + "&" + first + "&)"));
    }

    private static String last(Phone phone) {
        return phone.events.get(phone.events.size() - 1);
    }

    // One test a job

    @Test
    public void initReportsSuccessAfterTheUsersAnswers() {
        init();
        // Exactly one event: nothing reaches the host before both answers, and success carries an
        // empty warning.
        assertEquals(List.of("OnFinishedInit(0, )"), host.events);
    }

    @Test
    public void clientStartsAdvertising() {
        init();
        client1.StartAdvertising(player1);
        run(100);
        assertEquals(List.of("OnAdvertisingStarted(0, )"), player1.events);
    }

    @Test
    public void scanFindsOnlyThePlayersThatAdvertiseTheService() {
        init();
        advertise();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord otherService = ScanRecord.parseFromBytes(Radio.serviceUuidsRecord(List.of(new ParcelUuid(UUID.randomUUID()))));
        // A third device advertising only a random service UUID, which must be left out of the
        // report.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("0C:00:00:00:00:01"), otherService, -50, 0));
        server.StartScan(1000);
        run(1000);
        assertEitherOrder("OnScanDevicesCompleted(", phone1.getAddress(), phone2.getAddress(), last(host));
    }

    @Test
    public void connectingReportsThePlayersIds() {
        connect();
        assertEitherOrder("OnConnectsCompleted(", idOf(phone1), idOf(phone2), last(host));
    }

    @Test
    public void broadcastReachesEveryPlayerShortAndChunked() {
        connect();
        // A null target sends to every connected player.
        server.sendMessage("hello players", null);
        server.sendMessage(longMessage, null);
        run(5000);
        List<String> expected = List.of("OnReceivingMessage(hello players)", "OnReceivingMessage(" + longMessage + ")");
        // Same messages in the same order for both players; the long one arrives as a single
        // event, so its pieces were joined.
        assertEquals(expected, received(player1));
        assertEquals(expected, received(player2));
    }

    @Test
    public void messageToOneIdReachesThatPlayerAlone() {
        connect();
        server.SendDataToSingleDevice("for player 1", idOf(phone1));
        run(2000);
        assertEquals(List.of("OnReceivingMessage(for player 1)"), received(player1));
        assertEquals(List.of(), received(player2));
    }

    @Test
    public void playersMessagesReachTheHostThroughPolling() {
        connect();
        client1.SendMessages("hello host");
        client2.SendMessages(longMessage);
        // Players send only when the host polls, so this waits longer than the host-side tests.
        run(8000);
        List<String> messages = received(host);
        assertEquals(2, messages.size());
        // Arrival order is not checked, only that each message arrives once and whole.
        assertTrue(messages.containsAll(List.of("OnReceivingMessage(hello host)", "OnReceivingMessage(" + longMessage + ")")));
    }

    @Test
    public void disconnectEndsThatLinkOnBothSides() {
        connect();
        String id = idOf(phone1);
        server.Disconnect(Integer.parseInt(id));
        run(2000);
        assertTrue(host.events.contains("OnDisconnectDevice(" + id + ")"));
        assertEquals("OnDisconnected()", last(player1));
        assertEquals(List.of(idOf(phone2)), server.Devices.stream().map(d -> String.valueOf(d.ID)).collect(Collectors.toList()));
        assertFalse(player2.events.contains("OnDisconnected()"));
    }

    @Test
    public void closeClientEndsThatLinkOnBothSides() {
        connect();
        String id = idOf(phone1);
        // Ended from the player's side this time; the host must still hear of it and drop the
        // device.
        client1.CloseClient();
        run(2000);
        assertTrue(host.events.contains("OnDisconnectDevice(" + id + ")"));
        assertEquals("OnDisconnected()", last(player1));
        assertEquals(1, server.Devices.size());
        assertFalse(player2.events.contains("OnDisconnected()"));
    }

    @Test
    public void closeDisconnectsEveryPlayer() {
        connect();
        server.Close();
        run(2000);
        assertTrue(host.events.contains("OnDisconnected()"));
        assertEquals("OnDisconnected()", last(player1));
        assertEquals("OnDisconnected()", last(player2));
        assertEquals(0, server.Devices.size());
    }

    // Init's refusals

    @Test
    public void initGoesOnWhenThePermissionsAreGrantedBeforeTheDialogOpens() {
        server.Init(host);
        // Granted before the PermissionManager activity is built, so it is expected to finish at
        // once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.permissions12AndAbove);
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(PermissionManager.class, started).setup().get().isFinishing());
        // No permission answer is given, yet the Bluetooth dialog must come next.
        answerBluetooth(true);
        assertEquals(List.of("OnFinishedInit(0, )"), host.events);
    }

    @Test
    public void initFailsWhenAnyPermissionIsDenied() {
        server.Init(host);
        // One denial is enough; no Bluetooth dialog follows, so answerBluetooth is never called.
        answerPermissions(false);
        assertEquals(List.of("OnFinishedInit(1, failed, the necessary permissions were not granted by the user)"), host.events);
    }

    @Test
    public void initFailsWithoutBluetoothLe() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        server.Init(host);
        answerPermissions(true);
        // The failure comes after the permission answer, with no Bluetooth dialog.
        assertEquals(List.of("OnFinishedInit(1, failed, no support Bluetooth LE)"), host.events);
    }

    @Test
    public void initFailsWhenBluetoothIsNotTurnedOn() {
        server.Init(host);
        answerPermissions(true);
        answerBluetooth(false);
        assertEquals(List.of("OnFinishedInit(1, failed, refusal to enable bluetooth on the part of the user)"), host.events);
    }

    // The rules the messages rest on

    @Test
    public void mtuNoticeSetsThePlayersMtu() {
        connect();
        // Back to 19 after connecting, so the assertion sees only what the MTU notice sets: 517 -
        // 4 = 513.
        Utils.ResetDefaultMTU();
        server.SendBroadcastMTUMessage();
        run(1000);
        assertEquals(Constants.MTU_MAX_VALUE - 4, Utils.MAX_BYTES);
    }

    @Test
    public void skipMarkerGoesToEveryDeviceAfterEachStepOfCommands() {
        connect();
        String id = idOf(phone1);
        // Restarts the count, so the step of STEP_MESSAGE commands begins with this loop.
        server.ResetQueueCount();
        // i runs from 1 to 9: nine commands, one short of STEP_MESSAGE.
        for (int i = 1; i < Constants.STEP_MESSAGE; i++) server.SendDataToSingleDevice("message " + i, id);
        assertEquals(0, queuedSkipMarkers());
        server.SendDataToSingleDevice("one more", id);
        // The tenth command completes the step; one marker is queued per connected device, two
        // here.
        assertEquals(2, queuedSkipMarkers());
    }

    private long queuedSkipMarkers() {
        // Arrays.equals compares content, so a marker counts whether or not it is the same array
        // object.
        return server.commandQueue.stream().filter(c -> Arrays.equals(c.msgBytes, server.skipMessageBytes)).count();
    }

    @Test
    public void aRefusedWriteDoesNotStallTheQueue() {
        connect();
        server.SendDataToSingleDevice("for player 1", idOf(phone1));
        while (!server.GetQueueBusy()) run(1);
        // Writes on player 1's gatt now return the busy error.
        shadowOf(gattOf(phone1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        run(1000);
        server.SendDataToSingleDevice("for player 2", idOf(phone2));
        run(1000);
        // The later message to the other player must still get through, so the queue went on past
        // the refusal.
        assertEquals(List.of("OnReceivingMessage(for player 2)"), received(player2));
    }

    @Test
    public void messageToAnIdThatNoDeviceHoldsIsDropped() {
        connect();
        server.SendDataToSingleDevice("lost", "98");
        run(2000);
        assertEquals(List.of(), received(player1));
        assertEquals(List.of(), received(player2));
    }
}
