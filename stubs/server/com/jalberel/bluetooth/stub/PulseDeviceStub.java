/*
 * Stands in for the Bluetooth LE pulse device (models AC01, XMW23, JM1300), through Robolectric's
 * Bluetooth shadows: it is found by a scan under its name, accepts a GATT connection, answers the
 * start command with frames of its model's format carrying the readings it was given (each 24
 * bits: heart rate in the high byte, 0 while none, then a 16-bit pulse wave sample), and goes
 * quiet on the stop command. Frames are posted to the main looper, one at a time.
 */
package com.jalberel.bluetooth.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.jalberel.bluetooth.session.DeviceConfig;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceSession;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class PulseDeviceStub {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int REPORT_EVERY = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String mac;
    private final DeviceConfig config;
    private final boolean nq;
    private final int[] readings;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifier;
    private boolean notifying;
    private int run, limit, sent, packet;
    private int lostPacket = -1;
    private int shownHeartRate;

    /** Turns the phone's Bluetooth on and puts a device in range; call before the scan starts. */
    public static PulseDeviceStub install(Context context, String name, String mac, DeviceModel model, int... readings) {
        PulseDeviceStub stub = new PulseDeviceStub(context, mac, model, readings);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(stub::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, advertisement(name, stub.config.getServiceUUIDs().get(0)), -55, 0L));
        return stub;
    }

    private PulseDeviceStub(Context context, String mac, DeviceModel model, int[] readings) {
        this.mac = mac;
        this.config = DeviceSession.Companion.create(context, model).getDeviceConfig();
        this.nq = model != DeviceModel.XMW23;
        this.readings = readings;
    }

    /** The device leaves out the pulse frame with this index (0-based) of each run. */
    public void losePacket(int index) {
        lostPacket = index;
    }

    /** The device sends this raw frame as one notification. */
    public void send(byte[] frame) {
        handler.post(() -> emit(frame));
    }

    /** The last heart rate the show-heart-rate command put on the device's display. */
    public int getShownHeartRate() {
        return shownHeartRate;
    }

    private static ScanRecord advertisement(String name, UUID service) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(20 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        return ScanRecord.parseFromBytes(b.array());
    }

    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(config.getMajorServiceUUID().get(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(config.getReadCharacteristicUUID().get(0),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(config.getWriteCharacteristicUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                client.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = d.getUuid().equals(CCC) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                client.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                client.onCharacteristicWrite(g, c, status);
                received(c.getValue());
            }
        });
        gatt = g;
        app = client;
        notifier = read;
        notifying = false;
        run++;
        handler.post(() -> shadow.notifyConnection(mac));
    }

    /** AC01/JM1300: 'N' 'Q' type length ... 'Z'; XMW23: 0x5A command length ... checksum. */
    private void received(byte[] c) {
        if (c == null || c.length < 4 || (nq ? c[0] != 'N' || c[1] != 'Q' : c[0] != 0x5A)) return;
        int type = c[nq ? 2 : 1];
        int at = nq ? 4 : 3;
        if (type == (nq ? 'S' : 0x10)) {
            int count = (c[at] & 0xFF) << 8 | c[at + 1] & 0xFF;
            limit = Math.min(readings.length, nq ? count * 4 : count);
            sent = 0;
            packet = 0;
            int r = ++run;
            handler.post(() -> stream(r));
        } else if (type == (nq ? 'T' : 0x11)) {
            run++;
        } else if (type == (nq ? 'H' : 0x12)) {
            shownHeartRate = c[at] & 0xFF;
        }
    }

    private void stream(int r) {
        int per = nq ? 4 : 5;
        if (r != run || sent + per > limit) return;
        if (packet != lostPacket) emit(nq ? pulseFrame() : seedmornFrame());
        packet++;
        sent += per;
        if (nq && packet % REPORT_EVERY == 0) {
            emit(new byte[]{'N', 'Q', 'G', 12, (byte) (readings[sent - 1] >> 16), 0, 0, 0, 0, 0, 0, 'Z'});
        }
        handler.post(() -> stream(r));
    }

    /** 19 bytes: 'N' 'Q' 0x03 19, packet id (2 bytes), 4 readings of 3 bytes, 'Z'. */
    private byte[] pulseFrame() {
        ByteBuffer b = ByteBuffer.allocate(19).put(new byte[]{'N', 'Q', 3, 19}).putShort((short) packet);
        putReadings(b, 4);
        return b.put((byte) 'Z').array();
    }

    /** 21 bytes: 0xA5 0x68 16, 5 readings of 3 bytes, packet id, 16-bit sum of bytes 1 to 18. */
    private byte[] seedmornFrame() {
        ByteBuffer b = ByteBuffer.allocate(21).put(new byte[]{(byte) 0xA5, 0x68, 16});
        putReadings(b, 5);
        b.put((byte) packet);
        int sum = 0;
        for (int i = 1; i < 19; i++) sum += b.get(i) & 0xFF;
        return b.putShort((short) sum).array();
    }

    private void putReadings(ByteBuffer b, int count) {
        for (int i = sent; i < sent + count; i++) {
            b.put((byte) (readings[i] >> 16)).put((byte) (readings[i] >> 8)).put((byte) readings[i]);
        }
    }

    private void emit(byte[] frame) {
        if (!notifying || gatt == null || shadowOf(gatt).isClosed()) return;
        notifier.setValue(frame);
        app.onCharacteristicChanged(gatt, notifier, frame);
    }
}
