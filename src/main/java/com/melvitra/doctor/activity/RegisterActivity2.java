/*
 * Finishes registration for a user whose data arrives as JSON in the "openId" extra. That JSON is
 * parsed into a RegisterUserRespBean and its name is shown. The user then picks a birthday and
 * gender, which are sent with that name in a PUT to the user endpoint, authorised with the bean's
 * Authorization value. On a 200 reply the response's data object is stored and a Handler message,
 * handled on the main thread, merges age, gender and birthday into the bean. It puts the bean into
 * MyApplication and returns RESULT_OK to the caller. Failures show a toast and close progress.
 */
package com.melvitra.doctor.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.HttpUtils;
import com.melvitra.doctor.view.DatePickDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The activity is its own click listener; onClick dispatches on the id of the confirm button or
 * the birthday field.
 */
public class RegisterActivity2 extends BaseActivity  implements View.OnClickListener{
    private EditText registerBirthday;
    private TextView register_ok;
    private RadioButton radioButtonMan, radioButtonWoman;
    Calendar calendar = Calendar.getInstance();//得到一个Calendar的实例
    int mYear = calendar.get(Calendar.YEAR);
    int mMonth = calendar.get(Calendar.MONTH);//月份是从0开始的，所以要加1
    int mDay = calendar.get(Calendar.DAY_OF_MONTH);
    String userJson = "";
    /**
     * Parsed in onCreate, read by register() for the name and Authorization header, and updated by
     * the handler after a 200 reply.
     */
    RegisterUserRespBean registerUserInfo;
    /**
     * Written on the OkHttp thread just before the handler message is sent, and read in
     * handleMessage on the main thread.
     */
    private JSONObject dataJson;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        // initView must come first, because the next lines call setText on register_wechatname,
        // which initView looks up.
        initView();
        userJson = getIntent().getStringExtra("openId");
        registerUserInfo = new Gson().fromJson(userJson,RegisterUserRespBean.class);
        register_wechatname.setText(registerUserInfo.getName());
    }

    private TextView register_wechatname;

    public void initView() {
        registerBirthday = findViewById(R.id.register_birthday);
        registerBirthday.setOnClickListener(this);
        register_ok = findViewById(R.id.register_ok);
        register_ok.setOnClickListener(this);
        radioButtonMan = findViewById(R.id.register_gender_man);
        // The man button is checked before the listener is attached on the next lines, so this
        // does not change its text colour.
        radioButtonMan.setChecked(true);
        radioButtonWoman = findViewById(R.id.register_gender_woman);
        radioButtonMan.setOnCheckedChangeListener(onCheckedChangeListener);
        radioButtonWoman.setOnCheckedChangeListener(onCheckedChangeListener);
        register_wechatname = findViewById(R.id.register_wechatname);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_ok:
                register();
                break;
            case R.id.register_birthday:
                // Same formatting as in RegisterActivity: the zero-based month gets one added and
                // is padded with the day, so month 0 and day 3 give "-01-03".
                DatePickerDialog dialog = new DatePickerDialog(this, R.style.DialogTheme,
                        (view1, year, month, dayOfMonth) -> {
                            Log.i("date", "year:" + year + " month:" + month + " dayOfMonth:" + dayOfMonth);
                            String m = String.valueOf(month + 1);
                            if (month + 1 < 10)
                                m = "0" + m;
                            String d = String.valueOf(dayOfMonth);
                            if (dayOfMonth < 10)
                                d = "0" + d;
                            String date = year + "-" + m + "-" + d;
                            registerBirthday.setText(date);
                        }, mYear, mMonth, mDay);
                // Must come before show(), because a window feature can only be requested before
                // the dialog's content is set up.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void showDateDialog() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateBirthday = sdf.format(new Date(System.currentTimeMillis()));
        DatePickDialog dateDialog = new DatePickDialog(this, R.style.DialogTheme, dateBirthday);
        dateDialog.setOnListener(new DatePickDialog.ClickListener() {
            @Override
            public void cancle() {
                dateDialog.dismiss();
            }

            @Override
            public void dateSet(int year, int month, int day) {
                StringBuffer nowDate = new StringBuffer();
                nowDate.append(year + "-");
                if (month < 10) {
                    nowDate.append("0" + month + "-");
                } else {
                    nowDate.append(month + "-");
                }
                if (day < 10) {
                    nowDate.append("0" + day);
                } else {
                    nowDate.append(day);
                }
                dateDialog.dismiss();
                registerBirthday.setText(nowDate.toString());
            }
        });
        dateDialog.setCanceledOnTouchOutside(false);
        dateDialog.show();
    }

    /**
     * Only birthday and gender are checked here; the name comes from the parsed bean rather than
     * from user input.
     */
    private void register() {
        String birthday = registerBirthday.getText().toString();
        if (birthday.isEmpty()) {
            Toast.makeText(this, "出生年月必填", Toast.LENGTH_LONG).show();
            return;
        }

        int gender = 1; //1： 男  2： 女

        if (radioButtonMan.isChecked()) {
            gender = 1;
        } else if (radioButtonWoman.isChecked()) {
            gender = 2;
        } else {
            Toast.makeText(this, "性别未选择", Toast.LENGTH_LONG).show();
            return;
        }

        Log.e("register", "birthday==" + birthday);
        openProgress();

        // The Authorization value is taken from the bean parsed out of the intent extra.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", registerUserInfo.getAuthorization());
        headers.put("Content-Type", "application/json;charset=UTF-8");

        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("birthday", birthday);
        mapParam.put("gender", gender);
        mapParam.put("name", registerUserInfo.getName());
        // The phone is always sent as an empty string.
        mapParam.put("phone", "");
        // The headers map is passed as the last argument, after the callback.
        HttpUtils.httpAsycPut(REGISTER_URL, JSONObject.toJSONString(mapParam), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(RegisterActivity2.this, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                    closeProgress();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resultData = response.body().string();
                JSONObject jsonObject = JSONObject.isValidObject(resultData) ? JSONObject.parseObject(resultData) : new JSONObject();
                Integer code = jsonObject.getInteger("code");
                if (code != null && code == 200) {
                    // The data object is assigned before the message is sent, so the handler reads
                    // the value from this reply.
                    RegisterActivity2.this.dataJson = jsonObject.getJSONObject("data");
                    handler.sendEmptyMessage(1);
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(RegisterActivity2.this, "添加用户失败，请稍后再试", Toast.LENGTH_LONG).show();
                        closeProgress();
                    });
                }
            }
        }, headers);
    }


    /**
     * Swaps the text colour of whichever button changed: the colorWrite resource when checked,
     * colorBlack when unchecked.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.i("checkButton", isChecked + "");
            switch (compoundButton.getId()) {
                case R.id.register_gender_man: {
                    Log.i("checkButtonMan", isChecked + "");
                    if (isChecked)
                        radioButtonMan.setTextColor(getResources().getColor(R.color.colorWrite));
                    else radioButtonMan.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
                }
                case R.id.register_gender_woman: {
                    Log.i("checkButtonWoman", isChecked + "");
                    if (isChecked)
                        radioButtonWoman.setTextColor(getResources().getColor(R.color.colorWrite));
                    else radioButtonWoman.setTextColor(getResources().getColor(R.color.colorBlack));
                    break;
                }
            }
        }
    };
    /**
     * Built when the activity is built, on the main thread, so handleMessage runs there and can
     * touch views and finish the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                closeProgress();
                // The data object is turned back into a string so Gson can map it onto
                // RegisterUserRespBean; only age, gender and birthday are copied over.
                RegisterUserRespBean bean = new Gson().fromJson(dataJson.toString(), RegisterUserRespBean.class);
                registerUserInfo.setAge(bean.getAge());
                registerUserInfo.setGender(bean.getGender());
                registerUserInfo.setBirthday(bean.getBirthday());
                // The authorization comes from the register bean held by MyApplication, not from
                // the value sent in the request header.
                registerUserInfo.setAuthorization(MyApplication.getRegisterUserRespBean().getAuthorization());
                MyApplication.setDetectUserRespBean(registerUserInfo);
                Intent intent = new Intent();
                intent.putExtra("data_return", "success");
                // The result is set before finish() so the calling activity gets "data_return"
                // with RESULT_OK.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

        }
    };
    private String REGISTER_URL = AppConstant.baseUrl + "app-user";
}
