/*
 * Checks RegisterActivity's field validation and registration against the stub backend. Each press
 * of the register button should toast the first field that is still missing or wrong. The birthday
 * comes from a date picker. A taken account name gets a failure toast, and a free one closes the
 * screen with the user stored.
 */
package com.melvitra.doctor.entry;

import static com.melvitra.doctor.AppTestSupport.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.RegisterActivity;
import com.melvitra.doctor.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Test
    public void checksFieldsInOrderThenRegisters() throws Exception {
        startBackend();
        hosts();
        // This account name exists already, so the first complete attempt must fail.
        BackendStub.addUser("taken", "x", "x");
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds a field id, the toast expected on the next press, and the text then typed
        // into that field. The confirm row appears twice so that a mismatched entry is caught
        // before it is corrected, and null leaves the birthday to the picker.
        Object[][] steps = {{R.id.register_account, "账号必填", "taken"}, {R.id.register_pwd, "密码必填", "abc123"},
                {R.id.register_comfirm_pwd, "确认密码必填", "abc124"}, {R.id.register_comfirm_pwd, "两次输入密码不一致", "abc123"},
                {R.id.register_username, "用户名必填", "李四"}, {R.id.register_birthday, "出生年月必填", null}};
        for (Object[] s : steps) {
            a.findViewById(R.id.register_button).performClick();
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
            if (s[2] != null) ((EditText) a.findViewById((Integer) s[0])).setText((String) s[2]);
        }
        a.findViewById(R.id.register_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March and the field shows 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1990-03-05", ((EditText) a.findViewById(R.id.register_birthday)).getText().toString());
        ((RadioButton) a.findViewById(R.id.register_sex_woman)).setChecked(true);
        ((EditText) a.findViewById(R.id.register_phone)).setText("13800000000");

        a.findViewById(R.id.register_button).performClick();
        await(() -> "注册用户失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.register_account)).setText("lisi");
        a.findViewById(R.id.register_button).performClick();
        await(a::isFinishing);
        JSONObject u = BackendStub.userByName("lisi");
        assertEquals("李四", u.getString("name"));
        assertEquals("1990-03-05", u.getString("birthday"));
        // Checking the woman radio button stores gender 2.
        assertEquals(2, u.getIntValue("gender"));
        assertEquals("13800000000", u.getString("phone"));
    }
}
