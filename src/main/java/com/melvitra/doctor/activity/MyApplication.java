package com.melvitra.doctor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceSession;
import com.melvitra.doctor.bean.RegisterUserRespBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyApplication extends Application {
    private static MyApplication instance;
    private static RegisterUserRespBean registerUserRespBean;
    private static RegisterUserRespBean detectUserRespBean;
    private static HttpProxyCacheServer proxy;
    /**
     * 存活的 BaseActivity，由 BaseActivity 加入和移除
     */
    private final List<Activity> activitys = new CopyOnWriteArrayList<>();
    private Device device;
    private DeviceSession deviceSession;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public String getVERSION() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return versionName != null ? versionName : "1.0";
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * 未集成推送 SDK，没有推送注册 id
     */
    public String getRegistrationId() {
        return "";
    }

    public static RegisterUserRespBean getRegisterUserRespBean() {
        return registerUserRespBean;
    }

    /**
     * 登录用户变更时，检测用户回到登录用户本人
     */
    public static void setRegisterUserRespBean(RegisterUserRespBean registerUserRespBean) {
        MyApplication.registerUserRespBean = registerUserRespBean;
        detectUserRespBean = null;
    }

    /**
     * 未选择检测用户时，检测用户即登录用户
     */
    public static RegisterUserRespBean getDetectUserRespBean() {
        return detectUserRespBean != null ? detectUserRespBean : registerUserRespBean;
    }

    public static void setDetectUserRespBean(RegisterUserRespBean detectUserRespBean) {
        MyApplication.detectUserRespBean = detectUserRespBean;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public DeviceSession getDeviceSession() {
        return deviceSession;
    }

    public void setDeviceSession(DeviceSession deviceSession) {
        this.deviceSession = deviceSession;
    }

    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) {
            proxy = new HttpProxyCacheServer.Builder(context.getApplicationContext())
                    .fileNameGenerator(new MyFileNameGenerator())
                    .build();
        }
        return proxy;
    }

    public List<Activity> getFullActivitys() {
        return activitys;
    }

    public void finishAll() {
        for (Activity activity : activitys) {
            activity.finish();
        }
    }
}
