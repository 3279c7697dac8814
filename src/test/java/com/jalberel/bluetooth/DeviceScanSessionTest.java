/*
 * Exercises DeviceScanner and DeviceSession against PulseDeviceStub devices under Robolectric's
 * Bluetooth shadows. Stubs are installed first. A scanner made for one DeviceModel then reports
 * matching devices, and the Device it hands back is what DeviceSession.connect needs. Connection
 * states, command writes and notifications are checked through the shadow GATT, with the main
 * looper idled wherever delivery is posted rather than immediate.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandBuilder;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.DeviceSession;
import com.jalberel.bluetooth.session.IConnectDeviceCallback;
import com.jalberel.bluetooth.stub.PulseDeviceStub;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scanReportsDevicesThatPassTheFilter() {
        PulseDeviceStub.install(context, "MelviTra-01", "AA:BB:CC:DD:EE:01", DeviceModel.AC01);
        PulseDeviceStub.install(context, "Other-02", "AA:BB:CC:DD:EE:02", DeviceModel.AC01);
        PulseDeviceStub.install(context, "JM1300-03", "AA:BB:CC:DD:EE:03", DeviceModel.JM1300);
        PulseDeviceStub.install(context, "MelviTra-04", "AA:BB:CC:DD:EE:04", DeviceModel.JM1300);
        List<String> found = new ArrayList<>();

        // Of the four stubs only the one ending in 01 passes: 02 fails the name predicate, and 03
        // and 04 are JM1300 stubs, so the scanner also keeps to its own model.
        DeviceScanner acare = DeviceScanner.Companion.create(context, DeviceModel.AC01,
                d -> d.getName() != null && d.getName().startsWith("MelviTra"));
        acare.startScan(d -> found.add(d.getName() + "/" + d.getMac()));
        // Checked right after startScan returns, so matching devices are reported synchronously
        // here.
        assertEquals(List.of("MelviTra-01/AA:BB:CC:DD:EE:01"), found);
        // A second start replaces the running scan, so one stop ends it.
        acare.startScan(d -> { });
        acare.stopScan();

        found.clear();
        // A null predicate does not admit every JM1300 stub: the one ending in 04 is left out, as
        // the next assertion shows.
        DeviceScanner berry = DeviceScanner.Companion.create(context, DeviceModel.JM1300, null);
        berry.startScan(d -> found.add(d.getName()));
        assertEquals(List.of("JM1300-03"), found);
        berry.stopScan();
        // An empty callback list after both stops shows that the scan replaced by the second start
        // was unregistered too.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void sessionConnectsWritesAndHandsOnNotifications() {
        PulseDeviceStub stub = PulseDeviceStub.install(context, "MelviTra-01", "AA:BB:CC:DD:EE:01", DeviceModel.XMW23);
        Device[] device = new Device[1];
        DeviceScanner.Companion.create(context, DeviceModel.XMW23, d -> true).startScan(d -> device[0] = d);
        List<Integer> states = new ArrayList<>();
        DeviceSession session = DeviceSession.Companion.create(context, DeviceModel.XMW23);
        session.connect(device[0], new IConnectDeviceCallback() {
            @Override public void onConnectionStateChange(int state) { states.add(state); }
            @Override public void disRssi(Integer rssi) { }
            @Override public void disFirmwareRev(String rev) { }
        });
        // Only state 1 is reported inside connect; states 2 to 4 arrive, in that order, once the
        // main looper runs.
        assertEquals(List.of(1), states);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3, 4), states);

        List<byte[]> replies = new ArrayList<>();
        byte[] command = new SeedmornCommandBuilder().buildShowHeartRateCommand(72);
        // While connected, sendCommand returns true and the exact bytes reach the shadow GATT for
        // the stub's address.
        assertTrue(session.sendCommand(command, replies::add));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getBluetoothGatts().get(0);
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());
        // The stub's notification reaches the reply callback only after the looper is idled.
        stub.send(new byte[]{(byte) 0xA5, 0x70, 1, 1, 0x72});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals(0x70, replies.get(0)[1]);

        session.disconnect();
        // After disconnect the same command is refused with false, and the GATT is closed.
        assertFalse(session.sendCommand(command, replies::add));
        assertTrue(shadowOf(gatt).isClosed());
    }
}
