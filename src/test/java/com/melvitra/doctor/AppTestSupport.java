package com.melvitra.doctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.stub.BackendStub;

import java.util.function.BooleanSupplier;

public final class AppTestSupport {
    public static final String HOST = "http://app.example:81";

    public static void startBackend() throws Exception {
        BackendStub.start();
        BackendStub.reset();
    }

    /** The service addresses, as SplashActivity sets them from the config. */
    public static void hosts() {
        AppConstant.host = HOST;
        AppConstant.baseUrl = HOST + "/api.v1/";
    }

    /** A user made in the backend, signed in and published as the app does after login. */
    public static RegisterUserRespBean loggedIn(String username) {
        String id = BackendStub.addUser(username, "pw123456", username).getString("id");
        RegisterUserRespBean u = JSON.parseObject(BackendStub.signIn(id).toJSONString(), RegisterUserRespBean.class);
        hosts();
        MyApplication.setRegisterUserRespBean(u);
        return u;
    }

    /** Idles the main looper until the condition holds; fails after about 5 s. */
    public static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The first WebView in a view tree (a page's web content). */
    public static android.webkit.WebView webView(android.view.View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
