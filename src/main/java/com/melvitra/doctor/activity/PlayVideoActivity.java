/*
 * Plays the video whose address arrives in the "url" extra, in a standard player with normal
 * layout and an empty title. When the activity is destroyed, all player videos are released so
 * playback does not continue after the screen is gone.
 */
package com.melvitra.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvitra.doctor.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class PlayVideoActivity extends BaseActivity {
    JCVideoPlayerStandard playerStandard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        Log.i("PlayVideoActivity", url);
        playerStandard = findViewById(R.id.player_video);
        playerStandard.setUp(url, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        JCVideoPlayer.releaseAllVideos();
    }
}
