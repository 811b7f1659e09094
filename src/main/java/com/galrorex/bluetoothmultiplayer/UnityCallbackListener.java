/*
 * Callbacks through which Server reports init, scan, connect, disconnect and message outcomes to
 * Unity as codes and strings.
 */
package com.galrorex.bluetoothmultiplayer;

public interface UnityCallbackListener {
    void OnFinishedInit(int code, String warn);
    void OnScanDevicesCompleted(String addresses);
    void OnConnectsCompleted(String msg);
    void OnDisconnected();
    void OnReceivingMessage(String msg);
    void OnCallbackActionFinished(String msg);
    void OnAdvertisingStarted(int code, String warn);
    void OnDisconnectDevice(String id);
}
