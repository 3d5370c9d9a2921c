// Stand-in for the wristband (a Bluetooth LE device that can't be had here), played through
// Robolectric's Bluetooth shadows. It is registered with the phone's adapter under its name and
// address, is seen by every running LE scan when it advertises, and accepts a GATT connection, which
// offers the device information (serial 2a25, firmware 2a26), the sensor characteristics (main packet
// 0c00, movement 0f02, alarm 0d02) and the vibration service (0a01 / 0a02). It answers the app on the
// main thread, as a real link answers after a while; a closed connection hears nothing more. While the
// link stands, the phone's BluetoothManager reports it connected (getConnectionState). A sensor
// value is sent while its notifications are switched on, and the latest one again when they are.
package org.belrovan.stubs.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

public class Wristband {

    /** Alarm codes of the alarm characteristic. */
    public static final int PANIC = 1, FREE_FALL = 2, BAND_OFF = 4, FIND_MY_PHONE = 8, BAND_ON = 16;

    // The app looks the sensor characteristics up by their own UUIDs; their service's is this
    // stand-in's choice.
    private static final UUID INFO_SERVICE = uuid("180a"), SERIAL = uuid("2a25"), FIRMWARE = uuid("2a26");
    private static final UUID SENSOR_SERVICE = uuid("0c01"), MAIN = uuid("0c00"), MOVEMENT = uuid("0f02"), ALARM = uuid("0d02");
    private static final UUID VIBRATION_SERVICE = uuid("0a01"), VIBRATION = uuid("0a02");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final String name;
    private final BluetoothDevice device;
    private final byte[] serial;
    private final byte[] firmware;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, byte[]> latest = new HashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> offered = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final List<byte[]> vibrations = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * A band with the given name and address, its serial as the app shows it (two digits of model,
     * two of series, six of number: "0102012345") and its firmware text (such as "v2.41").
     */
    public Wristband(String name, String address, String serial, String firmware) {
        this.name = name;
        int number = Integer.parseInt(serial.substring(4));
        this.serial = new byte[] {(byte) Integer.parseInt(serial.substring(0, 2)), (byte) Integer.parseInt(serial.substring(2, 4)),
                (byte) (number >> 16), (byte) (number >> 8), (byte) number};
        this.firmware = firmware.getBytes(StandardCharsets.US_ASCII);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The values that the app wrote to the vibration characteristic, oldest first. */
    public List<byte[]> getVibrations() {
        return vibrations;
    }

    /** One advertisement, received at the given signal strength by every LE scan that runs. */
    public void advertise(int rssi) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /**
     * The main packet: heart rate, proximity reading, skin temperature (to a tenth of a degree),
     * battery percentage, step count and the last beat interval in milliseconds (in tens).
     */
    public void sendMain(int heart, int proximity, double temperature, int battery, int steps, int intervalMs) {
        int whole = (int) temperature;
        send(MAIN, new byte[] {(byte) heart, (byte) (proximity >> 8), (byte) proximity, (byte) whole,
                (byte) Math.round((temperature - whole) * 10), (byte) battery,
                (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps, (byte) (intervalMs / 10)});
    }

    /** A movement packet (firmware 1.7 and later): one byte a sample, in steps of 0.06274 g. */
    public void sendMovement(double... g) {
        byte[] samples = new byte[g.length];
        for (int i = 0; i < g.length; i++) {
            samples[i] = (byte) Math.round(g[i] / 0.06274);
        }
        send(MOVEMENT, samples);
    }

    /** An alarm, one of the codes above. */
    public void sendAlarm(int alarm) {
        send(ALARM, new byte[] {(byte) alarm});
    }

    /** The link is lost (the band is out of range or off): the app hears of the disconnection. */
    public void dropLink() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void send(UUID uuid, byte[] value) {
        latest.put(uuid, value);
        if (isConnected() && subscribed.contains(uuid)) {
            notifyApp(offered.get(uuid), value);
        }
    }

    private void notifyApp(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        final BluetoothGatt link = gatt;
        later(link, () -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(link, characteristic, value);
        });
    }

    /** Runs on the main thread after the current work, unless the app has closed that connection. */
    private void later(final BluetoothGatt link, final Runnable answer) {
        main.post(() -> {
            if (!shadowOf(link).isClosed()) {
                answer.run();
            }
        });
    }

    /** A new connection from the app: offers the services and connects on the main thread. */
    private void accept(final BluetoothGatt link) {
        gatt = link;
        app = shadowOf(link).getGattCallback();
        subscribed.clear();
        offered.clear();
        BluetoothGattService info = service(INFO_SERVICE);
        info.addCharacteristic(characteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ, serial));
        info.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, firmware));
        BluetoothGattService sensors = service(SENSOR_SERVICE);
        // The app switches notifications on from the last of these to the first.
        for (UUID uuid : new UUID[] {ALARM, MOVEMENT, MAIN}) {
            BluetoothGattCharacteristic characteristic = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            sensors.addCharacteristic(characteristic);
        }
        BluetoothGattService vibration = service(VIBRATION_SERVICE);
        vibration.addCharacteristic(characteristic(VIBRATION, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        for (BluetoothGattService service : Arrays.asList(info, sensors, vibration)) {
            shadowOf(link).addDiscoverableService(service);
        }
        shadowOf(link).setGattCallback(new Answers(link));
        later(link, () -> shadowOf(link).notifyConnection(device.getAddress()));
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        offered.put(uuid, characteristic);
        return characteristic;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The band's side of one connection: Robolectric reports each request here at once. */
    private final class Answers extends BluetoothGattCallback {
        private final BluetoothGatt link;

        Answers(BluetoothGatt link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                subscribed.clear();
            }
            // The phone's BluetoothManager reports the link as it stands (getConnectionState).
            List<?> links = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
            links.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, newState, device);
            }
            later(link, () -> app.onConnectionStateChange(link, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(link, () -> app.onServicesDiscovered(link, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue();
            later(link, () -> app.onCharacteristicRead(link, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            vibrations.add(characteristic.getValue().clone());
            later(link, () -> app.onCharacteristicWrite(link, characteristic, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            final byte[] value = descriptor.getValue();
            later(link, () -> app.onDescriptorRead(link, descriptor, status, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            later(link, () -> app.onDescriptorWrite(link, descriptor, status));
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                subscribed.remove(uuid);
                return;
            }
            subscribed.add(uuid);
            if (latest.containsKey(uuid)) {
                notifyApp(descriptor.getCharacteristic(), latest.get(uuid));
            }
        }
    }
}
