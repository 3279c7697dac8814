/*
 * Shows the logged-in user's name, gender and age, lists up to three of the user's videos from the
 * server, and uploads a video the user picks. initData fills the header and calls
 * getVideoResource. That method fetches the list with the Authorization header, rebuilds videos on
 * the network thread and posts initViewData to the UI thread to fill three cards. The upload icon
 * opens a media picker limited to one video. onActivityResult posts each chosen file to the upload
 * endpoint and reloads the list when the server answers code 200. Tapping a card launches
 * PlayVideoActivity with that video's url, and onDestroy releases the video players.
 */
package com.melvitra.doctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.GetVideoListBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.customview.Glide4Engine;
import com.melvitra.doctor.utils.HttpUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.bzcoder.mediapicker.SmartMediaPicker;
import me.bzcoder.mediapicker.config.MediaPickerEnum;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UploadVideoActivity extends BaseActivity {

    private ImageView upload,back;
    private TextView videoUsername,videoSex,videoAge;
    private CardView card1,card2,card3;
    private ImageView videoImg1,videoImg2,videoImg3;
    private TextView videoText1,videoText2,videoText3;


    /**
     * Upload endpoint; onActivityResult appends a title query parameter for each file.
     */
    private String UPLOAD_URL=AppConstant.baseUrl+"file";
    /**
     * List endpoint. Its "data" array fills videos.
     */
    private String GET_URL=AppConstant.baseUrl+"videos";

    /**
     * Bottom dialog built by show(); its cancel entry goes through onClickListener to dismiss it.
     */
    private View dialogView;
    private Dialog dialog;
    private TextView camera,pic,cancel;

    /**
     * Written by getVideoResource() on the network thread and read by initViewData() on the UI
     * thread. Each load refills a new list; only the first three are shown.
     */
    List<GetVideoListBean> videos=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_video);
        initView();
        initData();
    }

    private void initView() {
        back=findViewById(R.id.video_back);
        back.setOnClickListener(v -> finish());
        upload=findViewById(R.id.video_upload);
        upload.setOnClickListener(onClickListener);
        videoUsername=findViewById(R.id.video_username);
        videoSex=findViewById(R.id.video_sex);
        videoAge=findViewById(R.id.video_age);
        card1=findViewById(R.id.video_card1);
        videoImg1=findViewById(R.id.video_img1);
        videoText1=findViewById(R.id.video_text1);
        card2=findViewById(R.id.video_card2);
        videoImg2=findViewById(R.id.video_img2);
        videoText2=findViewById(R.id.video_text2);
        card3=findViewById(R.id.video_card3);
        videoImg3=findViewById(R.id.video_img3);
        videoText3=findViewById(R.id.video_text3);
    }

    void initData(){
        // Gender 1 shows 男 and any other value shows 女. Age is joined to an empty string because
        // setText(int) would treat the number as a string resource id.
        videoUsername.setText(MyApplication.getRegisterUserRespBean().getName());
        if(MyApplication.getRegisterUserRespBean().getGender()==1){
            videoSex.setText("男");
        }else{
            videoSex.setText("女");
        }
        videoAge.setText(""+MyApplication.getRegisterUserRespBean().getAge());
        getVideoResource();
    }




    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // This case can only fire after show() has created the dialog, since the cancel
                // view exists only inside it.
                case R.id.cancel:
                    dialog.dismiss();
                    break;
                case R.id.video_upload:
                    // SmartMediaPicker delivers the selection back to this activity, where
                    // onActivityResult decodes it.
                    SmartMediaPicker.builder(UploadVideoActivity.this)
                            .withMaxImageSelectable(0)
                            .withMaxVideoSelectable(1)
                            .withCountable(true)
                            .withMaxVideoLength(1000 * 60 * 2) // 视频最大时长2分钟
                            .withMaxVideoSize(50)              // 最大视频大小 50MB
                            .withMaxHeight(1920)               // 照片的最大高度
                            .withMaxWidth(1920)                // 照片的最大宽度
                            .withMaxImageSize(5)               // 照片的最大大小
                            .withImageEngine(new Glide4Engine())
                            .withMediaPickerType(MediaPickerEnum.BOTH)
                            .build()
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new dialog on every call and replaces the previous instance held in the fields. The
     * window is pinned to the bottom edge at full width and at the height of its content.
     */
    public void show(View view){
        dialog=new Dialog(this,R.style.DialogTheme);
        dialogView= LayoutInflater.from(this).inflate(R.layout.upload_video_dialog,null);
        camera=dialogView.findViewById(R.id.camera);
        pic=dialogView.findViewById(R.id.pic);
        cancel=dialogView.findViewById(R.id.cancel);
        camera.setOnClickListener(onClickListener);
        pic.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params=window.getAttributes();
        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check below treats null and empty alike, so a result with no selected paths does
        // nothing.
        List<String> resultData = SmartMediaPicker.getResultData(this, requestCode, resultCode, data);
        if (resultData != null && resultData.size() > 0) {
            // One indicator is opened for the whole batch, and each upload callback calls
            // closeProgress.
            openProgress();
            for(String s:resultData) {
                // The title is the last path segment with ".mp4" removed. For example,
                // /storage/DCIM/clip.mp4 gives clip, which is sent as file?title=clip; Uri.encode
                // percent-escapes spaces and non-ASCII characters.
                String[] split = s.split("/");
                String title=split[split.length-1].replace(".mp4", "");
                String url = UPLOAD_URL + "?title=" + Uri.encode(title);
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
                HttpUtils.postFile(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("UploadVideoActivity", "上传视频失败", e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                Toast.makeText(UploadVideoActivity.this, "上传视频失败，请重新上传", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                            }
                        });
                        try {
                            String body=response.body().string();
                            Log.i("UploadVideoActivity",body);
                            JSONObject jsonObject = JSONObject.parseObject(body);
                            Integer code = jsonObject.getInteger("code");
                            if (code == 200) {
                                // A successful upload triggers a full reload of the list rather
                                // than adding the new item locally.
                                getVideoResource();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(UploadVideoActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UploadVideoActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }, new File(s), map);

            }
        }
    }

    /**
     * Can be called from the UI thread through initData or from an upload callback on a network
     * thread. The request is asynchronous either way, and all view work is posted back with
     * runOnUiThread.
     */
    public void getVideoResource(){
        Map<String,String> map=new HashMap<>();
        map.put("Authorization",MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpGet(GET_URL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UploadVideoActivity.this, "加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body=response.body().string();
                Log.i("UploadVideoActivity",body);
                // A non-JSON body becomes an empty object, so code is null and the failure toast
                // is shown instead of a parse exception being thrown.
                JSONObject jsonObject= JSONObject.isValidObject(body) ? JSONObject.parseObject(body) : new JSONObject();
                Integer code=jsonObject.getInteger("code");
                if(code!=null&&code==200){
                    // A new list is assigned instead of clearing the old one, and initViewData is
                    // posted only after the list is complete.
                    videos=new ArrayList<>();
                    JSONArray jsonArray=jsonObject.getJSONArray("data");
                    for(Object item:jsonArray){
                        JSONObject itemJson=(JSONObject) item;
                        GetVideoListBean video=new GetVideoListBean();
                        video.setThumbnail(itemJson.getString("thumbnail"));
                        video.setTitle(itemJson.getString("title"));
                        video.setUrl(itemJson.getString("url"));
                        videos.add(video);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initViewData();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UploadVideoActivity.this, "加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        },map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases any JCVideoPlayer playback started from this screen.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Binds the first three videos to the three cards by index and ignores any entries beyond the
     * third. Cards are only made visible here, never hidden.
     */
    public void initViewData(){
        for(int i=0;i<videos.size();i++){
            // Declared inside the loop, so each card's click listener captures its own video and
            // opens that video's url.
            GetVideoListBean video = videos.get(i);
            if(i==0){
                card1.setVisibility(View.VISIBLE);
                card1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(UploadVideoActivity.this,PlayVideoActivity.class);
                        intent.putExtra("url",video.getUrl());
                        UploadVideoActivity.this.startActivity(intent);
                    }
                });
                // Glide.with(this) ties the thumbnail load to this activity's lifecycle.
                Glide.with(this).load(video.getThumbnail()).into(videoImg1);
                videoText1.setText(video.getTitle());
            }else if(i==1){
                card2.setVisibility(View.VISIBLE);
                card2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(UploadVideoActivity.this,PlayVideoActivity.class);
                        intent.putExtra("url",video.getUrl());
                        UploadVideoActivity.this.startActivity(intent);
                    }
                });
                Glide.with(this).load(video.getThumbnail()).into(videoImg2);
                videoText2.setText(video.getTitle());
            }else if(i==2){
                card3.setVisibility(View.VISIBLE);
                card3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(UploadVideoActivity.this,PlayVideoActivity.class);
                        intent.putExtra("url",video.getUrl());
                        UploadVideoActivity.this.startActivity(intent);
                    }
                });
                Glide.with(this).load(video.getThumbnail()).into(videoImg3);
                videoText3.setText(video.getTitle());
            }
        }
    }
}
