/*
 * Shows a QR code whose image URL carries the current socket.io connection id and the logged-in
 * user's id, then waits for server events on that same socket. A sign-in event stores the returned
 * user as the detect user and finishes with result OK. A sign-up event opens RegisterActivity2
 * with an openId and passes its success result back up. Each onResume builds and connects a new
 * socket, and each onPause disconnects it and removes its listeners. A new connection therefore
 * brings a new id and a new QR code. The loading dialog runs from onResume until the socket
 * connects or times out.
 */
package com.melvitra.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class MyDBarcodeActivity extends BaseActivity {
    private ImageView twoDimensionalCode;
    /**
     * This socket address is fixed here and does not come from AppConstant, unlike the QR image
     * URL.
     */
    private String SOCKETIO_URL = "http://app.example:8081";
    /**
     * SIGN_IN and SIGN_UP are the event names the server emits on this socket. initSocketIo binds
     * them to the two listeners.
     */
    private String SIGN_IN = "guest-login";
    private String SIGN_UP = "guest-register";
    private Socket mSocket;
    /**
     * The connection allows up to 10 reconnection attempts, 1000 ms apart, each with a 5000 ms
     * timeout. Only the timeout listener is attached here, and the rest are attached in
     * initSocketIo.
     */
    public void initSocket() {
        IO.Options options = new IO.Options();
        options.reconnectionAttempts = 10;
        options.reconnectionDelay = 1000;
        //连接超时的时间5s
        options.timeout = 5000;
        try {
            mSocket = IO.socket(SOCKETIO_URL, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Socket callbacks run off the UI thread, so the toast is posted to the UI thread.
        mSocket.on("connect_timeout", args -> {
            Log.i("bar code", "连接失败  " + args.toString() + "    mSocket.id();" + mSocket.id());
            runOnUiThread(() -> Toast.makeText(MyDBarcodeActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show());
            closeProgress();
        });
    }

    /**
     * The socket id exists only once the connection is up, so the QR image is loaded here. Loading
     * before connect would put no usable id into the URL.
     */
    Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.i("wechat", "登录listener id" + mSocket.id() );
            Log.e("wechat", "url==" + AppConstant.baseUrl + "qr-code/bind-and-register?id=" + mSocket.id() + "&userId=" + MyApplication.getRegisterUserRespBean().getId());
            closeProgress();
            runOnUiThread(() -> Glide.with(MyDBarcodeActivity.this).load(AppConstant.baseUrl + "qr-code/bind-and-register?id=" + mSocket.id() + "&userId=" + MyApplication.getRegisterUserRespBean().getId()).into(twoDimensionalCode));
        }
    };

    /**
     * The listener expects args[0] to be an org.json object with "code" and "data". An empty args
     * array is ignored. A non-200 code, or any parse or cast error, shows the server-error toast.
     * On 200, the parsed user is given the logged-in user's authorization before it is stored as
     * the detect user.
     */
    Emitter.Listener signInListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                if(args.length > 0) {
                    Log.i("wechat", "sign-in  " + mSocket.id());
                    JSONObject jsonObject = (JSONObject) args[0];
                    Log.e("wechat", "jsonObject==" + jsonObject.toString());
                    if (jsonObject.getInt("code") == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        System.out.println("======signInListener=========" + data.toString());
                        RegisterUserRespBean registerUserRespBean = new Gson().fromJson(data.toString(), RegisterUserRespBean.class);
                        registerUserRespBean.setAuthorization(MyApplication.getRegisterUserRespBean().getAuthorization());
                        MyApplication.setDetectUserRespBean(registerUserRespBean);
                        runOnUiThread(() -> Toast.makeText(MyDBarcodeActivity.this, "登陆成功", Toast.LENGTH_SHORT).show());
                        Intent intent = new Intent();
                        intent.putExtra("data_return", "success");
                        // The "data_return" extra set to "success" is what MainActivity's
                        // forwarded onActivityResult receives.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        runOnUiThread(() -> Toast.makeText(MyDBarcodeActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show());
                    }
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MyDBarcodeActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show());
            }
        }
    };

    /**
     * The "data" field holds the openId string for registration. Request code 1 is what
     * onActivityResult checks before passing the result on.
     */
    Emitter.Listener signUpListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.i("wechat", "sign-up" + mSocket.id());
                if(args.length > 0) {
                    JSONObject data = (JSONObject) args[0];
                    Intent intent = new Intent(MyDBarcodeActivity.this, RegisterActivity2.class);
                    intent.putExtra("openId", data.getString("data"));
                    Log.e("wechat", "signUpListener==" + data.getString("data"));
                    startActivityForResult(intent, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MyDBarcodeActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_d_barcode);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSocket();
        openProgress();
        initSocketIo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume connects a new socket (and QR), so this one is closed here.
        mSocket.disconnect();
        // off() with no arguments removes every listener, including the timeout one, so the old
        // socket cannot update the screen after a new one is made.
        mSocket.off();
    }

    private void initSocketIo() {
        try {
            mSocket.on(Socket.EVENT_CONNECT, connectListener);
            mSocket.on(SIGN_IN, signInListener);
            mSocket.on(SIGN_UP, signUpListener);
            mSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the registration screen started with code 1 and reporting "success"
        // is passed on, with the same extra, as this activity's own result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("data_return").equals("success")) {
                Intent intent = new Intent();
                intent.putExtra("data_return", "success");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    private void initView() {
        ImageView backIv = findViewById(R.id.back);
        backIv.setOnClickListener(view -> {
            finish();
        });
        twoDimensionalCode = findViewById(R.id.two_dimensional_code);
    }
}
