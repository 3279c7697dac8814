/*
 * Shows the check_user_list route under AppConstant.host in a WebView, with JavaScript enabled and
 * an Android bridge object exposed to the page as "android".
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

public class DetectUserListActivity extends BaseActivity {

    private String DETECT_USER_URL = AppConstant.host+"/index.html#/check_user_list";

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detect_user_list);

        String data = getIntent().getStringExtra("data");

        initView();
    }

    private void initView() {

        webView = findViewById(R.id.detect_user_web);

        Android android = new Android(webView, this);
        webView.addJavascriptInterface(android, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(DETECT_USER_URL);
    }

    /**
     * onResume also runs right after onCreate, so the first load is followed by a reload.
     * Returning to this screen later reloads the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Back walks the WebView's history first and leaves the activity only when there is no earlier
     * page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();//返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
