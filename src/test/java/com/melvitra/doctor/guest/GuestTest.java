/*
 * Tests the guest ("detect user") screens for a user "gao", who is signed in through
 * AppTestSupport.loggedIn before each test. They cover adding a guest through
 * AddDetectUserActivity's form with its validation toasts, and a refused post. They cover the QR
 * path: AddDetectUserActivity starts MyDBarcodeActivity for a result, and a simulated scan either
 * logs in a bound guest or moves on to RegisterActivity2. Robolectric only records started
 * activities, so each page is built from the recorded intent and each result is handed back up the
 * chain with receiveResult. The last test shows and updates a guest in UpdateDetectUserActivity.
 */
package com.melvitra.doctor.guest;

import static android.os.Looper.getMainLooper;
import static com.melvitra.doctor.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.*;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.stub.BackendStub;
import com.melvitra.doctor.stub.SignInStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class GuestTest {
    /**
     * The signed-in user from setUp; setting its authorization to "expired" makes the screens'
     * later requests fail, as the tests below show.
     */
    private RegisterUserRespBean me;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        me = AppTestSupport.loggedIn("gao");
    }

    private static void set(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Sets a date through the screen's own picker, opened by clicking the field. */
    private static void pickDate(Activity a, int id, int year, int month, int day) {
        a.findViewById(id).performClick();
        // The click on the field opens a DatePickerDialog, which is then the latest dialog.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (1990, 2, 5) selects 5 March and the field
        // reads "1990-03-05".
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any main-looper work queued by the OK click before the caller reads the field.
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        // Pass null for clicks whose result is asynchronous, so that no toast is checked.
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addDetectUserChecksFieldsPostsTheGuestAndCloses() {
        AddDetectUserActivity a = Robolectric.buildActivity(AddDetectUserActivity.class).setup().get();
        click(a, R.id.add_detect_button, "用户名不能为空");
        set(a, R.id.add_detect_username, "Zhao");
        click(a, R.id.add_detect_button, "出生日期不能为空");
        pickDate(a, R.id.add_detect_birthday, 1990, 2, 5);
        assertEquals("1990-03-05", text(a, R.id.add_detect_birthday));
        ((RadioButton) a.findViewById(R.id.add_detect_sex_woman)).setChecked(true);
        set(a, R.id.add_detect_phone, "13800000000");
        // All required fields are now filled, so the form posts and closes only once the backend
        // replies, which is why the next line waits.
        click(a, R.id.add_detect_button, null);
        await(a::isFinishing);
        JSONObject g = BackendStub.guests(me.getId()).get(0);
        // The stub's stored guest shows the form's values, with the woman radio button sent as
        // gender 2.
        assertEquals("Zhao 1990-03-05 2 13800000000", g.getString("name") + " " + g.getString("birthday") + " " + g.get("gender") + " " + g.getString("phone"));

        // From here the signed-in user's token is refused, so a second add toasts a failure, its
        // page stays open, and the stub still holds only the first guest.
        me.setAuthorization("expired");
        AddDetectUserActivity b = Robolectric.buildActivity(AddDetectUserActivity.class).setup().get();
        set(b, R.id.add_detect_username, "Qin");
        set(b, R.id.add_detect_birthday, "1991-01-01");
        click(b, R.id.add_detect_button, null);
        await(() -> "增加用户信息失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
        assertEquals(1, BackendStub.guests(me.getId()).size());
    }

    /** Opens the QR page as AddDetectUserActivity does and waits until the QR of its socket shows. */
    private static MyDBarcodeActivity qrPage(AddDetectUserActivity add, IntentForResult[] started) {
        click(add, R.id.two_d_barcode, null);
        // The QR button is expected to start the page for a result with request code 1; the page
        // is then built from that recorded intent.
        started[0] = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(1, started[0].requestCode);
        MyDBarcodeActivity qr = Robolectric.buildActivity(MyDBarcodeActivity.class, started[0].intent).setup().get();
        // A drawable on the QR view means the page's socket connected and its code is shown.
        await(() -> ((ImageView) qr.findViewById(R.id.two_dimensional_code)).getDrawable() != null);
        return qr;
    }

    /**
     * Reads the socket id from the page's "mSocket" field, so that simulateScan reaches this page.
     */
    private static String socketId(Activity qr) { return ((Socket) ReflectionHelpers.getField(qr, "mSocket")).id(); }

    @Test
    public void scannedQrLogsInABoundGuestOrRegistersANewOneUpTheChain() {
        // The guest is bound to WeChat id "wx-q", so a scan with that id logs it in instead of
        // registering a new one.
        JSONObject bound = BackendStub.addGuest(me.getId(), "Qian", "1985-05-05", 1).fluentPut("openId", "wx-q");
        AddDetectUserActivity add = Robolectric.buildActivity(AddDetectUserActivity.class).setup().get();
        IntentForResult[] started = new IntentForResult[1];
        MyDBarcodeActivity qr = qrPage(add, started);
        // Back on the page after a pause, a new socket shows its QR and the old one is closed.
        Socket old = ReflectionHelpers.getField(qr, "mSocket");
        ImageView code = qr.findViewById(R.id.two_dimensional_code);
        // Clearing the image means the wait below can only pass once a QR has been set again after
        // the resume.
        code.setImageDrawable(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(qr);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(qr);
        await(() -> code.getDrawable() != null && !old.connected());
        // The bound id triggers "guest-login": the page sets that guest as the detect user, with
        // the signed-in user's token, and finishes with RESULT_OK.
        assertEquals("guest-login", SignInStub.simulateScan(socketId(qr), "wx-q"));
        await(qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals(bound.getString("id"), MyApplication.getDetectUserRespBean().getId());
        assertEquals(me.getAuthorization(), MyApplication.getDetectUserRespBean().getAuthorization());
        // A cancelled result leaves AddDetectUserActivity open; only the OK result that follows
        // closes it.
        shadowOf(add).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        assertFalse(add.isFinishing());
        shadowOf(add).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        assertTrue(add.isFinishing());

        AddDetectUserActivity add2 = Robolectric.buildActivity(AddDetectUserActivity.class).setup().get();
        // qrPage overwrites started[0] with the new page's intent, which is used again at the end
        // of this test.
        MyDBarcodeActivity qr2 = qrPage(add2, started);
        // An unknown id with nickname "Sun" triggers "guest-register", and the QR page starts
        // RegisterActivity2 for a result with that nickname filled in.
        assertEquals("guest-register", SignInStub.simulateScan(socketId(qr2), "wx-new", "Sun"));
        await(() -> shadowOf(qr2).peekNextStartedActivityForResult() != null);
        IntentForResult toRegister = shadowOf(qr2).getNextStartedActivityForResult();
        assertEquals(RegisterActivity2.class.getName(), toRegister.intent.getComponent().getClassName());
        RegisterActivity2 reg = Robolectric.buildActivity(RegisterActivity2.class, toRegister.intent).setup().get();
        assertEquals("Sun", text(reg, R.id.register_wechatname));
        // Registration is refused until a birthday is picked.
        click(reg, R.id.register_ok, "出生年月必填");
        // Month 6 is July in the zero-based picker, giving "1992-07-08".
        pickDate(reg, R.id.register_birthday, 1992, 6, 8);
        assertEquals("1992-07-08", text(reg, R.id.register_birthday));
        ((RadioButton) reg.findViewById(R.id.register_gender_woman)).setChecked(true);
        click(reg, R.id.register_ok, null);
        await(reg::isFinishing);
        // Finds the new guest by name among the signed-in user's guests in the stub.
        JSONObject guest = BackendStub.guests(me.getId()).stream().filter(x -> "Sun".equals(x.getString("name"))).findFirst().get();
        assertEquals("1992-07-08 2", guest.getString("birthday") + " " + guest.get("gender"));
        assertEquals(guest.getString("id"), MyApplication.getDetectUserRespBean().getId());
        assertEquals(me.getAuthorization(), MyApplication.getDetectUserRespBean().getAuthorization());
        // Handing each result back by hand closes the QR page, then the add page, just as a real
        // result would travel back up the chain.
        shadowOf(qr2).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertTrue(qr2.isFinishing());
        shadowOf(add2).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(qr2).getResultIntent());
        assertTrue(add2.isFinishing());
    }

    @Test
    public void updateDetectUserShowsTheGuestAndPostsTheChange() {
        JSONObject g = BackendStub.addGuest(me.getId(), "Zhou", "1980-01-02", 2).fluentPut("phone", "13900000000");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UpdateDetectUserActivity.class)
                .putExtra("detectUserInfo", JSON.parseObject(g.toJSONString(), RegisterUserRespBean.class));
        UpdateDetectUserActivity a = Robolectric.buildActivity(UpdateDetectUserActivity.class, i).setup().get();
        assertEquals("Zhou 1980-01-02 13900000000", text(a, R.id.update_detect_username) + " "
                + text(a, R.id.update_detect_birthday) + " " + text(a, R.id.update_detect_phone));
        RadioButton woman = a.findViewById(R.id.update_detect_sex_woman);
        // The gender comes from the record, but its radio button is disabled.
        assertTrue(woman.isChecked() && !woman.isEnabled());
        set(a, R.id.update_detect_username, "");
        click(a, R.id.update_detect_button, "用户名不能为空");
        set(a, R.id.update_detect_username, "Zhou Wei");
        click(a, R.id.update_detect_button, null);
        await(a::isFinishing);
        // The stub now holds the new name, and the gender is still 2.
        assertEquals("Zhou Wei 2", BackendStub.user(g.getString("id")).getString("name") + " " + BackendStub.user(g.getString("id")).get("gender"));

        // This guest belongs to another user "ma", so gao's update of it fails: a toast is shown,
        // the page stays open, and the stored name is unchanged.
        JSONObject other = BackendStub.addGuest(BackendStub.addUser("ma", "x", "Ma").getString("id"), "Mao", "1970-01-01", 1);
        // new Intent(i) keeps the target activity and replaces only the guest extra.
        UpdateDetectUserActivity b = Robolectric.buildActivity(UpdateDetectUserActivity.class, new Intent(i)
                .putExtra("detectUserInfo", JSON.parseObject(other.toJSONString(), RegisterUserRespBean.class))).setup().get();
        click(b, R.id.update_detect_button, null);
        await(() -> "更新用户信息失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
        assertEquals("Mao", BackendStub.user(other.getString("id")).getString("name"));
    }
}
