/*
 * Holds one media item, made of a URL, a data string, a type and an inflated view. bindData shows
 * that item and then posts an empty Message to the caller's handler as a done signal. For an image
 * the message comes 15 s after the load is requested, and for a video it comes 100 ms after
 * playback completes.
 */
package com.melvitra.doctor.bean;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvitra.doctor.R;
import com.melvitra.doctor.customview.FullScreenVideoView;

public class BanderDataBean {
    private String url;
    private String data;
    private int type;//0为图片 1视频
    /**
     * Item layout. bindData finds child views by id, so the layout must contain vp_img for an
     * image or detect_vp_video for a video.
     */
    private View view;

    public BanderDataBean(String url, String data, int type,View view) {
        this.url = url;
        this.data = data;
        this.type = type;
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void bindData(Handler handler, Context context){
        // Only type 0 is treated as an image; every other value takes the video branch.
        if(type == 0){
            ImageView icon = view.findViewById(R.id.vp_img);
            Glide.with(context)
                    .load(getUrl())
                    .centerCrop()
                    .placeholder(R.mipmap.icon_placeholder)//设置占位符
                    .into(icon);
            // The delay is counted from the load request, not from Glide finishing, because
            // loading is asynchronous.
            Message msg = new Message();
            //图片展示15秒后发送消息
            handler.sendMessageDelayed(msg, 15000);
        }else{
            FullScreenVideoView videoview = view.findViewById(R.id.detect_vp_video);
            videoview.setVideoURI(Uri.parse(getUrl()));
            videoview.start();//开始
            // Prepared scales the video to fill the view with cropping, and every completion posts
            // its own message.
            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); //裁剪填满
                }
            });
            videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Message msg = new Message();
                    //视频播放完后100毫秒发送消息
                    handler.sendMessageDelayed(msg, 100);
                }
            });
        }
    }
}
