/*
 * Splash screen that gets storage permission, fetches a remote JSON config to set the API host and
 * base URL, and then opens either the login or the main screen. Once both permissions are held, at
 * start or after the grant callback, process() requests the config. Its callback writes
 * AppConstant.host and AppConstant.baseUrl, which later screens read, and then checks the saved
 * user file. The result is posted to the handler with a 2 second delay, and the handler either
 * navigates or, after a network failure, runs process() again.
 */
package com.melvitra.doctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.BuildConfig;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.ApplicationUtils;
import com.melvitra.doctor.utils.HttpUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Build flag that decides whether the fetched entryPoint or a fixed test address becomes the
     * host.
     */
    public static final boolean EXTERNAL_RELEASE = BuildConfig.ENVIRONMENT;

    /**
     * Created as the activity is built on the main thread, so its messages run there. Message 1
     * opens LoginActivity and message 2 opens MainActivity, each finishing the splash, and message
     * 3 retries the config fetch.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                case 2: {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                case 3:{
                    process();
                    return;
                }
            }

        }
    };

    /**
     * Both must be held before process() runs, whether they are found at start or granted through
     * onPermissionsGranted.
     */
    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //请求权限
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing

            process();

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "您必须授权开启存储权限，才能进行下一步操作",
                    102, perms);
        }

    }

    /**
     * A network failure retries every 2 seconds through message 3 for as long as it keeps failing,
     * while a parse error only shows a toast and queues nothing.
     */
    public void process() {

        HttpUtils.httpGet("https://cdn.example/android/config-test.json", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SplashActivity.this, "网络访问失败,请检查网络", Toast.LENGTH_LONG).show();
                        //请求失败,稍后重新请求
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessageDelayed(message, 2000);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    String jsonStr = response.body().string();
                    JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                    String entryPoint = jsonObject.getString("entryPoint");
                    // Only the host depends on the flag; baseUrl below is always built from the
                    // fetched entryPoint.
                    if (EXTERNAL_RELEASE) {
                        AppConstant.host = entryPoint;
                    } else {
                        AppConstant.host = "http://app.example:81";
                    }
                    // For example, an entryPoint E gives a baseUrl of E/api.v1/, which later
                    // screens extend with endpoint paths.
                    AppConstant.baseUrl = entryPoint + "/api.v1/";
                    //检查本地的登录信息，查看是否需要登录
                    boolean isLogin = checkLoginInfo();
                    Message message = new Message();
                    // checkLoginInfo returns true when a login is required, so true maps to
                    // message 1 and the login screen.
                    if (isLogin) {
                        message.what = 1;
                    } else {
                        message.what = 2;
                    }
                    //基地址拼接成功,跳转到登录或主界面
                    handler.sendMessageDelayed(message, 2000);
                } catch (Exception e) {
                    // An unreadable body or unparsable JSON lands here with only a toast; no retry
                    // is queued, so the splash stays on screen.
                    runOnUiThread(() ->
                        Toast.makeText(SplashActivity.this, "网络访问失败,请检查网络", Toast.LENGTH_LONG).show());
                }

            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @SuppressLint("ShowToast")
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        //权限开启成功
        process();
    }

    /**
     * process() is not called on denial, so the app stays on the splash.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        //权限拒绝
        Toast.makeText(this, "拒绝权限，不再弹出询问框，请前往APP应用设置中打开此权限", Toast.LENGTH_LONG).show();
    }

    /**
     * 检查登录信息，如需重新登录返回true,反之返回false
     */
    private boolean checkLoginInfo() {
        String content = ApplicationUtils.readFile("currentUserInfo");
        // Empty content means no saved user, so a login is required.
        if (content.isEmpty()) {
            return true;
        }

        RegisterUserRespBean userRespBean = JSONObject.parseObject(content, RegisterUserRespBean.class);
        // A saved user from a different app VERSION than the running one forces a new login.
        if (!userRespBean.getVERSION().equals(MyApplication.getInstance().getVERSION())){
            return true;
        }else {
            long createTime = userRespBean.getCreateTime();
            // expiredIn has 300 subtracted before it is scaled by 1000. For example, 7200 gives
            // 6,900,000 ms, so a token created more than 115 minutes ago counts as expired.
            long expiredTime = (userRespBean.getExpiredIn() - 300) * 1000;
            long currentTime = System.currentTimeMillis();
            if (currentTime - createTime > expiredTime) {
                //token有效期到期需要重新登录
                return true;
            }
            // Only a same-version user that has not expired is stored globally, where later
            // requests read its Authorization.
            MyApplication.setRegisterUserRespBean(userRespBean);
        }
        return false;
    }
}
