/*
 * Runs StartDetectActivity end to end over the stub backend and an XMW23 PulseDeviceStub. start
 * signs a user in, optionally sets their remaining uses and uploads a short video so the screen
 * has one to play. It then connects a session as ConnectDeviceActivity would and publishes the
 * device and session on MyApplication before building the activity. Each test follows a
 * measurement either to the uploaded record, the deducted use and the report screen, or to the
 * toast or dialog caused by having no uses, a device error reply or a failed video request.
 */
package com.melvitra.doctor.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.DeviceSession;
import com.jalberel.bluetooth.session.IConnectDeviceCallback;
import com.jalberel.bluetooth.stub.PulseDeviceStub;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.activity.RequestQuestionActivity;
import com.melvitra.doctor.activity.StartDetectActivity;
import com.melvitra.doctor.bean.JLFilter;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    private static final int POINTS = 16000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private RegisterUserRespBean user;
    private PulseDeviceStub stub;
    private ActivityController<StartDetectActivity> controller;

    /** Heart rate (high byte) 0 for the first frame, then 60..89 by frame; a pulse wave sample below. */
    private static int[] readings(int n) {
        // i / 5 is the frame number, so all five readings of a frame share one heart rate: frame 1
        // gives 61, frame 29 gives 89 and frame 30 wraps back to 60. The sample is i * 13 masked
        // to 16 bits.
        return IntStream.range(0, n).map(i -> (i < 5 ? 0 : 60 + i / 5 % 30) << 16 | i * 13 & 0xFFFF).toArray();
    }

    /** The device session as ConnectDeviceActivity leaves it, then the screen as its start buttons open it. */
    private StartDetectActivity start(int available, int... readings) throws Exception {
        AppTestSupport.startBackend();
        user = AppTestSupport.loggedIn("t3meas");
        // With 0 the backend's own count is left as it is.
        if (available > 0) BackendStub.setAvailable(user.getId(), available);
        File clip = new File(ctx.getFilesDir(), "intro.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        boolean[] uploaded = new boolean[1];
        // The upload must finish before the activity starts, so await polls until the response
        // arrives; on failure the flag stays false and await fails after its timeout.
        HttpUtils.postFile(AppTestSupport.HOST + "/api.v1/file?title=intro", new Callback() {
            @Override public void onFailure(Call call, IOException e) { }
            @Override public void onResponse(Call call, Response response) { response.close(); uploaded[0] = true; }
        }, clip, Map.of("Authorization", user.getAuthorization()));
        AppTestSupport.await(() -> uploaded[0]);
        stub = PulseDeviceStub.install(ctx, "MelviTra-M", "AB:CD:EF:01:02:03", DeviceModel.XMW23, readings);
        Device[] device = new Device[1];
        DeviceScanner.Companion.create(ctx, DeviceModel.XMW23, new JLFilter()).startScan(d -> device[0] = d);
        DeviceSession session = DeviceSession.Companion.create(ctx, DeviceModel.XMW23);
        session.connect(device[0], new IConnectDeviceCallback() {
            @Override public void onConnectionStateChange(int state) { }
            @Override public void disRssi(Integer rssi) { }
            @Override public void disFirmwareRev(String rev) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The intent carries only the user and direct 7, so the connected device and session are
        // published on MyApplication beforehand.
        MyApplication.getInstance().setDevice(device[0]);
        MyApplication.getInstance().setDeviceSession(session);
        controller = Robolectric.buildActivity(StartDetectActivity.class, new Intent(ctx, StartDetectActivity.class)
                .putExtra("detectUserInfo", user).putExtra("direct", 7)).setup();
        return controller.get();
    }

    private static int progress(StartDetectActivity a, int id) {
        return ((ProgressBar) a.findViewById(id)).getProgress();
    }

    @Test
    public void pulseTestIsUploadedDeductsOneUseAndOpensTheReport() throws Exception {
        int[] readings = readings(POINTS);
        // A connected WiFi network, on which the end of this test relies for the video to actually
        // start.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StartDetectActivity a = start(3, readings);
        TextView tips = a.findViewById(R.id.detect_tips_advert);
        JCVideoPlayer player = a.findViewById(R.id.player_list_video);
        // Waits for all three together: the screen finishing, the tips filled, and the player
        // pointed at the local proxy.
        AppTestSupport.await(() -> a.isFinishing() && tips.length() > 0 && player.url.contains("127.0.0.1"));

        assertTrue(tips.getText().toString().startsWith("今日节气："));
        String video = BackendStub.videos(user.getId()).get(0).getString("url");
        // The player's URL is the proxy URL of the first video the backend holds for this user.
        assertEquals(MyApplication.getProxy(a).getProxyUrl(video), player.url);
        assertTrue(player.url.startsWith("http://127.0.0.1:"));
        assertEquals(100, progress(a, R.id.detect_pg2));
        assertEquals(100, progress(a, R.id.detect_pg3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress3_img).getVisibility());

        List<JSONObject> stored = BackendStub.measurements(user.getId());
        assertEquals(1, stored.size());
        JSONObject m = stored.get(0);
        assertEquals(user.getId(), m.getString("guestId"));
        // The MAC is stored with the colons removed.
        assertEquals("ABCDEF010203", m.getString("mac"));
        // finger carries the direct extra of 7.
        assertEquals(7, m.getIntValue("finger"));
        assertEquals("test", m.getString("env"));
        byte[] data = new byte[POINTS * 3];
        for (int i = 0; i < POINTS; i++) {
            data[3 * i] = (byte) (readings[i] >> 16);
            data[3 * i + 1] = (byte) (readings[i] >> 8);
            data[3 * i + 2] = (byte) readings[i];
        }
        // data0 is MIME base64 of three bytes per reading, top byte first.
        assertArrayEquals(data, Base64.getMimeDecoder().decode(m.getString("data0")));
        // Frame f has heart rate 60 + f % 30; frame 0 is 0 and left out, so frames 1 to 3199 give
        // a minimum of 60, a maximum of 89 and the integer average compared below.
        IntSummaryStatistics hr = IntStream.range(1, POINTS / 5).map(f -> 60 + f % 30).summaryStatistics();
        assertEquals((int) (hr.getSum() / hr.getCount()), m.getIntValue("appHeartRate"));
        assertEquals(hr.getMax(), m.getIntValue("appHighestHeartRate"));
        assertEquals(hr.getMin(), m.getIntValue("appLowestHeartRate"));
        // Three uses before the measurement, two after.
        assertEquals(2, BackendStub.available(user.getId()));

        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(RequestQuestionActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(m.getIntValue("recordId"), report.getIntExtra("recordId", 0));
        // The default passed here is true, so only an explicit false extra passes.
        assertFalse(report.getBooleanExtra("done", true));
        // On WiFi the video really started; leaving the screen releases it.
        assertTrue(player.currentState != JCVideoPlayer.CURRENT_STATE_NORMAL);
        controller.pause().stop().destroy();
        assertEquals(JCVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);
    }

    @Test
    public void noUsesLeftToastsAndCloses() throws Exception {
        // A count of 0 skips setAvailable in start.
        StartDetectActivity a = start(0, readings(POINTS));
        AppTestSupport.await(a::isFinishing);
        assertEquals("次数不够,请通过公众号充值", ShadowToast.getTextOfLatestToast());
        // The first progress bar never moves when no use is left.
        assertEquals(0, progress(a, R.id.detect_pg1));
        assertTrue(BackendStub.measurements(user.getId()).isEmpty());
    }

    @Test
    public void errorReplyFromTheDeviceShowsTheDialogAfterAPause() throws Exception {
        StartDetectActivity a = start(1, readings(800));
        // 800 readings; waiting for the second progress bar to reach 5 puts the error reply in the
        // middle of a running measurement.
        AppTestSupport.await(() -> progress(a, R.id.detect_pg2) == 5);
        // The screen is paused and resumed before the error reply, and the dialog must still
        // appear afterwards.
        controller.pause().resume();
        stub.send(new byte[]{(byte) 0xA5, 0x70, 1, 1, 0, 0x72});
        AppTestSupport.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && "检测出现异常，请返回再重试".equals(shadowOf((AlertDialog) d).getMessage().toString())));
        assertFalse(a.isFinishing());
        assertTrue(BackendStub.measurements(user.getId()).isEmpty());
        // Nothing is stored, and the one use is left untouched.
        assertEquals(1, BackendStub.available(user.getId()));
    }

    @Test
    public void errorPageForTheVideoToastsLoadFailure() throws Exception {
        StartDetectActivity a = start(1, readings(800));
        AppTestSupport.await(() -> progress(a, R.id.detect_pg2) == 5);
        // From here the backend fails video requests, and getVideoResource is called again
        // directly.
        BackendStub.outage = "videos";
        a.getVideoResource();
        AppTestSupport.await(() -> "加载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The load failure only toasts; the screen stays open.
        assertFalse(a.isFinishing());
    }
}
