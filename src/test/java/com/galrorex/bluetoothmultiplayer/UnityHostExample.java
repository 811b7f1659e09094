/*
 * Plays, in one JVM, Unity's side and the user's for a host and two players. Phone records and
 * prints each callback; startUnity installs the activity the plug-in starts its dialogs from;
 * answerPermissions and answerBluetooth answer, in that order, the two dialogs that Server.Init
 * opens; run moves the main looper's clock, on which Radio posts every answer. play walks one
 * whole session in the order the plug-in needs and asserts nothing; BluetoothMultiplayerTest
 * reuses these helpers.
 */
package com.galrorex.bluetoothmultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import radio.Radio;

/**
 * The start: plays Unity's part, and the user's, with one host and two players on the Robolectric
 * host, the radio stand-in between them. Run by `mvn -q test -Dtest=UnityHostExample`; it prints
 * every event that each phone gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** A phone's Unity side: prints and keeps each event it gets. */
    public static class Phone implements UnityCallbackListener {
        public final String name;
        public final List<String> events = new ArrayList<>();

        public Phone(String name) { this.name = name; }

        private void event(String text) {
            events.add(text);
            System.out.println(name + ": " + text);
        }

        /**
         * With code 0 and an empty warning the event reads OnFinishedInit(0, ), the form the tests
         * compare.
         */
        @Override public void OnFinishedInit(int code, String warn) { event("OnFinishedInit(" + code + ", " + warn + ")"); }
        @Override public void OnScanDevicesCompleted(String addresses) { event("OnScanDevicesCompleted(" + addresses + ")"); }
        @Override public void OnConnectsCompleted(String msg) { event("OnConnectsCompleted(" + msg + ")"); }
        @Override public void OnDisconnected() { event("OnDisconnected()"); }
        @Override public void OnReceivingMessage(String msg) { event("OnReceivingMessage(" + msg + ")"); }
        @Override public void OnCallbackActionFinished(String msg) { event("OnCallbackActionFinished(" + msg + ")"); }
        @Override public void OnAdvertisingStarted(int code, String warn) { event("OnAdvertisingStarted(" + code + ", " + warn + ")"); }
        @Override public void OnDisconnectDevice(String id) { event("OnDisconnectDevice(" + id + ")"); }
    }

    /** Unity's activity on a phone with Bluetooth LE; Bluetooth starts off. */
    public static void startUnity() {
        // setupActivity creates and resumes a plain activity; the plug-in reaches it only through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Declared on so that Init's LE check passes; one test turns it off again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The user's answer to the permission dialog that PermissionManager opens; no grants the first and denies the rest. */
    public static void answerPermissions(boolean grant) {
        // The next intent started from Unity's activity, which must be the one Init started for
        // PermissionManager.
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        PermissionManager dialog = Robolectric.buildActivity(PermissionManager.class, started).setup().get();
        // After setup the shadow holds the permissions the activity asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        // A new int array holds 0, which is PERMISSION_GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granted in the app as well, so later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            // From index 1 on: for two permissions the results become {0, -1}, and with one
            // permission nothing is denied.
            Arrays.fill(results, 1, results.length, PackageManager.PERMISSION_DENIED);
        }
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user's answer to the dialog that BluetoothManager opens; yes turns Bluetooth on. */
    public static void answerBluetooth(boolean turnOn) {
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        BluetoothManager dialog = Robolectric.buildActivity(BluetoothManager.class, started).setup().get();
        // The enable-Bluetooth request that onCreate started for a result.
        ShadowActivity.IntentForResult request = shadowOf(dialog).getNextStartedActivityForResult();
        // Turned on before the answer arrives, so the plug-in finds Bluetooth on when it hears
        // success.
        if (turnOn) BluetoothAdapter.getDefaultAdapter().enable();
        // Delivered through onActivityResult with the request code it was started with.
        shadowOf(dialog).receiveResult(request.intent, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Lets ms of the main looper's clock pass. */
    public static void run(long ms) {
        // idleFor also runs tasks posted while it runs, so chains of Radio's 10 ms answers play
        // out within one call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void play() {
        Phone host = new Phone("host"), player1 = new Phone("player 1"), player2 = new Phone("player 2");
        startUnity();
        Server server = new Server();
        server.Init(host);
        answerPermissions(true);
        answerBluetooth(true);

        Client client1 = new Client(), client2 = new Client();
        client1.StartAdvertising(player1);
        run(100);
        // After StartAdvertising, since inRange reads the advertising data just started.
        Radio.inRange(client1);
        client2.StartAdvertising(player2);
        run(100);
        Radio.inRange(client2);

        server.StartScan(1000);
        run(1000);
        server.ConnectDevices();
        run(3000);
        String connected = host.events.get(host.events.size() - 1);
        // From OnConnectsCompleted(3&5&) the text between the brackets is 3&5&, and split drops
        // the trailing empty piece, giving [3, 5].
        String[] ids = connected.substring(connected.indexOf('(') + 1, connected.length() - 1).split("&");

        server.sendMessage("hello players", null);
        run(2000);
        // 30 repeats of 30 characters: 900 bytes, sent in pieces.
        String longMessage = "A long message from the host. ".repeat(30);
        server.sendMessage(longMessage, null);
        run(3000);
        server.SendDataToSingleDevice("only for " + ids[0], ids[0]);
        run(2000);

        client1.SendMessages("hello host");
        run(2000);
        client2.SendMessages("A long message from player 2. ".repeat(30));
        run(5000);

        server.Disconnect(Integer.parseInt(ids[0]));
        run(2000);
        server.Close();
        run(2000);
    }
}
