/*
 * Drives the central side of a Bluetooth LE session for a Unity game: it scans for peripherals
 * advertising Constants.SERVICE_UUID, connects one per ConnectDevices call, and writes messages to
 * their characteristic. Connected peers wait in tempDevice and then move to Devices with a numeric
 * ID and MTU, and every send path looks peers up in Devices. Outgoing writes go through
 * commandQueue: NextCommand starts one write 150 ms later on the main looper, and commandQueueBusy
 * stays set until CompleteCommand. When the queue drains, CompleteCommand starts a polling round
 * that writes the update payload to each peer in QueueSurvey, and CheckedDataDevices holds queued
 * commands back until that round ends. Results reach the game through UnityCallbackListener.
 */
package com.galrorex.bluetoothmultiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Server {
    /**
     * Fixed payloads written unchanged: the skip marker is queued to every peer each time
     * Constants.STEP_MESSAGE commands have been counted, and the update payload is what each
     * polling write sends.
     */
    public final byte[] skipMessageBytes = GenerateMessageBytes("ABL_SKIP");
    public final byte[] updateMessageBytes = GenerateMessageBytes("ABL_Update");
    public UnityCallbackListener listener;
    public BluetoothAdapter  bluetoothAdapter;
    public BluetoothLeScanner scanner;

    public int SenderID = -1;

    /**
     * True while a scan started by StartScan runs; whichever of the scan timer, StopScan or Close
     * clears it first calls stopScan, and the later ones skip it.
     */
    public boolean Scan = false;

    //queue
    public Queue<CommandData> commandQueue = new LinkedList<>();
    /**
     * Set while one queued write is in flight; NextCommand refuses to start another until
     * CompleteCommand clears it.
     */
    public boolean commandQueueBusy;
    /**
     * True during a polling round over QueueSurvey; while it is set, NextCommand leaves queued
     * commands waiting.
     */
    public boolean CheckedDataDevices = false;
    /**
     * Bound to the main looper, so delayed queue steps and the connect report run on the main
     * thread whatever thread scheduled them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Peers whose connection was kept, each with its ID, gatt and MTU; all sends and ID lookups
     * search this list.
     */
    public ArrayList<DeviceData> Devices = new ArrayList<>();

    /**
     * foundDevices holds every device the scan callback has accepted and is used to drop repeated
     * results; ScanDevices holds those still waiting for ConnectDevices, in discovery order.
     */
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    public ArrayList<BluetoothDevice> ScanDevices = new ArrayList<>();
    /**
     * Peers still to be polled in the current round; the head is the one RequestingDevicesData and
     * SendUpdateMessage act on.
     */
    public ArrayList<BluetoothGatt> QueueSurvey = new ArrayList<>();

    /**
     * Last gatt on which NextCommand or SendUpdateMessage started a write.
     */
    public BluetoothGatt TargetDevice;

    /**
     * Gatts opened by connectDevice but not yet moved into Devices by MoveTempToConstDevice;
     * StartScan empties it.
     */
    public ArrayList<DeviceData> tempDevice = new ArrayList<>();

    //ScanCallback
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();
            // BluetoothDevice equality compares hardware addresses, so a device that advertises
            // many times is added only once.
            if(foundDevices.contains(btDevice)){
                return;
            }
            foundDevices.add(btDevice);
            ScanDevices.add(btDevice);

            System.out.println("BluetoothMobileMultiplayer::Found BluetoothDevice name: " + btDevice.getName());
            super.onScanResult(callbackType, result);

        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            System.out.println("onScanFailed");
        }
    };

    /**
     * Only appends to the tail; nothing is written until NextCommand or CompleteCommand drains the
     * queue.
     */
    private void AddCommand(BluetoothGatt device, byte[] bytes, BluetoothGatt Sender){
        CommandData cmd = new CommandData();
        cmd.Device = device;
        cmd.Sender = Sender;
        cmd.msgBytes = bytes;
        commandQueue.add(cmd);
    }

    /**
     * Clears the busy flag, then either starts the next queued write or, with the queue empty,
     * begins a polling round if any peer in Devices has a gatt. While CheckedDataDevices is set,
     * NextCommand returns at once, so a completion during a round starts nothing.
     */
    public void CompleteCommand(){
        commandQueueBusy = false;
        if(commandQueue.size() > 0 || CheckedDataDevices){
            NextCommand();
        }else if(InitRequestingDevices()){
            RequestingDevicesData();
        }
    }

    public void NextCommand(){
        // Returns without action when a write is in flight, a polling round runs or the queue is
        // empty, so at most one queued write is outstanding.
        if(commandQueueBusy || CheckedDataDevices || commandQueue.size() <= 0){
            return;
        }

        // The flag is set and the command taken before the delay, so calls made during the 150 ms
        // wait cannot start a second write.
        commandQueueBusy = true;
        CommandData cmd = commandQueue.poll();

        //send Message
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // A command whose peer has left Devices in the meantime is dropped, and
                    // completing it keeps the queue moving.
                    if(cmd == null || cmd.Device == null || ContainsDevice(cmd.Device) == false){
                        CompleteCommand();
                        return;
                    }

                    // A missing service or characteristic makes the next lines throw; the catch
                    // then completes the command so the queue does not stall.
                    BluetoothGattService service = cmd.Device.getService(Constants.SERVICE_UUID);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.CHARACTERISTIC_UUID);
                    characteristic.setValue(cmd.msgBytes);
                    // A refused write gets no write callback either, so the queue is advanced here.
                    if(cmd.Device.writeCharacteristic(characteristic) == false){
                        CompleteCommand();
                        return;
                    }

                    TargetDevice = cmd.Device;
                }catch (Exception ex){
                    System.out.println("ERROR: Command exception for device. Ex: " + ex);
                    CompleteCommand();
                }

            }
        }, 150);
    }

    /**
     * Copies every non-null gatt in Devices into QueueSurvey and marks a round as running only
     * when at least one exists; with no peers, false is returned and the flag is left as it was.
     */
    public boolean InitRequestingDevices(){
        QueueSurvey.clear();
        QueueSurvey.addAll(GetGatts());

        if(QueueSurvey.isEmpty() == false){
            CheckedDataDevices = true;
            return true;
        }

        return false;
    }

    /**
     * Linear search; returns null when no entry has that ID.
     */
    private BluetoothGatt GetGattById(int ID){
        BluetoothGatt device = null;

        for(DeviceData data : Devices){
            if (data.ID == ID){
                device = data.Gatt;
                break;
            }
        }

        return device;
    }

    private ArrayList<BluetoothGatt> GetGatts(){
        ArrayList<BluetoothGatt> GattList = new ArrayList<>();
        for(DeviceData data : Devices){
            if(data.Gatt != null) {
                GattList.add(data.Gatt);
            }
        }
        return GattList;
    }

    /**
     * autoConnect is false, so connectGatt makes one direct attempt, and from API 23 the LE
     * transport is forced. The entry gets its ID now but stays in tempDevice until
     * MoveTempToConstDevice.
     */
    private void connectDevice(BluetoothDevice device) {
        GattClientCallback gattClientCb = new GattClientCallback(Server.this);
        BluetoothGatt gatt = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(UnityPlayer.currentActivity, false, gattClientCb, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt =  device.connectGatt(UnityPlayer.currentActivity, false, gattClientCb);
        }

        DeviceData dev = new DeviceData();
        dev.Gatt = gatt;
        dev.ID = CreateUniqueID();
        tempDevice.add(dev);
    }

    /**
     * Redraws from 0 to 97 until the number is not an ID in Devices; for example, a draw of 42
     * while a peer holds 42 triggers another draw.
     */
    private int CreateUniqueID(){
        int id = getRandomNumber(0, 98);
        if(ContainsID(id)){
            return CreateUniqueID();
        }
        return id;
    }

    /**
     * Returns -1 when no entry's gatt equals the argument, so a null sender is stamped as -1 by
     * sendMessage and SendDataToSingleDevice.
     */
    public int GetID(BluetoothGatt Gatt){
        int id = -1;
        for(DeviceData data : Devices) {
            if(data.Gatt.equals(Gatt)){
                id = data.ID;
                break;
            }
        }
        return id;
    }

    private boolean ContainsID(int id){
        boolean isContains = false;
        for(DeviceData data : Devices) {
            if(data.ID == id){
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    private boolean ContainsDevice(BluetoothGatt Gatt){
        boolean isContains = false;
        for(DeviceData data : Devices) {
            if(data.Gatt.equals(Gatt)){
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    public DeviceData GetDeviceDataByGatt(BluetoothGatt Gatt){
        DeviceData dev = null;
        for(DeviceData data : Devices) {
            if(data.Gatt.equals(Gatt)){
                dev = data;
                break;
            }
        }
        return dev;
    }

    /**
     * Breaks right after the removal, because advancing the for-each iterator after the list has
     * changed would throw ConcurrentModificationException.
     */
    public void RemoveDevice(BluetoothGatt Gatt){
        for(DeviceData data : Devices) {
            if(data.Gatt.equals(Gatt)){
                Devices.remove(data);
                break;
            }
        }
    }

    /**
     * The MTU recorded is the shared Utils.MAX_BYTES at call time, so it reflects the latest
     * Utils.SetMTU; the loop breaks after removal for the same iterator reason as RemoveDevice.
     */
    public void MoveTempToConstDevice(BluetoothGatt Gatt){
        for(DeviceData data : tempDevice) {
            if(data.Gatt.equals(Gatt)){
                data.MTU = Utils.MAX_BYTES;
                Devices.add(data);
                tempDevice.remove(data);
                break;
            }
        }
    }

    /**
     * Connects at most one scanned device per call, taking it from the head of ScanDevices; once
     * the list is empty it reports instead of connecting.
     */
    public void ConnectDevices() {

        if (ScanDevices.size() > 0) {
            connectDevice(ScanDevices.get(0));
            ScanDevices.remove(0);
        }else {
            // Builds the ID report with '&' after each ID (IDs 5 and 42 give "5&42&"); after 200
            // ms it queues an MTU message to every peer and, if any peer exists, starts the queue
            // through CompleteCommand.
            StringBuilder s = new StringBuilder();
            for(int i = 0; i < Devices.size(); i++){
                s.append(Devices.get(i).ID).append("&");
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.OnConnectsCompleted(s.toString());
                    SendBroadcastMTUMessage();
                    if(Devices.size() > 0){
                        CompleteCommand();
                    }

                }
            }, 200);

        }
    }

    /**
     * Only disconnects; the entry stays in Devices, and every entry with that ID is affected.
     */
    public void Disconnect(int id) {
        for(DeviceData data : Devices) {
            if(data.ID == id) {
                data.Gatt.disconnect();
            }
        }
    }

    /**
     * Disconnects every peer and stops a running scan without reporting it; OnDisconnected fires
     * in every case.
     */
    public void Close() {
        for(DeviceData data : Devices) {
            data.Gatt.disconnect();
        }
        if(scanner != null) {
            if (Scan) {
                Scan = false;
                scanner.stopScan(scanCallback);
            }
        }
            listener.OnDisconnected();
    }

    /////////////----------Init-------------/////////////
    public void Init(UnityCallbackListener listener) {
        // The skip counter is reset and the listener stored before any branch can report through
        // it.
        ResetQueueCount();
        this.listener = listener;
        // Without fine location, the permission set for this API level is requested and the same
        // support and enable checks run in PermissionGranted; otherwise they run at once. Code 0
        // means ready and 1 means failure, with the reason in the string.
        if(PermissionManager.CheckProvidedPermission("android.permission.ACCESS_FINE_LOCATION") == false) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void PermissionGranted() {
                    if(IsSupportedBluetooth()) {
                        if(IsEnabledBluetooth()) {
                            Server.this.listener.OnFinishedInit(0, "" );
                        }else {
                            EnableBluetooth();
                        }
                    }else {
                        Server.this.listener.OnFinishedInit(1, "failed, no support Bluetooth LE" );
                    }
                }

                @Override
                public void PermissionDenied() {
                    Server.this.listener.OnFinishedInit(1, "failed, the necessary permissions were not granted by the user" );
                }
            };
            // Android 12 (API 31, S) and later request a different permission list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionManager.StartPermissionManager(permissionListener, Constants.permissions12AndAbove);
            } else {
                PermissionManager.StartPermissionManager(permissionListener, Constants.permissions11AndBelow);
            }
        }else {
            if(IsSupportedBluetooth()) {
                if(IsEnabledBluetooth()) {
                    listener.OnFinishedInit(0, "" );
                }else {
                    EnableBluetooth();
                }
            }else {
                listener.OnFinishedInit(1, "failed, no support Bluetooth LE" );
            }
        }

    }

    /**
     * Requires the LE system feature and a default adapter; the adapter is cached in
     * bluetoothAdapter, which IsEnabledBluetooth, EnableBluetooth and StartScan then rely on.
     */
    public boolean IsSupportedBluetooth() {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)
            return false;
        if(bluetoothAdapter == null){
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return bluetoothAdapter != null;
    }

    /**
     * Precondition: IsSupportedBluetooth has already set bluetoothAdapter.
     */
    public boolean IsEnabledBluetooth() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Does nothing if the adapter is already on; otherwise the enable flow reports 0 on success or
     * 1 on refusal through OnFinishedInit.
     */
    public void EnableBluetooth() {
        if(!bluetoothAdapter.isEnabled()) {
            BluetoothManager.StartEnableBluetooth(new BluetoothListener() {
                @Override
                public void Success() { listener.OnFinishedInit(0, ""); }
                @Override
                public void Failed() { listener.OnFinishedInit(1, "failed, refusal to enable bluetooth on the part of the user" ); }
            });
        }
    }

    /**
     * Fans one message out to every peer except sender, skipping peers without the service or
     * characteristic. A payload longer than that peer's MTU is split: 50 bytes at MTU 19 become
     * the start marker with the sender ID, then 19, 19 and 12 bytes, then ABL_EndMSG, five
     * commands. The queue is started once, after all peers are handled.
     */
    public void sendMessage(String message, BluetoothGatt sender) {
        ArrayList<BluetoothGatt> opponents = GetGatts();
        for(int i = 0; i < opponents.size(); i++) {
            // Identity comparison, so only the exact gatt object passed as sender is skipped.
            if(sender != null && opponents.get(i) == sender) {
                continue;
            }

            BluetoothGattService service = opponents.get(i).getService(Constants.SERVICE_UUID);
            if(service == null){
                continue;
            }
            if(service.getCharacteristic(Constants.CHARACTERISTIC_UUID) == null){
                continue;
            }

            byte[] SendBuffer = message.getBytes(StandardCharsets.UTF_8);

            if(SendBuffer.length > GetDeviceDataByGatt(opponents.get(i)).MTU){
                List<byte[]> buffer = Utils.ChunkMessage(SendBuffer, GetID(sender),GetDeviceDataByGatt( opponents.get(i)).MTU);
                for(int k = 0; k < buffer.size(); k++){
                    AddCommand(opponents.get(i), buffer.get(k), sender);
                    IncreateQueueCount();
                    // currentCommandCount is shared across peers and calls; each time it reaches
                    // Constants.STEP_MESSAGE, a skip marker goes to every opponent, sender
                    // included, and the count restarts.
                    if(getCurrentCommandCount() >= Constants.STEP_MESSAGE){
                        SendBroadcastSkipMessage(opponents);
                        ResetQueueCount();
                    }
                }
            }else {
                // A short start marker is rewritten to carry this sender's ID, matching the header
                // Utils.ChunkMessage builds.
                if(message.startsWith("ABL_StartMSG:")){
                    String text = "ABL_StartMSG:" + GetID(sender);
                    byte[] startMessageBuffer = text.getBytes(StandardCharsets.UTF_8);
                    AddCommand(opponents.get(i), startMessageBuffer, sender);
                }else {
                    AddCommand(opponents.get(i), SendBuffer, sender);
                }
                IncreateQueueCount();
                if(getCurrentCommandCount() >= Constants.STEP_MESSAGE){
                    SendBroadcastSkipMessage(opponents);
                    ResetQueueCount();
                }
            }
        }

        // Starts draining unless a write or a polling round is already in progress.
        NextCommand();
    }

    /**
     * Queues one "ABL_MTU_<n>" text per peer with its recorded MTU (for example "ABL_MTU_19") but
     * does not start the queue.
     */
    public void SendBroadcastMTUMessage() {
        ArrayList<BluetoothGatt> opponents = GetGatts();
        for(int i = 0; i < opponents.size(); i++) {
            String text = "ABL_MTU_"+GetDeviceDataByGatt(opponents.get(i)).MTU;
            byte[] broadcastBuffer = text.getBytes(StandardCharsets.UTF_8);
            AddCommand(opponents.get(i), broadcastBuffer, null);
        }
    }

    /**
     * id is decimal text, and Integer.parseInt throws NumberFormatException for anything else.
     * Chunks and start markers carry sender ID -1, and skip markers go to every peer in Devices,
     * not only the target.
     */
    public void SendDataToSingleDevice(String msg, String id) {
        BluetoothGatt device = GetGattById(Integer.parseInt(id));
        if(device != null) {
            BluetoothGattService service = device.getService(Constants.SERVICE_UUID);
            if(service == null){
                return;
            }
            if(service.getCharacteristic(Constants.CHARACTERISTIC_UUID) == null){
                return;
            }
            byte[] SendBuffer = msg.getBytes(StandardCharsets.UTF_8);

            if(SendBuffer.length > GetDeviceDataByGatt(device).MTU){
                List<byte[]> buffer = Utils.ChunkMessage(SendBuffer, -1,GetDeviceDataByGatt(device).MTU);

                for(int k = 0; k < buffer.size(); k++){
                    AddCommand(device, buffer.get(k), null);
                    IncreateQueueCount();
                    if(getCurrentCommandCount() >= Constants.STEP_MESSAGE){
                        SendBroadcastSkipMessage();
                        ResetQueueCount();
                    }
                }
            }else {
                if(msg.startsWith("ABL_StartMSG:")){
                    String text = "ABL_StartMSG:" + GetID(null);
                    byte[] startMessageBuffer = text.getBytes(StandardCharsets.UTF_8);
                    AddCommand(device, startMessageBuffer, null);
                }else {
                    AddCommand(device, SendBuffer, null);
                }

                IncreateQueueCount();
                if(getCurrentCommandCount() >= Constants.STEP_MESSAGE){
                    SendBroadcastSkipMessage();
                    ResetQueueCount();
                }
            }

            NextCommand();
        }else {
            System.out.println("SendMessageSingleDevice ERROR: no device with id: " + id);
        }
    }

    /**
     * Reads GetGatts again for each index, so it targets every peer that has a gatt at call time.
     */
    public void SendBroadcastSkipMessage() { for(int i = 0; i < GetGatts().size(); i++) { AddCommand(GetGatts().get(i), skipMessageBytes, null); } }

    public void SendBroadcastSkipMessage(ArrayList<BluetoothGatt> devices) {
        for(int i = 0; i < devices.size(); i++) { AddCommand(devices.get(i), skipMessageBytes, null); }
    }

    /**
     * Precondition: QueueSurvey is non-empty, else get(0) throws. Writes the update payload to the
     * head peer and returns whether the write started; TargetDevice is set whenever the
     * characteristic exists.
     */
    public Boolean SendUpdateMessage(){
        BluetoothGatt dev = QueueSurvey.get(0);
        boolean isSuccess = false;
        if (dev != null) {
            BluetoothGattCharacteristic characteristic = null;
            BluetoothGattService service = dev.getService(Constants.SERVICE_UUID);
            if (service != null) {
                characteristic = service.getCharacteristic(Constants.CHARACTERISTIC_UUID);
            }
            if (characteristic != null) {
                characteristic.setValue(updateMessageBytes);
                isSuccess =  dev.writeCharacteristic(characteristic);
                TargetDevice = dev;
            }
            return isSuccess;
        }
        return false;
    }

    public byte[] GenerateMessageBytes(String message) {
        return message.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A polling target that lacks the service or characteristic, or whose write cannot start, is
     * removed from Devices and disconnected. A started write returns with that gatt left at the head.
     */
    public void RequestingDevicesData() {
        // An exhausted round clears the flag and calls CompleteCommand, which sends queued
        // commands or, with nothing queued, starts a new round at once if peers remain.
        if(QueueSurvey.size() <= 0){
            CheckedDataDevices = false;
            CompleteCommand();

            return;
        }
        // Each removal shrinks QueueSurvey before the recursive call, so the recursion ends at the
        // empty-list case; the peer is also dropped from Devices and its gatt closed.
        BluetoothGattService service = QueueSurvey.get(0).getService(Constants.SERVICE_UUID);
        if(service == null){
            if(QueueSurvey.size() > 0) {
                RemoveDevice(QueueSurvey.get(0));
                QueueSurvey.get(0).disconnect();
                QueueSurvey.get(0).close();
                QueueSurvey.remove(0);
            }

            RequestingDevicesData();
            return;
        }
        if(service.getCharacteristic(Constants.CHARACTERISTIC_UUID) == null){
            if(QueueSurvey.size() > 0) {
                RemoveDevice(QueueSurvey.get(0));
                QueueSurvey.get(0).disconnect();
                QueueSurvey.get(0).close();
                QueueSurvey.remove(0);
            }

            RequestingDevicesData();
            return;
        }
        if(SendUpdateMessage() != true){
            BluetoothGatt dev = QueueSurvey.get(0);
            if(dev != null){
                RemoveDevice(dev);
                dev.disconnect();
                dev.close();
            }
            if(QueueSurvey.size() > 0) {
                QueueSurvey.remove(0);
            }

            RequestingDevicesData();
        }
    }

    /**
     * Scans in low-latency mode for advertisers of Constants.SERVICE_UUID and stops after delay
     * ms, reporting the ScanDevices addresses joined by '&' unless StopScan or Close has already
     * stopped the scan.
     */
    public void StartScan(long delay) {
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothAdapter.getBluetoothLeAdvertiser();

        if (null != scanner) {
            tempDevice.clear();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(Constants.SERVICE_UUID))
                    .build();
            filters.add(scanFilter);

            scanner.startScan(filters, settings, scanCallback);
            Scan = true;
            // new Handler() binds to the calling thread's looper, so StartScan must be called on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(Scan == false){
                        return;
                    }
                    Scan = false;
                    scanner.stopScan(scanCallback);
                    StringBuilder s = new StringBuilder();
                    for(int i = 0; i < ScanDevices.size(); i++){
                        s.append(ScanDevices.get(i).getAddress()).append("&");
                    }
                    listener.OnScanDevicesCompleted(s.toString());
                }
            }, delay);
        } else {
            System.out.println("could not get scanner object");
        }
    }

    /**
     * Stops early and sends the same address report as the timer; clearing the flag makes the
     * pending timer return without acting.
     */
    public void StopScan() {
        if(scanner != null && Scan == true) {
            Scan = false;
            scanner.stopScan(scanCallback);

            StringBuilder s = new StringBuilder();
            for(int i = 0; i < ScanDevices.size(); i++){
                s.append(ScanDevices.get(i).getAddress()).append("&");
            }
            listener.OnScanDevicesCompleted(s.toString());
        }
    }

    //queue count
    public int currentCommandCount = 0;

    public void SetQueueBusy(boolean val){
        commandQueueBusy = val;
    }
    public boolean GetQueueBusy(){
        return commandQueueBusy;
    }

    /**
     * Counts commands enqueued since the last skip marker or Init.
     */
    public void IncreateQueueCount(){
        currentCommandCount++;
    }
    public void ResetQueueCount(){
        currentCommandCount = 0;
    }

    public int getCurrentCommandCount() {
        return currentCommandCount;
    }



    /**
     * Returns a value in [min, max), because Math.random() is below 1 and the cast truncates; with
     * (0, 98) a draw of 0.5 gives 49.
     */
    public int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }


}
