/*
 * Hosts a WebView that shows the data detection page from AppConstant.host and gives page scripts
 * a bridge object named "android". onActivityCreated runs initView once, which wires the view and
 * starts the first load. Other code calls refresh to reload: it hides the WebView, and the chrome
 * client shows it again when progress reaches 100. Links with the same scheme, host and port as
 * AppConstant.host stay inside the WebView. Any other link goes to an outside app through
 * ACTION_VIEW.
 */
package com.melvitra.doctor.myfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.melvitra.doctor.R;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.web.Android;

/**
 * 最新检测模块
 */
public class DataAnalysisFragment extends Fragment {

    private View view;
    private WebView webView;
    /**
     * Starts true so the first refresh only clears it, because initView has already loaded the
     * page by then.
     */
    private boolean isFirstLoad = true;

    private final static String DETECT_DATA_URL = AppConstant.host + "/index.html#/data_detection";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's own layout_ attributes are not resolved against
        // the container.
        view = inflater.inflate(R.layout.main_first_fg, null);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the view returned by onCreateView; initView looks up the WebView inside it.
        initView(getView());
    }

    public void refresh() {
        // webView is null until initView has run. Example: a first call only clears the flag; a
        // second call hides and reloads.
        if (webView != null&&!isFirstLoad) {
            // Kept hidden while reloading. onProgressChanged makes it visible again at 100.
            webView.setVisibility(View.INVISIBLE);
            webView.reload();
        }
        isFirstLoad = false;
    }



    private void initView(View view) {
        webView = view.findViewById(R.id.data_detect_web);
        Android android = new Android(webView, getActivity());
        // Registered before loadUrl, so the bridge is in place for the first page under the name
        // its scripts use.
        webView.addJavascriptInterface(android, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(DETECT_DATA_URL);
        // Loads from here on skip the cache and go to the network, including reloads from refresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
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
                // Back is consumed, including its ACTION_UP; other keys reach the page.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // isAppPage decides which links stay in this view: only those matching the base
                // scheme, host and port.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                    return false;
                }
                try {
                    // Links to other hosts open in whatever app handles ACTION_VIEW. Returning
                    // true stops the WebView from loading them itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // If no app can open the link, it is only logged and the current page stays.
                    e.printStackTrace();
                }
                return true;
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
                // 100 is the end of a load. This is what undoes the INVISIBLE set by refresh.
                if (newProgress == 100) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Scheme and host are compared case-insensitively, a missing host counts as "", and ports must
     * be equal. Uri reports -1 when no port is written. Example: a link that writes port 8443 on
     * the same host as a base with no port gives 8443 against -1, so it is not an app page.
     */
    private static boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri base = Uri.parse(AppConstant.host);
        Uri target = Uri.parse(url);
        String baseScheme = base.getScheme();
        String baseHost = base.getHost() == null ? "" : base.getHost();
        String targetHost = target.getHost() == null ? "" : target.getHost();
        // If the base has no scheme, this returns false for every url.
        return baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
                && baseHost.equalsIgnoreCase(targetHost)
                && base.getPort() == target.getPort();
    }
}
