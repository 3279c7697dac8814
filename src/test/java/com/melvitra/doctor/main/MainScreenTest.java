/*
 * Tests MainActivity for a signed-in user "lin" against BackendStub. The activity holds five
 * fragments behind a navigation bar: index 2 is the MainFragment home, and the other four are web
 * pages that reload when their tab is clicked again. The home test covers the profile card, guest
 * tags loaded from the stub, the new-version dialog, search, the buttons that open other screens,
 * the doctor dialog, and picking a guest on the list page, whose result is handed back by hand.
 * The last two tests cover a refused guest list and leaving the screen before that list arrives.
 */
package com.melvitra.doctor.main;

import static com.melvitra.doctor.AppTestSupport.await;
import static com.melvitra.doctor.AppTestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.*;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.customview.CustomDoctorInfoDialog;
import com.melvitra.doctor.myfragment.MainFragment;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.utils.HttpUtils;
import com.melvitra.doctor.web.Android;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private RegisterUserRespBean me;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        me = AppTestSupport.loggedIn("lin");
    }

    @Test
    public void tabsShowTheirPagesAndClicksRefreshThem() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab buttons are the children of the navigation bar's second child, in the same order
        // as the fragments.
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.main_navigationBar)).getChildAt(1);
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        assertEquals(5, fs.size());
        assertTrue(fs.get(2) instanceof MainFragment);
        assertFalse(fs.get(2).isHidden());
        // Every tab except home at index 2 shows a web page.
        for (int i : new int[]{0, 1, 3, 4}) {
            bar.getChildAt(i).performClick();
            assertFalse(fs.get(i).isHidden());
            assertTrue(fs.get(2).isHidden());
            WebView w = webView(fs.get(i).getView());
            int reloads = shadowOf(w).getReloadInvocations();
            bar.getChildAt(i).performClick();
            // Clicking the tab that is already shown reloads its WebView exactly once and hides it
            // until loading ends.
            assertEquals(reloads + 1, shadowOf(w).getReloadInvocations());
            assertEquals(View.INVISIBLE, w.getVisibility());
            // Reporting 100% progress through the chrome client, as a finished page load would,
            // makes the WebView visible again.
            shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
            assertEquals(View.VISIBLE, w.getVisibility());
        }
        // Going back home hides index 4, the tab shown last.
        bar.getChildAt(2).performClick();
        assertFalse(fs.get(2).isHidden());
        assertTrue(fs.get(4).isHidden());
    }

    @Test
    public void homeShowsDetectUserTagsSearchAndButtons() {
        // These are set on the shared user before the activity is built, so the home card is drawn
        // with them: age 36, woman icon, VIP background and signing doctor.
        me.setGender(2);
        me.setAge(36);
        me.setRoles(new int[]{1, 3});
        me.setSignedByName("Dr Wu");
        List<String> ids = new ArrayList<>();
        // Nine guests alternate by parity of i: Wang1, Li2, Wang3 and so on up to Wang9, born on
        // 1990-01-01 to 1990-01-09.
        for (int i = 1; i <= 9; i++) ids.add(BackendStub.addGuest(me.getId(), (i % 2 == 0 ? "Li" : "Wang") + i, "1990-01-0" + i, 1).getString("id"));
        // Version 99.0 on the stub leads the screen to show a dialog that names it.
        BackendStub.setLatestVersion("99.0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = a.getSupportFragmentManager().getFragments().get(2).getView();
        assertEquals("登录用户:lin", text(v, R.id.main_account_info));
        assertEquals("lin", text(v, R.id.main_username));
        assertEquals("36", text(v, R.id.main_fg_age));
        assertEquals(R.mipmap.woman, shadowOf(((android.widget.ImageView) v.findViewById(R.id.main_sex_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.vip, shadowOf(v.findViewById(R.id.main_vip_bg).getBackground()).getCreatedFromResId());
        assertEquals("您的签约团队:Dr Wu", text(v, R.id.main_signed_doctor));
        TagFlowLayout tags = v.findViewById(R.id.main_flowlayout);
        // The nine guests appear as eight tags in insertion order, Wang1 first and Li8 last; the
        // wait also covers the version dialog, which arrives independently.
        await(() -> tags.getChildCount() == 8 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wang1", tag(tags, 0));
        assertEquals("Li8", tag(tags, 7));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("99.0"));

        // Tag index 2 is Wang3. Clicking it makes Wang3 the detect user with lin's token, and the
        // card switches to that guest: its name, a plain ColorDrawable instead of the VIP image,
        // and the man icon for gender 1.
        tags.getChildAt(2).performClick();
        assertEquals(ids.get(2), MyApplication.getDetectUserRespBean().getId());
        assertEquals(me.getAuthorization(), MyApplication.getDetectUserRespBean().getAuthorization());
        assertEquals("Wang3", text(v, R.id.main_username));
        assertTrue(v.findViewById(R.id.main_vip_bg).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        assertEquals(R.mipmap.man, shadowOf(((android.widget.ImageView) v.findViewById(R.id.main_sex_img)).getDrawable()).getCreatedFromResId());

        SearchView search = v.findViewById(R.id.main_search_edit);
        // Searching for "Li" leaves Li2, Li4, Li6 and Li8, which is four tags.
        search.setQuery("Li", false);
        v.findViewById(R.id.main_search_tv).performClick();
        await(() -> tags.getChildCount() == 4);
        assertEquals("Li2", tag(tags, 0));
        // Clearing the query alone brings back the eight tags, with Wang3 still selected.
        search.setQuery("", false);
        await(() -> tags.getChildCount() == 8);
        assertTrue(tags.getChildAt(2).isSelected());

        // Start check passes the selected guest, Wang3, to ConnectDeviceActivity in
        // "detectUserInfo".
        v.findViewById(R.id.main_start_check).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ids.get(2), ((RegisterUserRespBean) next.getSerializableExtra("detectUserInfo")).getId());
        // buttons and opens are paired by index: each button must start the class at the same
        // position.
        int[] buttons = {R.id.main_alter, R.id.main_content_doctor_img, R.id.main_brand_introduce_img};
        Class<?>[] opens = {MessageActivity.class, ContentDoctorActivity.class, BrandIntroduceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        v.findViewById(R.id.main_signed_doctor_img).performClick();
        // Idling lets the dialog fragment's transaction commit, so it can be found among the
        // fragments.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CustomDoctorInfoDialog d = (CustomDoctorInfoDialog) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CustomDoctorInfoDialog).findFirst().get();
        assertEquals("Dr Wu", ((TextView) ((ViewGroup) d.getView()).getChildAt(1)).getText().toString());

        v.findViewById(R.id.main_trans).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        DetectUserListActivity page = Robolectric.buildActivity(DetectUserListActivity.class, list).setup().get();
        JSONObject picked = BackendStub.user(ids.get(3));
        ((Android) shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("android")).userItemClick(picked.toJSONString());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Handing the result to MainActivity by hand makes Li4 the detect user, and the selection
        // moves from tag 2 to tag 3.
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals(ids.get(3), MyApplication.getDetectUserRespBean().getId());
        assertEquals(me.getAuthorization(), MyApplication.getDetectUserRespBean().getAuthorization());
        assertEquals("Li4", text(v, R.id.main_username));
        await(() -> tags.getChildAt(3).isSelected() && !tags.getChildAt(2).isSelected());
    }

    @Test
    public void refusedGuestListToastsServerError() {
        // With the token refused, the guest-list request fails: a toast is shown and no tags are
        // added.
        me.setAuthorization("expired");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.main_flowlayout)).getChildCount());
    }

    @Test
    public void leavingBeforeTheGuestListReturnsDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread without its own handler, such as OkHttp callback
        // threads, are collected here instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The stub holds its reply until the gate opens, so the activity is destroyed while
            // the guest-list call is still running.
            BackendStub.gate = new CountDownLatch(1);
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            BackendStub.gate.countDown();
            // HttpUtils' static OkHttp client is read only to wait until its dispatcher has no
            // running calls.
            OkHttpClient client = ReflectionHelpers.getStaticField(HttpUtils.class, "client");
            await(() -> client.dispatcher().runningCallsCount() == 0);
            Thread.sleep(200);   // an exception leaves the OkHttp thread just after its call ends
            assertEquals(List.of(), crashes);
        } finally {
            // Restores the previous handler, so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Each tag is a ViewGroup whose first child is the TextView holding the guest name.
     */
    private static String tag(ViewGroup tags, int i) { return ((TextView) ((ViewGroup) tags.getChildAt(i)).getChildAt(0)).getText().toString(); }
}
