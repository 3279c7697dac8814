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
 * 健康趋势报告模块
 */
public class HealthTrendFragment extends Fragment {

    private WebView webView;
    /**
     * Starts true so the first refresh only clears it, since the page is already loaded by
     * initView.
     */
    private boolean isFirstLoad = true;

    private final static String HEALTH_WEB = AppConstant.host + "/index.html#/health_trend";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_four_fg, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return here reloads HEALTH_WEB from its start and attaches
        // the bridge and listeners again.
        initView(getView());
    }

    /**
     * Hides the page and reloads it, and onProgressChanged makes it visible again at 100.
     */
    public void refresh() {
        if (webView != null&&!isFirstLoad) {
            webView.setVisibility(View.INVISIBLE);
            webView.reload();
        }
        isFirstLoad = false;
    }


    private void initView(View view) {
        webView = view.findViewById(R.id.health_web);
        Android android = new Android(webView, getActivity());
        webView.addJavascriptInterface(android, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(HEALTH_WEB);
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
                // Only back is consumed, and only on ACTION_DOWN does it act, going back in web
                // history or finishing the activity. Other keys reach the page.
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
                // 100 means fully loaded. This is the only place the view is shown again after
                // refresh.
                if (newProgress == 100) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


}
