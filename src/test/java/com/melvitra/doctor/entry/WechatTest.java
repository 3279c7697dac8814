/*
 * Tests the WeChat QR sign-in in WechatActivity against BackendStub and SignInStub. One stub user
 * is bound to openId "wx-1". SignInStub.simulateScan, aimed at the page's socket id, plays a phone
 * scan and returns the event name. A scan by the unknown "wx-2" gives a sign-up event and a
 * failure toast, and the page stays open. A scan by "wx-1" gives a sign-in event, starts
 * MainActivity, finishes both this page and an open LoginActivity, and stores the user in memory
 * and in "currentUserInfo".
 */
package com.melvitra.doctor.entry;

import static com.melvitra.doctor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.LoginActivity;
import com.melvitra.doctor.activity.MainActivity;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.activity.WechatActivity;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.stub.SignInStub;
import com.melvitra.doctor.utils.ApplicationUtils;

import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    /**
     * Event name returned by the last scan that simulateScan accepted.
     */
    private String event;

    /**
     * Returns false when simulateScan throws, so an await around it keeps retrying until the
     * page's socket can take a scan.
     */
    private boolean scan(Socket s, String wechatId) {
        try {
            event = SignInStub.simulateScan(s.id(), wechatId);
            return true;
        } catch (RuntimeException notShowingQr) {
            return false;
        }
    }

    @Test
    public void qrScanSignsUpOrIn() throws Exception {
        startBackend();
        hosts();
        String id = BackendStub.addUser("wx", "p", "微信用户").getString("id");
        BackendStub.user(id).put("openId", "wx-1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ActivityController<WechatActivity> c = Robolectric.buildActivity(WechatActivity.class).setup();
        WechatActivity a = c.get();
        // The page's socket is read from its "mSocket" field, because its id is what simulateScan
        // targets.
        Socket s = ReflectionHelpers.getField(a, "mSocket");
        await(() -> scan(s, "wx-2"));
        ImageView qr = a.findViewById(R.id.two_dimensional_code);
        await(() -> qr.getDrawable() != null);
        assertEquals("sign-up", event);
        await(() -> "登陆失败,此账户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown WeChat id only toasts; the page stays open and can be scanned again.
        assertFalse(a.isFinishing());

        assertTrue(scan(s, "wx-1"));
        assertEquals("sign-in", event);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The LoginActivity built earlier is kept only to show that a WeChat sign-in also closes
        // the login screen.
        assertTrue(a.isFinishing() && login.isFinishing());
        // Waits until the stub has recorded the sign-in for this user before checking what the app
        // stored.
        await(() -> SignInStub.registration(id) != null);
        assertEquals(id, MyApplication.getRegisterUserRespBean().getId());
        assertTrue(ApplicationUtils.readFile("currentUserInfo").contains(MyApplication.getRegisterUserRespBean().getAuthorization()));
        // Destroys the page, so its lifecycle ends within the test.
        c.destroy();
    }
}
