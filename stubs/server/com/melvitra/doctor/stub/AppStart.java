/*
 * The app's start (`mvn -B test -Dtest=AppStart`): the stand-ins start, Robolectric plays the host
 * (launches SplashActivity, grants storage permission, runs the main looper until the app settles,
 * following each started activity) and what the screen then shows is printed.
 */
package com.melvitra.doctor.stub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitra.doctor.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStub.start();
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Both storage permissions are granted before launch, so the app never meets the runtime
        // permission prompt that a device with runtime permissions would show.
        host.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper looper = shadowOf(getMainLooper());
        List<String> toasts = new ArrayList<>();
        int seen = 0;
        long end = System.currentTimeMillis() + 15000, busy = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - busy < 3000) {
            Thread.sleep(50);
            looper.idleFor(Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > seen) {
                seen = ShadowToast.shownToastCount();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            Intent next = host.getNextStartedActivity();
            // No system starts the activity here: each pass takes at most one recorded intent and
            // builds and resumes that activity itself, without pausing the earlier one as a device
            // would.
            if (next != null) activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (next != null || !looper.isIdle() || !looper.getNextScheduledTaskTime().isZero()) busy = System.currentTimeMillis();
        }
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        for (String t : texts) System.out.println("   text: " + t);
        for (String t : toasts) System.out.println("   toast: " + t);
        BackendStub.stop();
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) out.add(t.getText().toString());
            else if (v instanceof EditText && t.getHint() != null) out.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
