/*
 * Fragment whose entire view is a WebView showing the more page of the web app, at a URL built
 * from AppConstant.host. Once the activity is created it registers the JavaScript bridge, enables
 * JavaScript, loads the page, maps the back key to page history and then to finishing the
 * activity, and makes the view visible when loading reaches 100. refresh hides and reloads the
 * page, except on its first call.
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

import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

/**
 * 更多模块
 */
public class MoreFragment extends Fragment {

    private WebView webView;
    /**
     * Makes the first refresh call do nothing, since initView has already loaded the page.
     */
    private boolean isFirstLoad = true;

    /**
     * Computed once when the class initializes, so later changes to AppConstant.host do not reach
     * it.
     */
    private final static String MORE_URL = AppConstant.host + "/index.html#/more";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the fragment's whole view; initView gets it back through getView and a
        // cast.
        return new WebView(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView returns the WebView created there.
        initView(getView());
    }

    public void refresh() {
        // The view stays invisible until the chrome client sees progress 100; a null webView means
        // initView has not run yet.
        if (webView != null && !isFirstLoad) {
            webView.setVisibility(View.INVISIBLE);
            webView.reload();
        }
        // Cleared even when nothing was reloaded, so a refresh made before initView uses up the
        // first-load skip.
        isFirstLoad = false;
    }

    private void initView(View view) {
        webView = (WebView) view;
        // Registered before loadUrl because an added interface only appears to page scripts from
        // the next page load.
        webView.addJavascriptInterface(new Android(webView, getActivity()), Android.JAVAINTERFACE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MORE_URL);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
                // Only back is consumed; other keys reach the page.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Brings back a view hidden by refresh once the page has finished loading.
                if (newProgress == 100) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
