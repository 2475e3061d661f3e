/*
 * Finds rings over Bluetooth LE, connects to each one, and readies it so that it streams taps and
 * battery readings to a BluetoothListener. A scan hit opens a connection with a fresh
 * GattCallback. That callback registers a Ring in the shared mRings list, enables the ring's
 * notifications, sets its LED colour and then its app mode. Incoming tap packets are decoded into
 * a RentetecColor and an intensity, and battery bytes update the Ring. Each time a ring finishes
 * setup or is dropped, a local NUMBER_OF_RINGS_UPDATED broadcast goes out, and receivers read the
 * list through getRings. startScan must run first, because it is the only place the adapter is
 * fetched.
 */
package com.rentetec.rentetec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rentetec.models.Point;
import com.rentetec.models.Ring;
import com.rentetec.models.enums.AppMode;
import com.rentetec.models.enums.RGBLedState;
import com.rentetec.models.enums.RingPowerStateCmd;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for rings that advertise SERVICE_UUID and gives each connection its own GATT callback. Per
 * ring, setup runs in this order: discover services, read the tap and then the battery
 * characteristic, each followed by writing its notification descriptor, write an LED colour, then
 * send the app mode. Each step is started from the completion callback of the previous one, so
 * only one GATT operation is in flight at a time.
 */
public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothListener mListener;
    private Context mContext;
    /**
     * Changed from GATT callbacks and read from the UI, so it copies on write and can be iterated
     * from any thread.
     */
    private List<Ring> mRings;
    /**
     * Addresses whose connection has been requested but has not yet reported a state. Repeated
     * scan results for the same ring therefore do not open a second connection. The set is
     * synchronized because both the scan callback and the GATT callbacks change it.
     */
    private Set<String> mConnectingDevices;
    private boolean mInMIDIMode;
    /**
     * Becomes true only inside startScan, when a default adapter exists. It stays false until
     * startScan has been called.
     */
    boolean mSupportsBluetooth = false;

    // public broadcasts
    public static final String NUMBER_OF_RINGS_UPDATED = "NUMBER_OF_RINGS_UPDATED";

    /**
     * Lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * The scan is filtered to SERVICE_UUID, so each result is treated as a ring. autoConnect is
     * false, so this is a direct connection attempt. Every connection gets its own callback
     * object, which keeps each ring's read and descriptor queues separate.
     */
    BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "Rentetec Ring Found! Device: " + device.getAddress());
            if (!mConnectingDevices.contains(device.getAddress())){
                Log.i(TAG, "Connecting to : " + device.getAddress());
                mConnectingDevices.add(device.getAddress());
                device.connectGatt(mContext, false, getNewBluetoothGattCallback());
            }
        }
    };

    /**
     * stateChanged fires on every connection state change, with true only for STATE_CONNECTED.
     * This happens before service discovery, so true does not mean the ring is ready.
     */
    public interface BluetoothListener {
        public void stateChanged(boolean isConnected);
        /**
         * intensity is the seventh byte of the tap packet, from 0 to 255.
         */
        public void tapReceived(RentetecColor color, int intensity, Ring ring);
        public void batteryLevelChanged(Ring ring);
    }

    /**
     * The adapter is not fetched here. Until startScan runs, stopScan and disconnect skip the
     * adapter calls.
     */
    public BluetoothManager(Context context, BluetoothListener listener) {
        this.mListener = listener;
        this.mContext = context;
        mRings = new CopyOnWriteArrayList<Ring>();
        mConnectingDevices = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Scanning is stopped using the same callback instance that startScan registered.
     */
    public void stopScan(){
        if (mBluetoothAdapter != null){
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    /**
     * Each call fetches the default adapter again and starts another scan.
     */
    public void startScan() {
        UUID[] serviceUUIDs = new UUID[]{Constants.SERVICE_UUID};
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null){
            Log.i(TAG, "Device Supports Bluetooth!");
            mSupportsBluetooth = true;
            mBluetoothAdapter.startLeScan(serviceUUIDs, mScanCallback);
        }
    }

    /**
     * Calls disconnect on each ring's GATT connection. Any exception is swallowed so that the
     * remaining rings are still handled. Rings are not removed from the list here; that happens
     * when the callback later reports STATE_DISCONNECTED.
     */
    public void disconnect(){

        for (Ring ring : mRings){
            BluetoothGatt gatt = ring.getGatt();
            try {
                gatt.disconnect();
            }
            catch (Exception e){
                // NO-OP
            }
        }
        if (mBluetoothAdapter != null){
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    /**
     * Adding a ring stops the scan, so no further rings are found until startScan runs again. The
     * broadcast carries no extras; receivers read the current rings through getRings.
     */
    private void numberOfRingsIsNow(int numRings, Ring addingRing, boolean adding){
        if (adding) {
            stopScan();
            addNewBLERing(addingRing);
        }
        else {
            Log.i(TAG, "Removing BLE peripheral");
        }

        Intent intent = new Intent(NUMBER_OF_RINGS_UPDATED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Writing the colour starts the final step: the write's completion in onCharacteristicWrite
     * sends the app mode. If either early return is taken, no app mode is sent and no connection
     * priority is requested.
     */
    private void addNewBLERing(Ring ring){
        Log.i(TAG, "Adding BLE peripheral: " + ring.getGatt().getDevice().getAddress());
        BluetoothGattCharacteristic sendRGBLedCharacteristic = ring.getRGBLedStateCharacteristic();
        if (sendRGBLedCharacteristic == null){
            Log.e(TAG, "Send RGB Led characteristic was null while adding new ring");
            return;
        }

        // This is null when six rings already hold colours; the ring then gets no LED colour.
        RGBLedState state = getUniqueRGBLEDState();
        if (state == null){
            Log.e(TAG, "No LED colour left for the new ring");
            return;
        }
        // The colour is recorded before the write. The next ring's pick therefore excludes it,
        // even if this write fails.
        ring.setRgbLedState(state);
        byte[] bytes = new byte[]{state.value()};

        BluetoothGatt gatt = ring.getGatt();
        sendRGBLedCharacteristic.setValue(bytes);
        boolean result = gatt.writeCharacteristic(sendRGBLedCharacteristic);
        Log.i(TAG, "send rgb led: " + result);

        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * Starts from the six colours in ALL_STATES and removes each colour already held by a ring in
     * mRings, then picks one of the rest at random. Example: if rings hold Red and Blue, four
     * colours remain, and the index is a number from 0 to 3. Rings holding RGBLEDNone or
     * RGBLEDWhite remove nothing, since those colours are not in the list.
     */
    private RGBLedState getUniqueRGBLEDState() {
        List<RGBLedState> availableLEDStates = new LinkedList<>();
        for (RGBLedState state : RGBLedState.ALL_STATES){
            availableLEDStates.add(state);
        }

        for (Ring ring : mRings){
            int index = availableLEDStates.indexOf(ring.getRGBLEDState());
            if (index != -1){
                availableLEDStates.remove(index);
            }
        }

        int numStates = availableLEDStates.size();
        RGBLedState retState;
        if (numStates == 0){
            retState = null;
        }
        else {
            // Math.random() is in [0, 1), so the cast yields an index from 0 to numStates - 1.
            int random = (int) (Math.random() * numStates);
            retState = availableLEDStates.get(random);
        }

        return retState;
    }


    /**
     * Writes a single-byte mode value. It is called only after the LED colour write completes, so
     * the mode always follows the colour.
     */
    private void sendAppMode(byte val, Ring ring) {
        byte[] bytes = new byte[]{val};
        BluetoothGattCharacteristic appModeCharacteristic = ring.getAppModeCharacteristic();
        if (appModeCharacteristic == null){
            Log.e(TAG, "App Mode characteristic was null while sending App Mode");
            return;
        }

        BluetoothGatt gatt = ring.getGatt();
        appModeCharacteristic.setValue(bytes);
        boolean result = gatt.writeCharacteristic(appModeCharacteristic);
        Log.i(TAG, "send app mode result: " + result);
    }

    /**
     * Writes the RING_POWER_DOWN code to the ring's off characteristic. The ring is not removed
     * from mRings here; that only happens if it then disconnects.
     */
    public void removeRing(Ring ring) {
        byte[] bytes = new byte[]{RingPowerStateCmd.RING_POWER_DOWN.value()};
        BluetoothGattCharacteristic ringOffCharacteristic = ring.getRingOffCharacteristic();
        if (ringOffCharacteristic == null){
            Log.e(TAG, "App Mode characteristic was null while sending App Mode");
            return;
        }

        BluetoothGatt gatt = ring.getGatt();
        ringOffCharacteristic.setValue(bytes);
        boolean result = gatt.writeCharacteristic(ringOffCharacteristic);
        Log.i(TAG, "send app mode result: " + result);
    }

    /**
     * Returns the live list rather than a copy. Iterating a CopyOnWriteArrayList walks a snapshot,
     * so changes made during iteration are not seen.
     */
    public List<Ring> getRings() {
        return mRings;
    }

    public boolean deviceHasBluetoothSupport() {
        return mSupportsBluetooth;
    }

    /**
     * Each call returns a new callback with its own queues, one per connection. mRings,
     * mConnectingDevices and the listener are shared by all of them.
     */
    private BluetoothGattCallback getNewBluetoothGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                String address = gatt.getDevice().getAddress();
                // Removed on connect and on disconnect alike, so a later scan result for a dropped
                // ring can open a new connection.
                mConnectingDevices.remove(address);

                boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
                Log.i(TAG, "Connection State Changed. Connected: " + connected);
                mListener.stateChanged(connected);
                int indexToRemove = -1;
                Ring ringToRemove = null;

                if (connected){
                    gatt.discoverServices();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                    // After close, this GATT object cannot be reused. A dropped ring comes back
                    // only through a new scan and a new connection.
                    gatt.close();

                    // Matches by device address, ignoring case, and stops at the first match.
                    for (int i = 0; i < mRings.size(); i++){
                        Ring ring = mRings.get(i);
                        String availableAddress = ring.getGatt().getDevice().getAddress();
                        if (address.equalsIgnoreCase(availableAddress)){
                            indexToRemove = i;
                            ringToRemove = ring;
                            break;
                        }
                    }

                    // If no ring matched, for example because the link dropped before service
                    // discovery registered it, nothing is broadcast.
                    if (indexToRemove > -1){
                        mRings.remove(indexToRemove);
                        numberOfRingsIsNow(mRings.size(), ringToRemove, false);
                    }
                    else
                        return;
                }
            }

            // Tap and battery characteristics waiting to be read, in the order the service lists
            // them.
            LinkedList<BluetoothGattCharacteristic> mCharacteristicsQueue = new LinkedList<>();

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services){
                    // Only the first service with SERVICE_UUID is handled; the break below skips
                    // any others.
                    if (service.getUuid().equals(Constants.SERVICE_UUID)){
                        Log.i(TAG, "Rentetec service discovered");
                        List<BluetoothGattCharacteristic> characteristics =  service.getCharacteristics();
                        Ring ring = new Ring();
                        ring.setGatt(gatt);
                        // The ring goes into mRings before setup finishes. This lets getRing find
                        // it in later callbacks, but getRings can show it before the count
                        // broadcast is sent.
                        mRings.add(ring);
                        for (BluetoothGattCharacteristic characteristic : characteristics){

                            // map each characteristic to its role on the ring
                            if (Constants.CHARACTERISTIC_RGB_LED.equals(characteristic.getUuid())){
                                ring.setRGBLedStateCharacteristic(characteristic);
                            }
                            else if (Constants.CHARACTERISTIC_APP_MODE.equals(characteristic.getUuid())){
                                ring.setAppModeCharacteristic(characteristic);
                            }
                            else if (Constants.CHARACTERISTIC_TAP_UUID.equals(characteristic.getUuid()) ||
                                Constants.CHARACTERISTIC_BATTERY.equals(characteristic.getUuid())){
                                mCharacteristicsQueue.add(characteristic);
                            }
                            else if (Constants.CHARACTERISTIC_OFF.equals(characteristic.getUuid())){
                                ring.setRingOffCharacteristic(characteristic);
                            }

                            // Local notification is switched on for every characteristic of the
                            // service. Tap and battery also get their descriptor written later,
                            // which the ring needs before it sends notifications.
                            gatt.setCharacteristicNotification(characteristic, true);
                            Log.i(TAG, "Found characteristic: " + characteristic.getUuid().toString());
                            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                            if (descriptors != null && !descriptors.isEmpty()){
                                for (BluetoothGattDescriptor descriptor : descriptors){
                                    Log.i(TAG, "Found descriptor " + descriptor.getUuid().toString());
                                }
                            }
                        }

                        // Starts the read chain. Each read's completion queues that
                        // characteristic's descriptor for writing. The ring is added when the
                        // chain ends, or here when there is nothing to read.
                        boolean nothingToRead = mCharacteristicsQueue.isEmpty();
                        enableReadForNextCharacteristic(gatt);

                        // The emptiness check is taken before the read call. That call removes the
                        // queue's head, so with exactly one queued characteristic a later check
                        // would find the queue empty, and the ring would be added now and again
                        // when the chain ends.
                        if (nothingToRead)
                            numberOfRingsIsNow(mRings.size(), ring, true);
                        break;
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                final byte[] bytes = characteristic.getValue();
                Log.i(TAG, "Characteristic Read: " + characteristic.getUuid().toString() + " : " + bytesToHex(bytes));
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                if (descriptors != null && !descriptors.isEmpty()){
                    for (BluetoothGattDescriptor descriptor : descriptors){
                        Log.i(TAG, "Found descriptor " + descriptor.getUuid().toString());
                    }
                }

                BluetoothGattDescriptor descriptor = null;
                if (!descriptors.isEmpty()) {
                    descriptor = descriptors.get(0);
                }
                if (descriptor != null){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mDescriptorsQueue.add(descriptor);
                    enableNotificationForNextDescriptor(gatt);
                }
                else
                    Log.i(TAG, "Descriptor is null for characteristic: " + characteristic.getUuid().toString());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.i(TAG, "Characteristics Writ: " + characteristic.getUuid().toString() + ", status: " + status);
                if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_RGB_LED)){
                    Ring ring = getRing(gatt);
                    if (ring == null) {
                        Log.e(TAG, "RING WAS NULL");
                        return;
                    }
                    sendAppMode(AppMode.RENTETEC.value(), ring);
                }
            }

            // Scans mRings for a ring with the same address, ignoring case. It returns null if
            // none is found, for example after the ring was removed on disconnect.
            private Ring getRing(BluetoothGatt gatt) {
                String searchForAddress = gatt.getDevice().getAddress();
                Ring ring = null;

                for (Ring availableRing : mRings) {
                    String availableAddress = availableRing.getGatt().getDevice().getAddress();
                    if (availableAddress.equalsIgnoreCase(searchForAddress)) {
                        ring = availableRing;
                        break;
                    }
                }
                return ring;
            }

            // Takes the queue's head and starts reading it. When the queue is empty it does
            // nothing.
            public void enableReadForNextCharacteristic(BluetoothGatt gatt){
                if (mCharacteristicsQueue.size() > 0){
                    BluetoothGattCharacteristic characteristic = mCharacteristicsQueue.removeFirst();
                    Log.i(TAG, "requesting char read: " + characteristic.getUuid().toString());
                    gatt.readCharacteristic(characteristic);
                }
            }

            // Notification descriptors waiting to be written, filled by onCharacteristicRead.
            LinkedList<BluetoothGattDescriptor> mDescriptorsQueue = new LinkedList<>();

            // Runs after a read queues a descriptor and after every descriptor write, so each step
            // starts only when the previous GATT operation has reported back.
            private void enableNotificationForNextDescriptor(BluetoothGatt gatt) {
                Ring ring = getRing(gatt);
                if (ring == null) {
                    Log.e(TAG, "RING WAS NULL");
                    return;
                }

                // With every descriptor written, the next characteristic is read. Once none is
                // left, the ring counts as added, which starts the LED colour write.
                if (mDescriptorsQueue.size() == 0){
                    if (mCharacteristicsQueue.size() > 0){
                        enableReadForNextCharacteristic(gatt);
                        return;
                    }
                    numberOfRingsIsNow(mRings.size(), ring, true);
                    return;
                }

                // Example: with tap and battery queued, the chain goes: read tap, write tap
                // descriptor, read battery, write battery descriptor, then add the ring.
                BluetoothGattDescriptor descriptor = mDescriptorsQueue.removeFirst();
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean result = gatt.writeDescriptor(descriptor);
                Log.i(TAG, "Enable notification for descriptor: " + descriptor.getUuid().toString() + ", " + result);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Ring ring = getRing(gatt);
                final byte[] bytes = characteristic.getValue();

                Log.i(TAG, "received char: ");
                if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_TAP_UUID)) {
                    String strVal = bytesToHex(bytes);
                    Log.i(TAG, "Characteristic Changed: " + characteristic.getUuid().toString() + " : " + strVal);
                    // big-endian 16-bit color channels followed by the tap intensity byte
                    int red =   ((0x000000FF & bytes[0]) << 8) | (0x000000FF & bytes[1]);
                    int green = ((0x000000FF & bytes[2]) << 8) | (0x000000FF & bytes[3]);
                    int blue =  ((0x000000FF & bytes[4]) << 8) | (0x000000FF & bytes[5]);
                    int intensity = (0x000000FF & bytes[6]);
                    // Example: bytes 01 00 00 80 00 00 40 give red 256, green 128, blue 0 and
                    // intensity 64. These normalize to 0.25, 0.125 and 0.
                    float hsv_r = normalize(red);
                    float hsv_g = normalize(green);
                    float hsv_b = normalize(blue);
                    Point color = RentetecColor.getHSVPoint(hsv_r, hsv_g, hsv_b);
                    RentetecColor col = new RentetecColor(color.getX(), color.getY(), color.getZ());
                    mListener.tapReceived(col, intensity, ring);
                }
                else if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_BATTERY)){
                    Log.i(TAG, "batt reading");
                    if (ring != null){
                        // The raw first byte is passed on as a signed Java byte.
                        ring.getBattery().updateBatteryGivenReading(bytes[0]);
                        mListener.batteryLevelChanged(ring);
                    }
                }

                // Every notification also starts the next queued read, if there is one.
                enableReadForNextCharacteristic(gatt);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.i(TAG, "Descriptor read: " + descriptor.getUuid().toString() + ", " + status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.i(TAG, "Descriptor write: " + descriptor.getUuid().toString() + ", " + status);
                enableNotificationForNextDescriptor(gatt);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);

                Log.i(TAG, "onReliableWriteCompleted: " + status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Log.i(TAG, "onReadRemoteRssi: " + status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Log.i(TAG, "onMtuChanged: " + status);
            }
        };
    }

    /**
     * Divides by 1024, so 1024 gives 1.0. The result is not clamped, so a 16-bit channel up to
     * 65535 can give about 64.
     */
    private float normalize(int c){
        return (c/1024.0f);
    }


    // reads arr[i] and arr[i + 1]
    public static int getInt(byte[] arr, int i){
        // Big-endian unsigned 16 bits. {0x12, 0x34} gives 4660, and {0xFF, 0xFF} gives 65535
        // because the masks drop sign extension. i + 1 must be a valid index.
        return (arr[i] << 8 & 0xff00) | (arr[i+1] & 0xff);
    }
    /**
     * Gives two uppercase hex digits per byte, high nibble first. For example, {0x0A, 0xFF} gives
     * "0AFF". An empty array and null both give "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return ""; //NullPointerException
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes a negative byte index 128 to 255 rather than a negative value, so both
            // nibbles stay within 0 to 15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
