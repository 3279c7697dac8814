/*
 * Shows a login screen, sends the account with a salted hash of the password as an asynchronous
 * POST to the session endpoint, and on a 200 code saves the returned user both to a file and to
 * the application object before opening the main screen. One click listener serves four views:
 * login, registration, the terms page and the WechatActivity screen. Login only goes ahead when
 * the terms checkbox is ticked and both fields are non-empty. A loading dialog opens before the
 * request and is closed in both OkHttp callbacks. A network failure reaches the UI as a message to
 * the handler rather than a direct toast.
 */
package com.melvitra.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.LoginReqBean;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.customview.KyLoadingBuilder;
import com.melvitra.doctor.utils.ApplicationUtils;
import com.melvitra.doctor.utils.HttpUtils;
import com.melvitra.doctor.view.ClearEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {
    private Button loginBt;
    private ImageButton loginWechat;
    private TextView tvRegister;
    private EditText edPwd;
    private ClearEditText edAccount;
    /**
     * Built once when the activity is constructed, so a later change to AppConstant.baseUrl does
     * not affect an existing instance.
     */
    private String LOGIN_URL = AppConstant.baseUrl + "app-user/session";
    private KyLoadingBuilder builder;
    private CheckBox loginCheck;
    private TextView ruleTv;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. That lets onFailure, which runs on an OkHttp background thread, get a
     * toast shown by sending message code 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ApplicationUtils.toastShow(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG);
            }
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_register_tv:
                    doRegister();
                    break;
                case R.id.login_bt_login:
                    // An unticked checkbox stops the flow here, before the field checks or any
                    // request.
                    if (!loginCheck.isChecked()) {
                        Toast.makeText(LoginActivity.this, "请阅读免责条款与隐私协议，并同意", Toast.LENGTH_LONG).show();
                    } else {
                        doLogin();
                    }
                    break;
                case R.id.rule_tv:
                    Intent ruleIntent = new Intent(LoginActivity.this, ExceptionClauseActivity.class);
                    startActivity(ruleIntent);
                    break;
                case R.id.login_wechat:
                    Intent intent = new Intent(LoginActivity.this, WechatActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        setListeners();
    }

    private void setListeners() {
        loginBt.setOnClickListener(listener);
        //绑定注册事件
        tvRegister.setOnClickListener(listener);
        loginWechat.setOnClickListener(listener);
        ruleTv.setOnClickListener(listener);
    }

    private void initView() {
        edAccount = findViewById(R.id.login_account);
        edPwd = findViewById(R.id.login_password);
        tvRegister = findViewById(R.id.login_register_tv);
        loginBt = findViewById(R.id.login_bt_login);
        loginWechat = findViewById(R.id.login_wechat);
        loginCheck = findViewById(R.id.login_checkbox);
        ruleTv = findViewById(R.id.rule_tv);
    }

    private void doRegister() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
    }

    private void doLogin() {
        Log.i("click", "login button click......");
        String account = edAccount.getText().toString();
        String pwd = edPwd.getText().toString();
        // Only empty strings are rejected: text is not trimmed, so a field holding just spaces
        // passes.
        if (account.isEmpty() || pwd.isEmpty()) {
            ApplicationUtils.toastShow(getApplicationContext(), "用户名或密码为空", Toast.LENGTH_SHORT);
            return;
        }
        // The dialog is opened before the request, so every path that follows must reach
        // closeProgress.
        openProgress();
        LoginReqBean loginReqBean = new LoginReqBean();
        // The secret is the hash of the salt placed before the password. For salt "ab3x" and
        // password "pass", the hashed string is "ab3xpass". The salt itself is sent as its own
        // field.
        String salt = ApplicationUtils.getRandomString(4);
        loginReqBean.setSalt(salt);
        loginReqBean.setUsername(account);
        loginReqBean.setSecret(ApplicationUtils.md5Decode32(salt + pwd));
        loginReqBean.setRegistrationId(MyApplication.getInstance().getRegistrationId());
        String params = JSONObject.toJSONString(loginReqBean);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("http", "login is error");
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                closeProgress();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in res and every later step parses
                // that string.
                String res = response.body().string();
                // the body carries the session authorization, so it is not logged
                Log.i("response", "login response received");
                // Closing happens before parsing, so the dialog goes away whether the code is 200,
                // another code, or the body fails to parse.
                closeProgress();
                try {
                    JSONObject jsonObject = JSONObject.parseObject(res);
                    // getInteger gives an Integer, so a body without "code" fails when unboxed.
                    // The catch below then shows the generic service-error toast.
                    if (jsonObject.getInteger("code") == 200) {
                        String user = JSONObject.toJSONString(jsonObject.getJSONObject("data"));
                        RegisterUserRespBean registerUserRespBean = JSONObject.parseObject(user, RegisterUserRespBean.class);
                        // The stored record carries the local login time and the app version on
                        // top of the server's data fields.
                        registerUserRespBean.setCreateTime(System.currentTimeMillis());
                        registerUserRespBean.setVERSION(MyApplication.getInstance().getVERSION());
                        // The same JSON is written to the "currentUserInfo" file and kept in
                        // memory through MyApplication, so both copies hold identical fields.
                        ApplicationUtils.fileWrite(JSONObject.toJSONString(registerUserRespBean), "currentUserInfo");
                        MyApplication.setRegisterUserRespBean(registerUserRespBean);

                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        // Finishing removes the login screen from the back stack, so pressing back
                        // in MainActivity does not return here.
                        finish();
                    } else {
                        // For any code other than 200 the server's own "message" text is shown,
                        // posted to the UI thread because this callback runs in the background.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "服务出现异常，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        // Only exceptions thrown while starting the request land here. Failures after that go to
        // onFailure.
        try {
            HttpUtils.httpAsycPost(LOGIN_URL, params, callback);
        } catch (Exception e) {
            Toast.makeText(this, "服务出现异常，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openProgress() {
        // A new builder replaces the field on each call, so closeProgress dismisses only the most
        // recently opened dialog.
        builder = new KyLoadingBuilder(this);
        builder.setIcon(R.mipmap.loading04);//设置背景的图片
        builder.setText("正在加载中...");//设置正在加载中的字
        //设置是否外部触摸页面消失
        builder.setOutsideTouchable(false);
        //设置是否返回键页面消失
        builder.setBackTouchable(false);
        builder.show();
    }

    @Override
    public void closeProgress() {
        // The null check covers closeProgress running before openProgress was ever called.
        if (builder != null) {
            builder.dismiss();
        }
    }
}
