/*
 * STAND-IN: a Bluetooth LE ring, a device that can't be had here. It plays the ring's part on
 * Robolectric's Bluetooth shadows, so that the app's own BluetoothManager runs unchanged.
 */
package com.rentetec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.rentetec.rentetec.Constants;

import java.util.UUID;

/**
 * Found by the app's LE scan when it advertises; on connectGatt it offers Constants.SERVICE_UUID
 * with the tap and battery characteristics (each with its notification descriptor) and the RGB LED,
 * app mode and off characteristics. Reads are answered from the characteristics' values, writes are
 * kept in them; a power-down write disconnects the ring.
 */
public class StandInRing {
    private static final byte POWER_DOWN = 1;

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic tap = notifying(Constants.CHARACTERISTIC_TAP_UUID);
    public final BluetoothGattCharacteristic battery = notifying(Constants.CHARACTERISTIC_BATTERY);
    public final BluetoothGattCharacteristic led = writable(Constants.CHARACTERISTIC_RGB_LED);
    public final BluetoothGattCharacteristic appMode = writable(Constants.CHARACTERISTIC_APP_MODE);
    public final BluetoothGattCharacteristic off = writable(Constants.CHARACTERISTIC_OFF);
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    public StandInRing(String address, int batteryPercent) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        tap.setValue(new byte[7]);
        battery.setValue(new byte[]{(byte) batteryPercent});
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /**
     * Reports the ring to every LE scan in progress.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * A tap: red, green and blue as big-endian 16-bit values on a 1024 scale, then the intensity.
     */
    public void tap(int red, int green, int blue, int intensity) {
        notify(tap, new byte[]{(byte) (red >> 8), (byte) red, (byte) (green >> 8), (byte) green,
                (byte) (blue >> 8), (byte) blue, (byte) intensity});
    }

    public void reportBattery(int percent) {
        notify(battery, new byte[]{(byte) percent});
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mApp.onCharacteristicChanged(mGatt, characteristic);
    }

    private void connected(BluetoothGatt gatt) {
        mGatt = gatt;
        mApp = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Constants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{tap, battery, led, appMode, off}) {
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mApp.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                mApp.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mApp.onCharacteristicWrite(g, c, status);
                if (c == off && c.getValue()[0] == POWER_DOWN) {
                    // The link is gone before the app hears of it, so its own disconnect is a no-op.
                    g.close();
                    mApp.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(Constants.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }
}
