/*
 * Robolectric tests drive the video upload screen against the backend stub. The first test logs a
 * user in and feeds two picked files through the media picker result. It then waits for the cards
 * to fill from the reloaded list, checks the bytes the backend stored and checks the intent a card
 * starts for the player. The second test makes the video list request fail and waits for the
 * failure toast.
 */
package com.melvitra.doctor.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.AppTestSupport;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.PlayVideoActivity;
import com.melvitra.doctor.activity.UploadVideoActivity;
import com.melvitra.doctor.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {
    /**
     * Reads the text a TextView shows; if the id names some other kind of view, the cast throws
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps upload and hands the media picker's pick of a new file back to the screen. */
    private static void pick(UploadVideoActivity a, String name, byte[] content) throws Exception {
        a.findViewById(R.id.video_upload).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(23, picker.requestCode);
        assertEquals("video/*", picker.intent.getType());
        // The file is written into the app's files dir, so Uri.fromFile gives a file: URI that the
        // activity can read; for clip1.mp4 the card later shows clip1.
        File f = new File(a.getFilesDir(), name);
        Files.write(f.toPath(), content);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void pickedVideosAreUploadedAndTheCardsShowTheReloadedList() throws Exception {
        AppTestSupport.startBackend();
        String userId = AppTestSupport.loggedIn("t3upload").getId();
        UploadVideoActivity a = Robolectric.buildActivity(UploadVideoActivity.class).setup().get();
        // The header is read right after setup with no wait, so it must fill straight from the
        // logged-in user.
        assertEquals("t3upload", text(a, R.id.video_username));
        assertEquals("男", text(a, R.id.video_sex));
        assertEquals("0", text(a, R.id.video_age));

        pick(a, "clip1.mp4", new byte[]{1, 2, 3});
        // Upload and list reload finish later, so the test waits until the first card turns
        // visible before reading its text.
        AppTestSupport.await(() -> a.findViewById(R.id.video_card1).getVisibility() == View.VISIBLE);
        assertEquals("clip1", text(a, R.id.video_text1));
        pick(a, "clip2.mp4", new byte[]{4, 5});
        AppTestSupport.await(() -> a.findViewById(R.id.video_card2).getVisibility() == View.VISIBLE);
        List<JSONObject> videos = BackendStub.videos(userId);
        // With two videos the newest comes first: clip2 in card 1, clip1 in card 2, and the unused
        // card 3 stays GONE.
        assertEquals(2, videos.size());
        assertEquals("clip2", text(a, R.id.video_text1));
        assertEquals("clip1", text(a, R.id.video_text2));
        assertEquals(View.GONE, a.findViewById(R.id.video_card3).getVisibility());
        // The last path segment of the stored URL is the key the backend stub files the upload
        // under, so the first entry must hold clip2's bytes {4, 5}.
        String url = videos.get(0).getString("url");
        assertArrayEquals(new byte[]{4, 5}, BackendStub.file(url.substring(url.lastIndexOf('/') + 1)));

        // A card plays its video; an https address keeps its scheme.
        shadowOf(a).clearNextStartedActivities();
        // Card 1 shows clip2, so its click must hand the player videos.get(0)'s url unchanged.
        a.findViewById(R.id.video_card1).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(url, play.getStringExtra("url"));
        String secure = url.replace("http:", "https:");
        PlayVideoActivity p = Robolectric.buildActivity(PlayVideoActivity.class, play.putExtra("url", secure)).setup().get();
        // Equality with the https address shows the player got the address it was given, not a
        // rewritten or proxied one.
        assertEquals(secure, ((JCVideoPlayer) p.findViewById(R.id.player_video)).url);
        a.findViewById(R.id.video_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorPageForTheListToastsLoadFailure() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.loggedIn("t3upload");
        // Naming videos as the outage makes the stub fail the video list request, so the screen
        // still opens but its load fails.
        BackendStub.outage = "videos";
        Robolectric.buildActivity(UploadVideoActivity.class).setup();
        // The toast comes after the failed call returns, so the test waits for that exact text
        // rather than checking it once.
        AppTestSupport.await(() -> "加载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
