/*
 * Robolectric tests call the JavaScript bridge that the web screens register under the name
 * android, the way page scripts would. Before each test, setUp starts the backend stub and logs in
 * user bo. The first test checks the user JSON the bridge returns and the activity each bridge
 * call starts. The second checks that logout empties the saved user file and finishes the open
 * activities, and that openLoginActivity replaces its screen with the login screen.
 */
package com.melvitra.doctor.web;

import static com.melvitra.doctor.AppTestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.activity.*;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.utils.ApplicationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The logged-in user; setUp sets it again before each test.
     */
    private RegisterUserRespBean me;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        me = AppTestSupport.loggedIn("bo");
    }

    /**
     * Finds the screen's WebView under its decor view and fetches the object added as the android
     * interface; the cast fails if some other type was added under that name.
     */
    private static Android bridge(Activity a) {
        return (Android) shadowOf(webView(a.getWindow().getDecorView())).getJavascriptInterface("android");
    }

    /**
     * Pops the next started intent and checks which class it targets; if nothing was started, the
     * intent is null and this throws NullPointerException.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void bridgeGivesTheUsersAndOpensScreens() {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        Android js = bridge(a);
        // Before any guest is chosen, the detect user is the logged-in user.
        assertEquals(me.getId(), JSON.parseObject(js.getDetectUserInfo()).getString("id"));
        JSONObject g = BackendStub.addGuest(me.getId(), "Hua", "2001-02-03", 2);
        MyApplication.setDetectUserRespBean(JSON.parseObject(g.toJSONString(), RegisterUserRespBean.class));
        // After guest Hua is set as the detect user, both getters report Hua, getLoginUserInfo
        // included.
        for (String info : new String[]{js.getLoginUserInfo(), js.getDetectUserInfo()})
            assertEquals("Hua", JSON.parseObject(info).getString("name"));

        js.updateDetectUser(g.toJSONString());
        // The page's JSON must arrive as a RegisterUserRespBean in the detectUserInfo extra, with
        // the same id and the birthday kept as given.
        RegisterUserRespBean edited = (RegisterUserRespBean) next(a, UpdateDetectUserActivity.class).getSerializableExtra("detectUserInfo");
        assertEquals(g.getString("id"), edited.getId());
        assertEquals("2001-02-03", edited.getBirthday());
        js.addDetectUser("{}");
        // addDetectUser passes its argument through as the data extra, unchanged.
        assertEquals("{}", next(a, AddDetectUserActivity.class).getStringExtra("data"));
        js.uploadVideo("{}");
        next(a, UploadVideoActivity.class);
        js.jumpViscera();
        // jumpViscera and jumpExceptionClause both open ExceptionClauseActivity.
        next(a, ExceptionClauseActivity.class);
        js.jumpExceptionClause();
        next(a, ExceptionClauseActivity.class);
        String[] data = {"{\"name\":\"肝经\",\"value\":12}", "{\"name\":\"胃经\",\"value\":-3}", "{\"name\":\"胆经\"}"};
        // The compare extra follows the sign of value: 12 gives 1, -3 gives -1, and an entry with
        // no value gives 0; the default of 99 proves the extra was set.
        int[] compare = {1, -1, 0};
        for (int i = 0; i < data.length; i++) {
            js.jumpMeridians(data[i]);
            Intent m = next(a, MeridiansActivity.class);
            assertEquals(JSON.parseObject(data[i]).getString("name"), m.getStringExtra("entry"));
            assertEquals(compare[i], m.getIntExtra("compare", 99));
        }
        js.back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutClearsTheSavedUserAndClosesAllAndLoginOpensAlone() {
        // The saved user must be written first, so the test can see logout empty it to an empty
        // string.
        ApplicationUtils.fileWrite(JSON.toJSONString(me), "currentUserInfo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        bridge(a).logout();
        assertEquals("", ApplicationUtils.readFile("currentUserInfo"));
        // Only MessageActivity's bridge was called, yet MainActivity must finish too.
        assertTrue(main.isFinishing() && a.isFinishing());

        MessageActivity b = Robolectric.buildActivity(MessageActivity.class).setup().get();
        bridge(b).openLoginActivity();
        // openLoginActivity finishes its own screen and starts LoginActivity.
        assertTrue(b.isFinishing());
        next(b, LoginActivity.class);
    }
}
