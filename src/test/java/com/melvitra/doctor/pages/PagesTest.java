/*
 * Checks MeridiansActivity, the brand introduction page and the doctor content page. A meridian
 * page is built from an "entry" extra and an optional "compare" extra. The shown helper encodes
 * which views are visible as a string of 1s and 0s, and each test row lists what the page should
 * show for one input. The brand and content pages are ViewPagers: each test steps through every
 * page, checks that its image is shown, and closes the screen from its back button.
 */
package com.melvitra.doctor.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.BrandIntroduceActivity;
import com.melvitra.doctor.activity.ContentDoctorActivity;
import com.melvitra.doctor.activity.MeridiansActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * A null compare leaves out the extra entirely, rather than storing a null value.
     */
    private static MeridiansActivity meridians(String entry, Integer compare) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MeridiansActivity.class).putExtra("entry", entry);
        if (compare != null) i.putExtra("compare", compare);
        return Robolectric.buildActivity(MeridiansActivity.class, i).setup().get();
    }

    /**
     * One digit per id in argument order, 1 if VISIBLE; "1001" means the first and last views
     * show.
     */
    private static String shown(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return s.toString();
    }

    @Test
    public void meridiansEntryAndSignOfComparePickTextsAndSections() {
        // Each row is entry, compare, the visibility of high, low, content5 and content6, and the
        // start of the shown section's text. Compare 1 gives "1001", compare -1 gives "0110", and
        // a missing compare gives "0000".
        Object[][] cases = {{"肝经", 1, "1001", "肝火旺"}, {"肝经", -1, "0110", "易疲劳"}, {"肝经", null, "0000", null}, {"心包经", -1, "0110", null}};
        for (Object[] c : cases) {
            MeridiansActivity a = meridians((String) c[0], (Integer) c[1]);
            assertEquals(c[0], ((TextView) a.findViewById(R.id.entry)).getText().toString());
            assertEquals(c[0] + " " + c[1], c[2], shown(a, R.id.high, R.id.low, R.id.content5, R.id.content6));
            // 肝经 shows the text3b/content3b pair, while the other entry shows the text3/content3
            // pair instead.
            assertEquals(c[0].equals("肝经") ? "0011" : "1100", shown(a, R.id.text3, R.id.content3, R.id.text3b, R.id.content3b));
            // A positive compare checks content6, and any other compare checks content5.
            if (c[3] != null) assertTrue(((TextView) a.findViewById((int) c[1] > 0 ? R.id.content6 : R.id.content5)).getText().toString().startsWith((String) c[3]));
        }
        // Each meridian shows its own treatment text.
        Set<String> treatments = new HashSet<>();
        // Set.add returns false on a duplicate, so each of the seven entries must have a content3b
        // text different from all the others.
        for (String e : new String[]{"肝经", "肺经", "肾经", "脾经", "胃经", "胆经", "膀胱经"})
            assertTrue(e, treatments.add(((TextView) meridians(e, 1).findViewById(R.id.content3b)).getText().toString()));
        // With no entry the page toasts "entry is empty", and its back button still closes it.
        MeridiansActivity none = meridians(null, null);
        assertEquals("entry is empty", ShadowToast.getTextOfLatestToast());
        none.findViewById(R.id.back).performClick();
        assertTrue(none.isFinishing());
    }

    @Test
    public void brandAndContentDoctorPagesSwipeAndBackCloses() {
        // Each row gives the activity, its ViewPager id, its back button id and its page count.
        Object[][] pages = {{BrandIntroduceActivity.class, R.id.brand_vp, R.id.brand_back, 3},
                {ContentDoctorActivity.class, R.id.content_vp, R.id.content_back, 2}};
        for (Object[] p : pages) {
            Activity a = Robolectric.buildActivity(((Class<?>) p[0]).asSubclass(Activity.class)).setup().get();
            ViewPager vp = a.findViewById((int) p[1]);
            int n = (int) p[3];
            assertEquals(n, vp.getAdapter().getCount());
            // The activity's "images" field gives the image expected for each page index.
            int[] images = ReflectionHelpers.getField(a, "images");
            for (int i = 0; i < n; i++) {
                vp.setCurrentItem(i);
                assertEquals(i, vp.getCurrentItem());
                Set<Integer> shown = new HashSet<>();
                // A ViewPager keeps neighbouring pages as children too, so the check is only that
                // the current page's image is among the backgrounds shown.
                for (int k = 0; k < vp.getChildCount(); k++) shown.add(shadowOf(vp.getChildAt(k).getBackground()).getCreatedFromResId());
                assertTrue(shown.contains(images[i]));
            }
            a.findViewById((int) p[2]).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
