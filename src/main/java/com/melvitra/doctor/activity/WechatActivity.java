/*
 * Runs a QR-code sign-in screen over a Socket.IO connection. The constructor builds the client,
 * onCreate shows a progress dialog and registers the connect, sign-in and sign-up listeners before
 * connecting, and once connected the QR image is loaded with the socket id in its URL. A
 * successful sign-in payload becomes a RegisterUserRespBean that is written to a file and set on
 * MyApplication, then a registerClient event is emitted, the login screens close and MainActivity
 * starts. onDestroy disconnects and drops every listener.
 */
package com.melvitra.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.ApplicationUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WechatActivity extends BaseActivity{
    private ImageView twoDimensionalCode; // 二维码
    private ImageButton wechatBtBack; //返回按钮
    /**
     * Server address passed to IO.socket in the constructor; if it fails to parse, mSocket is left
     * null.
     */
    private String SOCKETIO_URL = "http://socket.example:8081";
    private Socket mSocket;
    /**
     * Event names bound in initSocketIo; CONNECT is the Socket.IO client's built-in connection
     * event, while the other two are sent by the server.
     */
    private String CONNECT = "connect";
    private String SIGN_IN = "sign-in";
    private String SIGN_UP = "sign-up";

    public WechatActivity() {
        // The client is built in the constructor, before onCreate, so it already exists when
        // initSocketIo attaches listeners. It tries up to 10 reconnections 1000 ms apart, with a
        // 5000 ms timeout per connection attempt.
        IO.Options options = new IO.Options();
        options.reconnectionAttempts = 10;
        options.reconnectionDelay = 1000;
        options.timeout = 5000;
        try {
            mSocket = IO.socket(SOCKETIO_URL,options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // On a connection timeout the progress dialog from onCreate is dismissed and a retry-later
        // toast is shown. The toast goes through runOnUiThread because Socket.IO listeners run on
        // the client's own thread.
        mSocket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i("wechat","连接失败  "+args.toString() + "    mSocket.id();" +mSocket.id());
                WechatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WechatActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
                closeProgress();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wechat);
        initView();
        // The progress dialog stays up until connectListener or the timeout listener closes it.
        openProgress();
        initSocketIo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgress();
        // mSocket is null here if the URL failed to parse in the constructor. off() with no
        // arguments removes every listener, so a late event cannot reach this finished activity.
        if(mSocket != null){
            mSocket.disconnect();
            mSocket.off();
        }
    }

    /**
     * 初始化链接信息
     */
    private void initSocketIo(){
        try{
            // Listeners are attached before connect() so that the first connect event is not
            // missed.
            mSocket.on(CONNECT, connectListener);
            mSocket.on(SIGN_IN, signInListener);
            mSocket.on(SIGN_UP, signUpListener);
            mSocket.connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    private void initView(){
        twoDimensionalCode = findViewById(R.id.two_dimensional_code);
        wechatBtBack = findViewById(R.id.wechat_bt_back);
        wechatBtBack.setOnClickListener(onClickListener);
    }

    /**
     * 监听器
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.wechat_bt_back){
                finish();
            }
        }
    };

    /**
     * Runs once the socket is connected and has an id. The QR image URL is AppConstant.baseUrl
     * plus qr-code/app-sign-in?id= plus that id, which ties the image to this connection. Glide
     * has to be called on the UI thread.
     */
    Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("wechat","登录listener id" + mSocket.id());
            closeProgress();
            WechatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(WechatActivity.this).load(AppConstant.baseUrl +"qr-code/app-sign-in?id=" + mSocket.id()).into(twoDimensionalCode);

                }
            });
        }
    };

    /**
     * An event with no arguments is ignored. If the payload is not a JSONObject, or lacks any key
     * read below, an exception is thrown and the catch shows only a toast, so every field is
     * required.
     */
    Emitter.Listener signInListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try{
                if (args.length > 0) {
                    Log.i("wechat","sign-in  "+mSocket.id());
                    JSONObject data = (JSONObject) args[0];
                    // Only code 200 counts as success; any other code shows the generic
                    // server-error toast.
                    if(data.getInt("code") == 200){
                        JSONObject body = data.getJSONObject("data");
                        RegisterUserRespBean registerUserRespBean = new RegisterUserRespBean();
                        registerUserRespBean.setAuthorization(body.getString("authorization"));
                        registerUserRespBean.setExpiredIn(body.getInt("expiredIn"));
                        registerUserRespBean.setId(body.getString("id"));
                        registerUserRespBean.setGuests(body.getInt("guests"));
                        registerUserRespBean.setDoctor(body.getBoolean("doctor"));
                        JSONArray jsonArray = body.getJSONArray("roles");
                        // Each JSON array is copied into a plain array sized from its length, so
                        // an empty roles or authorities array gives a zero-length array.
                        int[] roles = new int[jsonArray.length()];
                        for(int i = 0;i < jsonArray.length();i++){
                            roles[i] = jsonArray.getInt(i);
                        }
                        registerUserRespBean.setRoles(roles);
                        registerUserRespBean.setPassword(body.getString("password"));
                        registerUserRespBean.setOpenId(body.getString("openId"));
                        registerUserRespBean.setMaxGuests(body.getInt("maxGuests"));
                        registerUserRespBean.setUsername(body.getString("username"));
                        registerUserRespBean.setPhone(body.getString("phone"));
                        registerUserRespBean.setBirthday(body.getString("birthday"));
                        registerUserRespBean.setAge(body.getInt("age"));
                        registerUserRespBean.setGender(body.getInt("gender"));
                        registerUserRespBean.setMembership(body.getBoolean("membership"));
                        registerUserRespBean.setDisabled(body.getBoolean("disabled"));
                        registerUserRespBean.setAccessLevel(body.getInt("accessLevel"));
                        registerUserRespBean.setMaxGuestsModified(body.getBoolean("maxGuestsModified"));
                        JSONArray authoritiesJSONArray = body.getJSONArray("authorities");
                        String[] authorities = new String[authoritiesJSONArray.length()];
                        for(int j = 0; j < authoritiesJSONArray.length();j++){
                            authorities[j] = authoritiesJSONArray.getString(j);

                        }
                        registerUserRespBean.setAuthorities(authorities);
                        registerUserRespBean.setWeChatNickname(body.getString("weChatNickname"));
                        registerUserRespBean.setSignedByName(body.getString("signedByName"));
                        registerUserRespBean.setMembershipExpiredAt(body.getString("membershipExpiredAt"));
                        registerUserRespBean.setConcat(body.getBoolean("isConcat"));
                        registerUserRespBean.setName(body.getString("name"));
                        // createTime comes from the device clock at sign-in, not from the payload.
                        registerUserRespBean.setCreateTime(System.currentTimeMillis());
                        registerUserRespBean.setDoctorAvatar(body.getString("doctorAvatar"));
                        registerUserRespBean.setBrandDescription(body.getString("brandDescription"));
                        registerUserRespBean.setServiceContent(body.getString("serviceContent"));
                        registerUserRespBean.setDoctorDescription(body.getString("doctorDescription"));
                        registerUserRespBean.setSignedBy(body.getString("signedBy"));
                        registerUserRespBean.setVERSION(MyApplication.getInstance().getVERSION());
                        // The bean is stored as fastjson JSON under currentUserInfo and also set
                        // on MyApplication, so the stored copy and the in-memory copy match.
                        ApplicationUtils.fileWrite(com.alibaba.fastjson.JSONObject.toJSONString(registerUserRespBean),"currentUserInfo");

                        MyApplication.setRegisterUserRespBean(registerUserRespBean);
                        // registerClient pairs the app's registrationId with the signed-in user id
                        // and is sent as a JSON string, not as an object.
                        Map<String, String> map = new HashMap<>();
                        map.put("registrationId", MyApplication.getInstance().getRegistrationId());
                        map.put("userId", registerUserRespBean.getId());
                        mSocket.emit("registerClient", com.alibaba.fastjson.JSONObject.toJSONString(map));
                        Intent intent = new Intent(WechatActivity.this, MainActivity.class);
                        LoginActivity loginActivity = null;
                        // The first LoginActivity in the app's activity list is finished along
                        // with this screen, so neither stays under MainActivity. finish() only
                        // schedules the close, so the startActivity call after it still runs.
                        for (Activity activity : MyApplication.getInstance().getFullActivitys()) {
                            if( activity instanceof LoginActivity){
                                loginActivity = (LoginActivity)activity;
                                break;
                            }
                        }
                        if(loginActivity != null){
                            loginActivity.finish();
                        }
                        finish();
                        startActivity(intent);
                    }else{
                        WechatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WechatActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            }catch (Exception e){
                WechatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WechatActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    /**
     * Any sign-up event with at least one argument is reported as a failed login for an unknown
     * account; the payload itself is never read.
     */
    Emitter.Listener signUpListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try{
                Log.i("wechat","sign-up"+mSocket.id());
                if (args.length > 0) {
                    WechatActivity.this.runOnUiThread(() -> Toast.makeText(WechatActivity.this, "登陆失败,此账户不存在", Toast.LENGTH_LONG).show());
                }
            }catch (Exception e){
                WechatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WechatActivity.this, "请求服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };
}
