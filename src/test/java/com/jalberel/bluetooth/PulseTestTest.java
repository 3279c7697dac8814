/*
 * Checks the pulse test managers that PulseTestManagerFactory builds on a connected DeviceSession
 * for each DeviceModel. connect installs a stub fed with synthetic readings, scans for it,
 * connects, idles the looper and then asks the factory for a manager. startPulseTest streams the
 * readings and reports through the shared callback, whose progress, result and errors fields the
 * assertions read. Tests that loop over models disconnect at the end of each pass, since the next
 * pass installs a stub at the same address.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.DeviceSession;
import com.jalberel.bluetooth.session.ErrorType;
import com.jalberel.bluetooth.session.IConnectDeviceCallback;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager;
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory;
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult;
import com.jalberel.bluetooth.stub.PulseDeviceStub;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PulseTestTest {
    /**
     * assertDone builds the expected data from exactly this many readings, so every full test
     * streams this count.
     */
    private static final int POINTS = 1000;
    private static final byte[] NQ_EXCEPTION = {'N', 'Q', 'C', 7, (byte) 0x80, 0x35, 'Z'};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ErrorType> errors = new ArrayList<>();
    private PulseTestResult result;
    private int progress;
    private PulseDeviceStub stub;
    private DeviceSession session;

    /**
     * One callback object shared by all tests; startPulseTest is also called with null instead of
     * it.
     */
    private final IPulseTestCallback callback = new IPulseTestCallback() {
        @Override public void onPulseProgressUpdate(int p) { progress = p; }
        @Override public void onDone(PulseTestResult r) { result = r; }
        @Override public void onError(ErrorType e) { errors.add(e); }
    };

    /** Heart rate (high byte) 0 for the first readings, then 60 to 84; the wave sample below. */
    private static int[] readings(int n) {
        // Each int holds the heart rate from bit 16 up and a 16-bit wave sample below it; & binds
        // tighter than |, so the sample is masked before joining. For i = 40 the heart rate is 60
        // + 40 / 37 % 25 = 61 and the sample is 280, giving 61 << 16 | 280.
        return IntStream.range(0, n).map(i -> (i < 20 ? 0 : 60 + i / 37 % 25) << 16 | i * 7 & 0xFFFF).toArray();
    }

    private IPulseTestManager connect(DeviceModel model, int... readings) {
        stub = PulseDeviceStub.install(context, "MelviTra-" + model, "10:20:30:40:50:60", model, readings);
        Device[] device = new Device[1];
        DeviceScanner.Companion.create(context, model, d -> true).startScan(d -> device[0] = d);
        session = DeviceSession.Companion.create(context, model);
        session.connect(device[0], new IConnectDeviceCallback() {
            @Override public void onConnectionStateChange(int state) { }
            @Override public void disRssi(Integer rssi) { }
            @Override public void disFirmwareRev(String rev) { }
        });
        idle();
        return PulseTestManagerFactory.Companion.create(session);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The expected data is three bytes per reading, top byte first, so 61 << 16 | 280 becomes 61,
     * 1, 24. Zero heart rates are removed from heartRates in place before the integer average,
     * maximum and minimum are compared.
     */
    private void assertDone(int[] readings, List<Integer> heartRates) {
        assertEquals(List.of(), errors);
        assertEquals(100, progress);
        assertNotNull(result);
        byte[] data = new byte[POINTS * 3];
        for (int i = 0; i < POINTS; i++) {
            data[3 * i] = (byte) (readings[i] >> 16);
            data[3 * i + 1] = (byte) (readings[i] >> 8);
            data[3 * i + 2] = (byte) readings[i];
        }
        assertArrayEquals(data, result.getData());
        heartRates.removeIf(hr -> hr == 0);
        assertEquals(heartRates.stream().mapToInt(i -> i).sum() / heartRates.size(), result.getAvgHeartRate());
        assertEquals((int) heartRates.stream().max(Integer::compare).get(), result.getMaxHeartRate());
        assertEquals((int) heartRates.stream().min(Integer::compare).get(), result.getMinHeartRate());
    }

    @Test
    public void seedmornPulseTestEndsWithDataAndHeartRates() {
        int[] readings = readings(POINTS);
        IPulseTestManager manager = connect(DeviceModel.XMW23, readings);
        manager.startPulseTest(POINTS, callback);
        idle();
        // Each frame's heart rate is the average of its five readings' heart rates.
        List<Integer> heartRates = new ArrayList<>();
        for (int f = 0; f < POINTS / 5; f++) {
            // Frames 0 to 3 cover readings 0 to 19, whose heart rate is 0, so they average 0 and
            // are dropped by assertDone; frame 4 covers readings 20 to 24 and averages 60.
            heartRates.add(IntStream.range(5 * f, 5 * f + 5).map(i -> readings[i] >> 16).sum() / 5);
        }
        assertDone(readings, heartRates);
        // The stub records the heart rate the manager asked it to show.
        manager.showHeartRate(result.getAvgHeartRate());
        assertEquals(result.getAvgHeartRate(), stub.getShownHeartRate());
    }

    @Test
    public void acareAndBerryPulseTestsEndWithDataAndReportedHeartRates() {
        for (DeviceModel model : new DeviceModel[]{DeviceModel.AC01, DeviceModel.JM1300}) {
            int[] readings = readings(POINTS);
            // Reset so that the second model's assertDone cannot pass on the first model's result.
            result = null;
            connect(model, readings).startPulseTest(POINTS, callback);
            idle();
            // The device reports the current heart rate after every 50 pulse frames (200 points).
            List<Integer> heartRates = new ArrayList<>();
            // Picks readings 199, 399, 599 and 799 (999 fails the bound), whose heart rates 65,
            // 70, 76 and 81 give an average of 292 / 4 = 73.
            for (int i = 199; i < POINTS - 1; i += 200) heartRates.add(readings[i] >> 16);
            assertDone(readings, heartRates);
            session.disconnect();
        }
    }

    @Test
    public void acareAndBerryTestsRunToTheirEndWithoutACallback() {
        for (DeviceModel model : new DeviceModel[]{DeviceModel.AC01, DeviceModel.JM1300}) {
            IPulseTestManager manager = connect(model, readings(POINTS));
            manager.startPulseTest(POINTS, null);
            idle();
            // Stopped at its end, so a new test is not refused.
            manager.startPulseTest(POINTS, callback);
            assertEquals(List.of(), errors);
            session.disconnect();
        }
    }

    @Test
    public void lostPacketStopsAcareAndBerryTests() {
        for (DeviceModel model : new DeviceModel[]{DeviceModel.AC01, DeviceModel.JM1300}) {
            errors.clear();
            IPulseTestManager manager = connect(model, readings(POINTS));
            // With the stub set to lose a packet, onDone must never be called, so result stays
            // null for both models.
            stub.losePacket(100);
            manager.startPulseTest(POINTS, callback);
            idle();
            assertEquals(List.of(ErrorType.LOSE_OF_PACKET), errors);
            assertNull(result);
            session.disconnect();
        }
    }

    @Test
    public void runOfExceptionRepliesStopsTheTest() {
        for (DeviceModel model : new DeviceModel[]{DeviceModel.AC01, DeviceModel.JM1300}) {
            errors.clear();
            // No readings are given, so only the exception replies below reach the manager; 150 of
            // them must yield exactly one error, not one per reply.
            connect(model).startPulseTest(POINTS, callback);
            for (int i = 0; i < 150; i++) stub.send(NQ_EXCEPTION);
            idle();
            assertEquals(List.of(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER), errors);
            session.disconnect();
        }
        errors.clear();
        IPulseTestManager seedmorn = connect(DeviceModel.XMW23, readings(POINTS));
        seedmorn.startPulseTest(POINTS, callback);
        // For XMW23 this stub reply ends the test with EXCEPTION_ON_MEASUREMENT and no result.
        stub.send(new byte[]{(byte) 0xA5, 0x70, 1, 1, 0, 0x72});
        idle();
        assertEquals(List.of(ErrorType.EXCEPTION_ON_MEASUREMENT), errors);
        assertNull(result);
    }

    @Test
    public void secondStartWhileCollectingIsRefused() {
        for (DeviceModel model : DeviceModel.values()) {
            errors.clear();
            IPulseTestManager manager = connect(model, readings(POINTS));
            // The second start comes before any idle, so the first test is still collecting; one
            // refusal is expected for every DeviceModel.
            manager.startPulseTest(POINTS, callback);
            manager.startPulseTest(POINTS, callback);
            assertEquals(List.of(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA), errors);
            session.disconnect();
        }
    }
}
