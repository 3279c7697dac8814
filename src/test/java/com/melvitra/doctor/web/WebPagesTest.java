/*
 * Robolectric tests check that each web-backed screen loads its route under HOST's index.html and
 * exposes the android bridge. Each screen must handle the back key by going back in WebView
 * history when it can, and by finishing the activity when it cannot. The first test covers the tab
 * fragments of the main screen; it also checks that links are kept in the WebView or handed to the
 * system. The second covers the standalone screens, each started with its intent extras.
 */
package com.melvitra.doctor.web;

import static com.melvitra.doctor.AppTestSupport.HOST;
import static com.melvitra.doctor.AppTestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.activity.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * A single back key-down event, reused for every press in both tests.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.loggedIn("wen");
    }

    @Test
    public void tabsLoadTheirPagesWithTheBridgeAndBackWalksHistory() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        // The loop skips index 2, whose entry is null; the other indexes line up with the fragment
        // list.
        String[] pages = {"data_detection", "historical_report", null, "health_trend", "more"};
        for (int i : new int[]{0, 1, 3, 4}) {
            WebView w = webView(fs.get(i).getView());
            assertEquals(HOST + "/index.html#/" + pages[i], shadowOf(w).getLastLoadedUrl());
            assertTrue(shadowOf(w).getJavascriptInterface("android") instanceof Android);
            // While history exists, back must call goBack once and leave the activity running.
            shadowOf(w).setCanGoBack(true);
            pressBack(w);
            assertEquals(1, shadowOf(w).getGoBackInvocations());
            assertFalse(a.isFinishing());
        }
        // The last tab, with no history left, must finish MainActivity on back.
        WebView more = webView(fs.get(4).getView());
        shadowOf(more).setCanGoBack(false);
        pressBack(more);
        assertTrue(a.isFinishing());
        WebView data = webView(fs.get(0).getView());
        // A route within HOST's index.html stays in the WebView (false); another host is handed to
        // the system as an ACTION_VIEW intent (true).
        assertFalse(shadowOf(data).getWebViewClient().shouldOverrideUrlLoading(data, HOST + "/index.html#/report"));
        assertTrue(shadowOf(data).getWebViewClient().shouldOverrideUrlLoading(data, "https://other.example/x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void pagesLoadTheirUrlWithTheBridgeAndBackWalksHistory() {
        // Each row gives the activity class, extra name, extra value and expected route; recordId
        // goes to PushContentActivity as a String and to RequestQuestionActivity as an int, and
        // the done=false row without a recordId expects id=0.
        Object[][] pages = {
                {DetectUserListActivity.class, null, null, "check_user_list"},
                {MessageActivity.class, null, null, "app_information"},
                {PushContentActivity.class, "recordId", "7", "analysis_report?type=app&id=7"},
                {RequestQuestionActivity.class, "recordId", 5, "analysis_report?type=app&id=5"},
                {RequestQuestionActivity.class, "done", false, "answer_question?id=0"}};
        for (Object[] p : pages) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) p[0]);
            // The runtime type of the value picks the putExtra overload, so the String, int and
            // boolean extras are sent as those types.
            if (p[2] instanceof String) i.putExtra((String) p[1], (String) p[2]);
            if (p[2] instanceof Integer) i.putExtra((String) p[1], (int) p[2]);
            if (p[2] instanceof Boolean) i.putExtra((String) p[1], (boolean) p[2]);
            // asSubclass turns the raw Class from the row into one that buildActivity accepts.
            Activity act = Robolectric.buildActivity(((Class<?>) p[0]).asSubclass(Activity.class), i).setup().get();
            WebView w = webView(act.getWindow().getDecorView());
            assertEquals(HOST + "/index.html#/" + p[3], shadowOf(w).getLastLoadedUrl());
            assertTrue(shadowOf(w).getJavascriptInterface("android") instanceof Android);
            shadowOf(w).setCanGoBack(true);
            // onKeyDown must consume back while history exists and call goBack once.
            assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
            assertEquals(1, shadowOf(w).getGoBackInvocations());
            shadowOf(w).setCanGoBack(false);
            // Without history, the down and up pair goes through normal dispatch; the goBack count
            // stays 1 and the activity finishes.
            act.dispatchKeyEvent(BACK);
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(w).getGoBackInvocations());
            assertTrue(act.isFinishing());
        }
    }

    /** The key listener the page set (Robolectric's WebView does not pass keys to it). */
    private static void pressBack(WebView w) {
        // Reads the private fields of View by reflection, so this depends on the field names in
        // the framework classes Robolectric loads; the listener must also report the key as
        // consumed.
        View.OnKeyListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(w, "mListenerInfo"), "mOnKeyListener");
        assertTrue(l.onKey(w, KeyEvent.KEYCODE_BACK, BACK));
    }
}
