package jp.fensaria.diffuser.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import jp.fensaria.diffuser.ble.BleUuid;

/**
 * STAND-IN, not product code: a simulated diffuser (the BLE device the app drives), built on
 * Robolectric's Bluetooth shadows. It advertises the diffuser service under an 8-character serial
 * name, accepts the GATT connection the app opens from its scan result, offers every
 * characteristic of BleUuid (with the notification descriptor on info and operation), answers
 * reads from its memory, keeps what the app writes, and can leave range, drop the link and send a
 * notification. Several may be in range at once.
 */
public class SimulatedDiffuser {

    private static int _count = 0;

    private final BluetoothDevice _device;
    private final ScanResult _scanResult;
    private final BluetoothGattService _service;
    private final Map<UUID, byte[]> _memory = new ConcurrentHashMap<>();
    private final List<Map.Entry<UUID, byte[]>> _writes = new CopyOnWriteArrayList<>();
    private final Set<UUID> _notifying = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt _gatt;
    private volatile boolean _connected;
    private volatile boolean _dropOnDescriptorWrite;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(f -> f.matches(_scanResult))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, _scanResult);
                    }
                }
            }
            _handler.postDelayed(this, 100);
        }
    };

    public SimulatedDiffuser(String serial) {
        _count++;
        _device = adapter().getRemoteDevice(String.format("0A:00:00:00:00:%02X", _count));
        shadowOf(_device).setName(serial);
        _service = new BluetoothGattService(BleUuid.DIFFUSER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Values of the lengths the app parses: date 8, info 16, engine output 12, operation 8,
        // timers 16 (two timers each), auth 16.
        _memory.put(BleUuid.DEVICE_AUTH_CHARACTERISTIC, new byte[16]);
        _memory.put(BleUuid.DATE_CHARACTERISTIC, new byte[] {0x07, (byte) 0xEA, 1, 1, 12, 0, 0, 4});
        _memory.put(BleUuid.DIFFUSER_INFO_CHARACTERISTIC, ByteBuffer.allocate(16)
                .putShort(3, (short) 0x3031).putShort(5, (short) 0x3032).putShort(7, (short) 0x3033).array());
        _memory.put(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC, ByteBuffer.allocate(12)
                .putShort((short) 3).putShort((short) 57).putShort((short) 6).putShort((short) 54)
                .putShort((short) 12).putShort((short) 48).array());
        _memory.put(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, new byte[8]);
        for (UUID uuid : new UUID[] {BleUuid.TIMER_1_2_CHARACTERISTIC, BleUuid.TIMER_3_4_CHARACTERISTIC, BleUuid.TIMER_5_6_CHARACTERISTIC}) {
            _memory.put(uuid, new byte[16]);
        }
        for (UUID uuid : _memory.keySet()) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(value(uuid));
            if (uuid.equals(BleUuid.DIFFUSER_INFO_CHARACTERISTIC) || uuid.equals(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC)) {
                c.addDescriptor(new BluetoothGattDescriptor(BleUuid.NOTIFICATION_DESCRIPTOR,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            _service.addCharacteristic(c);
        }

        // Advertisement: flags, the complete 128-bit service list and the complete local name.
        byte[] name = serial.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        record.putLong(BleUuid.DIFFUSER_SERVICE.getLeastSignificantBits());
        record.putLong(BleUuid.DIFFUSER_SERVICE.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        _scanResult = new ScanResult(_device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());

        // The link comes up on another thread, as a radio's would, once the app is waiting for it.
        shadowOf(_device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(_service);
            shadow.setGattCallback(new Link(shadow.getGattCallback()));
            _gatt = gatt;
            Thread caller = Thread.currentThread();
            new Thread(() -> {
                long until = System.currentTimeMillis() + 2000;
                while (!EnumSet.of(Thread.State.WAITING, Thread.State.TIMED_WAITING, Thread.State.TERMINATED).contains(caller.getState())
                        && System.currentTimeMillis() < until) {
                    pause(10);
                }
                pause(50);
                _connected = true;
                shadow.notifyConnection(_device.getAddress());
            }).start();
        });
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts advertising: every 100 ms each matching scan of the app gets the result on the main thread. */
    public SimulatedDiffuser enterRange() {
        _advertising.run();
        return this;
    }

    /** Stops advertising and drops any link. */
    public void leaveRange() {
        _handler.removeCallbacks(_advertising);
        dropLink();
    }

    /** The link breaks from the diffuser's side. */
    public void dropLink() {
        if (_connected) {
            _connected = false;
            shadowOf(_gatt).notifyDisconnection(_device.getAddress());
        }
    }

    /** The link breaks when the app next enables a notification, before the diffuser answers. */
    public SimulatedDiffuser dropLinkOnDescriptorWrite() {
        _dropOnDescriptorWrite = true;
        return this;
    }

    /** Changes a value and sends it to the app as a notification. */
    public void notify(UUID uuid, byte[] value) {
        setValue(uuid, value);
        BluetoothGattCharacteristic c = _service.getCharacteristic(uuid);
        c.setValue(value.clone());
        shadowOf(_gatt).getGattCallback().onCharacteristicChanged(_gatt, c);
    }

    public void setValue(UUID uuid, byte[] value) {
        _memory.put(uuid, value.clone());
    }

    public byte[] value(UUID uuid) {
        return _memory.get(uuid).clone();
    }

    /** Every value the app wrote to this characteristic, oldest first. */
    public List<byte[]> writes(UUID uuid) {
        List<byte[]> result = new ArrayList<>();
        for (Map.Entry<UUID, byte[]> write : _writes) {
            if (write.getKey().equals(uuid)) {
                result.add(write.getValue());
            }
        }
        return result;
    }

    public boolean isNotifying(UUID uuid) {
        return _notifying.contains(uuid);
    }

    public boolean isConnected() {
        return _connected;
    }

    /** Sits between the app's callback and the GATT shadow: reads come from memory, writes go to it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback _app;

        Link(BluetoothGattCallback app) {
            _app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            _connected = newState == BluetoothGatt.STATE_CONNECTED;
            _app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            c.setValue(value(c.getUuid()));
            _app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            _memory.put(c.getUuid(), value);
            _writes.add(new java.util.AbstractMap.SimpleEntry<>(c.getUuid(), value));
            _app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (_dropOnDescriptorWrite) {
                _dropOnDescriptorWrite = false;
                dropLink();
                return;
            }
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                _notifying.add(d.getCharacteristic().getUuid());
            }
            _app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            _app.onCharacteristicChanged(gatt, c);
        }
    }
}
