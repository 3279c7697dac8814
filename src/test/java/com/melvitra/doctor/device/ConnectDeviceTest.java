/*
 * Drives ConnectDeviceActivity and SelectDeviceActivity with a signed-in user, the stub backend
 * and PulseDeviceStub devices. The activity gets the user in the detectUserInfo extra, scans for
 * five seconds of looper time, reconnects the MAC saved in the file named mac, and enables its
 * start buttons. Choosing another device in SelectDeviceActivity returns a result that connects
 * that device and saves its MAC. The second test replays permission results to check that a first
 * launch still completes its scan.
 */
package com.melvitra.doctor.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.stub.PulseDeviceStub;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.ConnectDeviceActivity;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.activity.SelectDeviceActivity;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.utils.ApplicationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text by id; the tests use it for the status, the count and the user name.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scanReconnectsSavedMacPicksAnotherAndInstrumentIsRefused() throws Exception {
        AppTestSupport.startBackend();
        RegisterUserRespBean user = AppTestSupport.loggedIn("t3conn");
        PulseDeviceStub.install(ctx, "MelviTra-A", "AA:00:00:00:00:0A", DeviceModel.XMW23);
        PulseDeviceStub.install(ctx, "Other-C", "AA:00:00:00:00:0C", DeviceModel.XMW23);
        // Three XMW23 stubs; Other-C has a different name prefix and is left out of the count
        // below.
        PulseDeviceStub.install(ctx, "MelviTra-B", "AA:00:00:00:00:0B", DeviceModel.XMW23);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the next assertions show that setting up the activity turns it
        // on.
        shadowOf(adapter).setEnabled(false);
        // The saved MAC is stored without colons; it matches the B stub, which the activity should
        // reconnect by itself.
        ApplicationUtils.fileWrite("AA000000000B", "mac");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);

        ConnectDeviceActivity a = Robolectric.buildActivity(ConnectDeviceActivity.class,
                new Intent(ctx, ConnectDeviceActivity.class).putExtra("detectUserInfo", user)).setup().get();
        assertTrue(adapter.isEnabled());
        View left = a.findViewById(R.id.device_start_check_left), right = a.findViewById(R.id.device_start_check_right);
        // The start button stays disabled until a device is connected.
        assertFalse(left.isEnabled());
        assertEquals("t3conn", text(a, R.id.device_username));

        // After 5 s: scan stopped, two MelviTra devices counted, the saved MAC reconnected up to state 4.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the full five seconds the empty scan-callback list shows that the activity has
        // stopped its scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("附近可用的指诊仪：2个", text(a, R.id.device_num));
        assertEquals("已经连接:AA000000000B", text(a, R.id.current_connect));
        assertTrue(left.isEnabled() && right.isEnabled());
        // The connected Device is published on MyApplication for later screens.
        assertEquals("AA:00:00:00:00:0B", MyApplication.getInstance().getDevice().getMac());

        // The device list goes to SelectDeviceActivity; picking the other device connects it.
        a.findViewById(R.id.device_enter).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Robolectric reports scan results inside startScan, before onCreate has made the list's adapter
        // (a phone reports them later on the main looper), so this screen's own scan is left out.
        shadowOf(adapter).setEnabled(false);
        SelectDeviceActivity s = Robolectric.buildActivity(SelectDeviceActivity.class, pick).setup().get();
        shadowOf(adapter).setEnabled(true);
        RecyclerView list = s.findViewById(R.id.recycler_view);
        // Measure and layout are forced so that the RecyclerView creates its item views; without
        // them getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Items show the MAC without colons; only the A stub's item is clicked, which finishes
            // the picker.
            if (((TextView) list.getChildAt(i)).getText().toString().equals("MAC:AA000000000A")) list.getChildAt(i).performClick();
        }
        assertTrue(s.isFinishing());
        // The activities were built separately, so the picker's result is handed to the first
        // screen by hand.
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Right after the result the status shows connecting and the count is unchanged; the
        // connected state needs the looper.
        assertEquals("正在连接:AA000000000A", text(a, R.id.current_connect));
        assertEquals("附近可用的指诊仪：2个", text(a, R.id.device_num));
        shadowOf(getMainLooper()).idle();
        assertEquals("已经连接:AA000000000A", text(a, R.id.current_connect));
        // The new MAC replaces the saved one, so a later launch would reconnect A.
        assertEquals("AA000000000A", ApplicationUtils.readFile("mac"));
        assertEquals("AA:00:00:00:00:0A", MyApplication.getInstance().getDevice().getMac());

        // The licence check refuses the instrument: toast, no measurement screen.
        left.performClick();
        // Polled with await because the refusal toast follows asynchronous work after the click.
        AppTestSupport.await(() -> "非法的设备，请联系卖家".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void firstLaunchScansOnceWhenThePermissionRequestsAreGranted() throws Exception {
        AppTestSupport.startBackend();
        RegisterUserRespBean user = AppTestSupport.loggedIn("t3perm");
        PulseDeviceStub.install(ctx, "MelviTra-A", "AA:00:00:00:00:0A", DeviceModel.XMW23);
        ConnectDeviceActivity a = Robolectric.buildActivity(ConnectDeviceActivity.class,
                new Intent(ctx, ConnectDeviceActivity.class).putExtra("detectUserInfo", user)).setup().get();
        // By the end of setup the activity has requested permissions with request code 5.
        assertEquals(5, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        String[] bluetooth = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_PRIVILEGED};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location[0], location[1], bluetooth[0], bluetooth[1]);
        a.onRequestPermissionsResult(1, location, new int[]{0, 0});
        // Request codes 2 and 5 get the same Bluetooth result, with the third permission denied.
        for (int code : new int[]{2, 5}) a.onRequestPermissionsResult(code, bluetooth, new int[]{0, 0, -1});
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The scan started after the grants has stopped and has counted the single installed stub.
        assertEquals("附近可用的指诊仪：1个", text(a, R.id.device_num));
    }
}
