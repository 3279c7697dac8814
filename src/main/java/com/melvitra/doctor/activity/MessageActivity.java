/*
 * Shows the web front end's information page in a WebView, with a JavaScript bridge registered
 * under the name "android". The back key steps back through the WebView's history, and only leaves
 * the activity once there is no history left.
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

public class MessageActivity extends BaseActivity {
    private WebView webView;
    /**
     * The hash route after index.html picks the information view inside the single web page.
     */
    private String MESSAGE_URL = AppConstant.host + "/index.html#/app_information";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        initView();
    }

    private void initView() {
        webView = findViewById(R.id.message_web);
        Android jsBridge = new Android(webView, MessageActivity.this);
        // The bridge is added before loadUrl, so the page can call it on its first load.
        webView.addJavascriptInterface(jsBridge, "android");
        //设置可以执行JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //加载链接地址
        webView.loadUrl(MESSAGE_URL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
