/*
 * Checks three stand-alone pieces. The terms page shows its texts and closes from its back text.
 * MyFileNameGenerator turns video URLs into cache file names. DatePickDialog opens on a given date
 * and reports either that date or a newly picked one to its listener. The text helper finds views
 * by searching the view tree for a TextView whose text contains a fragment.
 */
package com.melvitra.doctor.misc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.ExceptionClauseActivity;
import com.melvitra.doctor.activity.MyFileNameGenerator;
import com.melvitra.doctor.utils.ApplicationUtils;
import com.melvitra.doctor.view.DatePickDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesAndDialogTest {
    /**
     * Depth-first search: returns the first TextView in tree order whose text contains s, or null
     * if none does.
     */
    private static TextView text(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void exceptionClauseShowsTermsAndBackCloses() {
        Activity a = Robolectric.buildActivity(ExceptionClauseActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(text(root, "本应用提供的脉象检测数据"));
        // The trailing newline limits the match to a text where this heading is followed by a line
        // break.
        assertNotNull(text(root, "隐私协议\n"));
        text(root, "返回").performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cacheFileNames() {
        MyFileNameGenerator g = new MyFileNameGenerator();
        // For this long URL, the name is the last 22 characters of its file name. The shorter URL,
        // and the URL without an extension, instead get ApplicationUtils.md5Decode32 of the whole
        // URL, with ".mp4" added only when the URL has it.
        assertEquals("cdef0123456789abcd.mp4", g.generate("http://app.example:81/files/89abcdef0123456789abcd.mp4"));
        String shortUrl = "http://a.cn/v.mp4", noExtension = "http://app.example/stream";
        assertEquals(ApplicationUtils.md5Decode32(shortUrl) + ".mp4", g.generate(shortUrl));
        assertEquals(ApplicationUtils.md5Decode32(noExtension), g.generate(noExtension));
    }

    @Test
    public void datePickReturnsShownOrPickedDate() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog opens on 1990-03-05.
        DatePickDialog d = new DatePickDialog(a, R.style.DialogTheme, "1990-03-05");
        List<String> calls = new ArrayList<>();
        d.setOnListener(new DatePickDialog.ClickListener() {
            public void dateSet(int year, int month, int day) { calls.add(year + "/" + month + "/" + day); }
            public void cancle() { calls.add("cancel"); }
        });
        d.show();
        View cal = d.findViewById(R.id.calendarview);
        assertNotNull(text(cal, "1990年3月"));
        // Confirming without picking reports the date shown, with a one-based month: "1990/3/5".
        d.findViewById(R.id.calendarview_sure).performClick();
        // "›" moves the calendar to April, and picking 20 before confirming gives "1990/4/20"; the
        // cancel button then calls cancle.
        text(cal, "›").performClick();
        text(cal, "20").performClick();
        d.findViewById(R.id.calendarview_sure).performClick();
        d.findViewById(R.id.calendarview_cancle).performClick();
        assertEquals(List.of("1990/3/5", "1990/4/20", "cancel"), calls);
    }
}
