/*
 * Collects a guest user's name, birthday, sex and optional phone from a form, posts them as JSON
 * to the server and closes the screen on success. initView binds the views and attaches two shared
 * listeners: a click listener for back, code scanning, the birthday picker and submit, and a
 * checked listener that swaps the sex buttons' backgrounds. addUser checks the inputs, shows a
 * progress indicator and sends the request with an Authorization header. Its callbacks switch to
 * the UI thread with runOnUiThread before touching the progress indicator or showing toasts. The
 * scan screen is started with request code 1, and onActivityResult closes this screen when that
 * screen reports success.
 */
package com.melvitra.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.HttpUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AddDetectUserActivity extends BaseActivity {

    private ImageButton addDetectBack;
    private EditText addDetectUsername;
    private EditText addDetectBirthday;
    private RadioButton addDetectMan;
    private RadioButton addDetectWoman;
    private EditText addDetectPhone;
    private Button addDetectButton;
    private TextView twoDBarcode;

    //出生日期
    Calendar calendar = Calendar.getInstance();
    //当期年，月，日
    int mYear = calendar.get(Calendar.YEAR);
    /**
     * Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so these three values
     * can be passed to it unchanged as the picker's starting date.
     */
    int mMonth = calendar.get(Calendar.MONTH);
    int mDay = calendar.get(Calendar.DAY_OF_MONTH);
    //增加用户URL
    private String addUserUrl = AppConstant.baseUrl + "app-user/guest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_detect_user);
        // Must follow setContentView, because findViewById only finds views in the inflated
        // layout.
        initView();
    }

    private void initView() {
        //返回按钮
        this.addDetectBack = findViewById(R.id.add_detect_user_back);
        addDetectBack.setOnClickListener(onClickListener);
        //二维码
        this.twoDBarcode = findViewById(R.id.two_d_barcode);
        twoDBarcode.setOnClickListener(onClickListener);
        //用户名
        this.addDetectUsername = findViewById(R.id.add_detect_username);
        //出生日期
        this.addDetectBirthday = findViewById(R.id.add_detect_birthday);
        addDetectBirthday.setOnClickListener(onClickListener);
        //性别
        this.addDetectMan = findViewById(R.id.add_detect_sex_man);
        // The man button is checked and given its selected background by hand, since the listener
        // is attached only afterwards and does not fire for this first setChecked.
        addDetectMan.setChecked(true);
        addDetectMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
        addDetectMan.setOnCheckedChangeListener(onCheckedChangeListener);
        this.addDetectWoman = findViewById(R.id.add_detect_sex_woman);
        addDetectWoman.setOnCheckedChangeListener(onCheckedChangeListener);
        //手机号
        this.addDetectPhone = findViewById(R.id.add_detect_phone);
        //增加用户
        this.addDetectButton = findViewById(R.id.add_detect_button);
        addDetectButton.setOnClickListener(onClickListener);
    }

    /**
     * Shared by the back button, the scan text, the birthday field and the submit button, and
     * chooses the action by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_detect_user_back:
                    finish();
                    break;
                case R.id.two_d_barcode:
                    Intent intent = new Intent(AddDetectUserActivity.this, MyDBarcodeActivity.class);
                    // Request code 1 must match the check in onActivityResult, or the scan result
                    // is ignored.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.add_detect_birthday:
                    //生日
                    DatePickerDialog dpd = new DatePickerDialog(AddDetectUserActivity.this,
                            AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Log.i("date", "year:" + year + " month:" + monthOfYear + " dayOfMonth:" + dayOfMonth);
                            // The picker's month is zero-based, so one is added and single digits
                            // are zero-padded. For example, year 1990, monthOfYear 2 and
                            // dayOfMonth 5 give "1990-03-05".
                            String month = (monthOfYear + 1) + "";
                            month = (monthOfYear + 1) >= 10 ? month : "0" + month;
                            String day = dayOfMonth + "";
                            day = dayOfMonth >= 10 ? day : "0" + day;
                            String dateStr = year + "-" + month + "-" + day;
                            addDetectBirthday.setText(dateStr);
                        }
                    }, mYear, mMonth, mDay);
                    dpd.show();
                    break;
                case R.id.add_detect_button:
                    //增加用户
                    addUser();
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.i("checkButton", isChecked + "");
            switch (compoundButton.getId()) {
                case R.id.add_detect_sex_man://勾选男
                    Log.i("checkButtonMan", isChecked + "");
                    // A checked button gets its sex-specific background, and an unchecked one
                    // falls back to the shared plain background.
                    if (isChecked) {
                        addDetectMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
                    } else {
                        addDetectMan.setBackgroundResource(R.drawable.register_group_bg);
                    }
                    break;
                case R.id.add_detect_sex_woman://勾选女
                    Log.i("checkButtonWoman", isChecked + "");
                    if (isChecked) {
                        addDetectWoman.setBackgroundResource(R.drawable.register_group_bg_normal_woman);
                    } else {
                        addDetectWoman.setBackgroundResource(R.drawable.register_group_bg);
                    }
                    break;
            }
        }
    };

    /**
     * 增加用户
     */
    private void addUser() {
        Map<String, Object> userMap = new HashMap();
        //用户名
        String username = addDetectUsername.getText().toString();
        // Returns before any request is sent, so the later fields are not read.
        if (username.isEmpty()) {
            Toast.makeText(AddDetectUserActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
            return;
        } else {
            userMap.put("name", username);
        }
        //生日
        String birthday = addDetectBirthday.getText().toString();
        if (birthday.isEmpty()) {
            Toast.makeText(AddDetectUserActivity.this, "出生日期不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // Shown only after both required checks pass, so the early returns never leave the
        // indicator open. Each network outcome closes it again.
        openProgress();
        userMap.put("birthday", birthday);
        //性别
        int sex = 1;
        // Sex is 1 unless the woman button is checked and the man button is not. If neither is
        // checked, it also stays 1.
        if (addDetectMan.isChecked() || !addDetectWoman.isChecked()) {
            sex = 1;
        } else {
            sex = 2;
        }
        userMap.put("gender", sex);

        //手机号
        String phone = addDetectPhone.getText().toString();
        // An empty phone leaves the key out of the JSON entirely rather than sending an empty
        // string.
        if (!phone.isEmpty()) {
            userMap.put("phone", phone);
        }

        //请求参数
        String param = JSONObject.toJSONString(userMap);
        //请求头
        Map<String, String> headerMap = new HashMap();
        // The token comes from the registered-user bean held by MyApplication.
        headerMap.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpAsycPost(addUserUrl, param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    closeProgress();
                    Toast.makeText(AddDetectUserActivity.this, "增加用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closed for every response, before the body is read, so parse failures below do
                // not leave the indicator open.
                runOnUiThread(() -> {
                    closeProgress();
                });
                try {
                    String dataString = response.body().string();
                    Log.i("detectUser", dataString);
                    JSONObject data = JSONObject.parseObject(dataString);
                    // Only a JSON code of 200 closes the screen. A missing code makes getInteger
                    // return null, and unboxing that null throws into the catch below.
                    if (data.getInteger("code") == 200) {
                        finish();
                    } else {
                        runOnUiThread(() -> {
                            Toast.makeText(AddDetectUserActivity.this, "增加用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        Toast.makeText(AddDetectUserActivity.this, "增加用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                    });
                }

            }
        }, headerMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches request code 1 from the scan screen, and closes this screen only when that
        // screen returns "success" under "data_return".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("data_return");
            if (result.equals("success")) {
                finish();
            }
        }
    }
}
