/*
 * Loads a record's web page into a WebView with JavaScript on and an Android bridge object exposed
 * to the page as "android". The "done" extra picks the page: the analysis report when true, the
 * question form when false. The back key steps back through the WebView's history before leaving
 * the activity.
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

public class RequestQuestionActivity extends BaseActivity {
    private WebView  webView;
    private String URL = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detect_and_data);
        int recordId = getIntent().getIntExtra("recordId", 0);
        // With no "done" extra the default of true opens the report page; a missing recordId
        // becomes 0.
        boolean done = getIntent().getBooleanExtra("done", true);
        if (done) URL =  AppConstant.host +"/index.html#/analysis_report?type=app&id="+recordId;
        else URL =  AppConstant.host +"/index.html#/answer_question?id="+recordId;
        initView();
    }

    private void initView() {
        webView = findViewById(R.id.detect_data_web);
        // The bridge is added and JavaScript is enabled before loadUrl, so the page can reach the
        // bridge as it loads.
        Android androidInterface =  new Android(webView, this);
        webView.addJavascriptInterface(androidInterface, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(URL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
