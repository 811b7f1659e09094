/*
 * Turns a one-shot call into an activity round trip: StartEnableBluetooth parks the callback in a
 * static field and launches this activity from Unity's, whose onCreate at once asks the system to
 * enable Bluetooth. The answer comes back in onActivityResult, which reports it, clears the field
 * and finishes. Only one request can be pending, since a second call before the answer replaces
 * the first callback.
 */
package com.galrorex.bluetoothmultiplayer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Asks the user to turn Bluetooth on and reports the answer to the listener.
 */
public class BluetoothManager extends Activity
{
    public static BluetoothListener BluetoothCallback = null;
    public static final int ENABLE_BLUETOOTH_REQUEST_CODE = 122;

    public static void StartEnableBluetooth(BluetoothListener callback)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, BluetoothManager.class);
        BluetoothCallback = callback;
        UnityPlayer.currentActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ENABLE_BLUETOOTH_REQUEST_CODE) return;
        else if (resultCode == RESULT_OK) BluetoothCallback.Success();
        else BluetoothCallback.Failed();
        BluetoothCallback = null;
        this.finish();
    }
}
