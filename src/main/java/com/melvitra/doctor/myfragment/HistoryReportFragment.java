/*
 * Shows the historical report page from AppConstant.host in a WebView and gives page scripts a
 * bridge object named "android". onActivityCreated calls initView once, which sets up the view and
 * loads the page. refresh can then be called to hide the view and reload it. The chrome client
 * makes the view visible again once loading reaches 100. The back key walks back through web
 * history and then finishes the host activity.
 */
package com.melvitra.doctor.myfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

/**
 * 历史报告模块
 */
public class HistoryReportFragment extends Fragment {

    private WebView webView;
    /**
     * Starts true so the first refresh only clears it, because initView has already loaded the
     * page once.
     */
    private boolean isFirstLoad = true;


    private final static String HISTORY_URL = AppConstant.host + "/index.html#/historical_report";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_second_fg, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView needs the inflated view from onCreateView; getView() returns it at this point.
        initView(getView());
    }

    public void refresh() {
        // Before initView runs, webView is null, so an early call only clears isFirstLoad.
        if (webView != null && !isFirstLoad) {
            // Hidden during the reload and shown again by onProgressChanged.
            webView.setVisibility(View.INVISIBLE);
            webView.reload();
        }
        isFirstLoad = false;
    }


    private void initView(View view) {
        webView = view.findViewById(R.id.history_web);
        Android android = new Android(webView, getActivity());
        // Added before the first loadUrl so the page's scripts can reach the bridge from the
        // start.
        webView.addJavascriptInterface(android, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(HISTORY_URL);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
                // Only back is consumed; other keys reach the page. Back on ACTION_DOWN steps
                // through web history, or finishes the activity when none remains.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 marks a finished load. This is where the INVISIBLE set in refresh
                // is reversed.
                if (newProgress == 100) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
