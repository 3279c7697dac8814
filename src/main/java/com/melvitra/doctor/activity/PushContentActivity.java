/*
 * Opens the analysis report for the "recordId" extra from a push message, in a WebView with a
 * JavaScript bridge named "android". The back key steps back through the WebView's history before
 * it leaves the activity.
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

public class PushContentActivity extends BaseActivity {
    private WebView webView;
    private String URL = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_content);
        String recordId = getIntent().getStringExtra("recordId");
        Log.i("push", "打开推送页面: " + recordId);
        // The URL is built before initView, which loads it. Because Java concatenates null as the
        // text "null", a missing extra gives "id=null" in the route.
        URL = AppConstant.host + "/index.html#/analysis_report?type=app&id=" + recordId;
        initView();
    }

    private void initView() {
        webView = findViewById(R.id.push_content_web);
        Android jsBridge = new Android(webView, PushContentActivity.this);
        // The bridge is registered before the page loads, so the report page can call it straight
        // away.
        webView.addJavascriptInterface(jsBridge, "android");
        //设置可以执行JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //加载链接地址
        webView.loadUrl(URL);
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
