/*
 * Robolectric tests for how the app enters its screens, run against a BackendStub. They cover the
 * splash screen fetching its config and sending the user to login or to the main screen based on
 * the user record saved in "currentUserInfo". They also cover the splash retrying after a network
 * failure, and the login form's checks and how it saves the signed-in user. The route helper idles
 * the main looper until an activity has started another and finished, then returns the started
 * screen's short class name. routeWithSaved writes a back-dated user record and clears the
 * in-memory user before routing a new splash.
 */
package com.melvitra.doctor.entry;

import static android.os.Looper.getMainLooper;
import static com.melvitra.doctor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.*;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.utils.ApplicationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {
    private static final String NET_FAIL = "网络访问失败,请检查网络";

    /**
     * Holds the intent that route's polling lambda finds, so it can be read after await returns.
     */
    private Intent[] next = new Intent[1];

    private SplashActivity splash() {
        // The storage permissions are granted before the splash is built, so it finds them already
        // granted; the first test instead answers the permission request by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private String route(Activity a) {
        await(() -> {
            // Each poll advances the main looper by one second, so delayed work posted by the
            // screen gets to run before the check for a started activity.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
        await(a::isFinishing); // the login's callback thread finishes just after it starts the next screen
        // The short class name is relative to the app package, e.g. ".activity.LoginActivity".
        return next[0].getComponent().getShortClassName();
    }

    private String routeWithSaved(String version, long age) {
        // Adds a stub user named "u" plus the age and signs it in, then turns the sign-in JSON
        // into the app's bean through a string round-trip; an age of 6840000 gives the username
        // "u6840000".
        RegisterUserRespBean u = JSON.parseObject(BackendStub.signIn(BackendStub.addUser("u" + age, "p", "n").getString("id")).toJSONString(), RegisterUserRespBean.class);
        u.setVERSION(version);
        // Back-dates createTime by age milliseconds, so the splash sees a token exactly that old.
        u.setCreateTime(System.currentTimeMillis() - age);
        ApplicationUtils.fileWrite(JSON.toJSONString(u), "currentUserInfo");
        // Clearing the in-memory user makes the splash rely on the file just written.
        MyApplication.setRegisterUserRespBean(null);
        return route(splash());
    }

    @Test
    public void splashGetsConfigAndRoutes() throws Exception {
        startBackend();
        // Blanking both values lets the asserts below prove that the splash filled them from its
        // config request.
        AppConstant.host = AppConstant.baseUrl = "";
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(first).getNextStartedActivity(); // the system's permission request
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission the splash asked for is answered as granted.
        first.onRequestPermissionsResult(102, asked, new int[asked.length]);
        assertEquals(".activity.LoginActivity", route(first));
        assertEquals(HOST, AppConstant.host);
        assertEquals(HOST + "/api.v1/", AppConstant.baseUrl);
        // token of 7200 s counts as expired 300 s early
        assertEquals(".activity.LoginActivity", routeWithSaved("0.9.0", 1000));
        // With the 300 s margin a 7200 s token is treated as expired after 6900 s, or 6,900,000
        // ms. A 6,960,000 ms record is past that point, so it goes to login and leaves no
        // in-memory user. The case above, with a record only 1 s old but version 0.9.0, also goes
        // to login.
        assertEquals(".activity.LoginActivity", routeWithSaved("1.0.0", 6_960_000));
        assertNull(MyApplication.getRegisterUserRespBean());
        // 6,840,000 ms is 6840 s, 60 s inside the cutoff, so the splash loads the saved user and
        // opens the main screen.
        assertEquals(".activity.MainActivity", routeWithSaved("1.0.0", 6_840_000));
        assertEquals("u6840000", MyApplication.getRegisterUserRespBean().getUsername());
    }

    @Test
    public void splashRetriesAfterNetworkFailure() throws Exception {
        // With the backend stopped, the splash's first request fails and shows the network toast.
        // The finally block restarts the backend even if await times out, so later tests still
        // have one.
        BackendStub.stop();
        SplashActivity a = splash();
        try {
            await(() -> NET_FAIL.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startBackend();
        }
        // Once the backend is back, the splash's retry gets through and routes to login.
        assertEquals(".activity.LoginActivity", route(a));
    }

    @Test
    public void loginChecksAndSavesUser() throws Exception {
        startBackend();
        hosts();
        String id = BackendStub.addUser("zhang", "secret1", "张三").getString("id");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = a.findViewById(R.id.login_account), pwd = a.findViewById(R.id.login_password);
        account.setText("zhang");
        pwd.setText("secret1");
        a.findViewById(R.id.login_bt_login).performClick();
        // Both fields are filled but the agreement checkbox is not checked, so the click is
        // refused before the credentials are checked.
        assertEquals("请阅读免责条款与隐私协议，并同意", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.login_checkbox)).setChecked(true);
        pwd.setText("");
        a.findViewById(R.id.login_bt_login).performClick();
        // An empty password is rejected at once, without a request, so the toast can be read
        // straight away.
        assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
        pwd.setText("secret2");
        a.findViewById(R.id.login_bt_login).performClick();
        // A wrong password is only rejected by the backend, so the toast arrives asynchronously
        // and is polled for; no screen is started.
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());

        pwd.setText("secret1");
        a.findViewById(R.id.login_bt_login).performClick();
        assertEquals(".activity.MainActivity", route(a));
        // Reads back the file that the login wrote, and checks its id, the "1.0.0" version and the
        // token against the user held in memory.
        RegisterUserRespBean saved = JSON.parseObject(ApplicationUtils.readFile("currentUserInfo"), RegisterUserRespBean.class);
        assertEquals(id, saved.getId());
        assertEquals("1.0.0", saved.getVERSION());
        assertNotNull(saved.getAuthorization());
        assertEquals(id, MyApplication.getRegisterUserRespBean().getId());

        // The terms link opens ExceptionClauseActivity directly.
        a.findViewById(R.id.rule_tv).performClick();
        assertEquals(ExceptionClauseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
