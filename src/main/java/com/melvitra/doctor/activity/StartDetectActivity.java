/*
 * Runs one pulse measurement over the shared Bluetooth device session for the user passed in the
 * intent, uploads the result, deducts one use, then opens RequestQuestionActivity. onCreate shows
 * the user's details and starts three requests: the video to play, the banner tips, and the
 * remaining-count check, which alone starts the test when the count is above zero. Test progress
 * drives the first two progress stages, and onDone posts the measurement. A 200 reply leads to
 * reduceCount and then completeMeasure, which fills the third stage and navigates. Failures along
 * the way go through alterView's single shared dialog. The request URLs are fixed from
 * AppConstant.baseUrl when the activity is constructed, so that value must already be set by then.
 */
package com.melvitra.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.danikula.videocache.HttpProxyCacheServer;
import com.melvitra.doctor.BuildConfig;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.BanderDataBean;
import com.melvitra.doctor.bean.DetectMeasureDataBean;
import com.melvitra.doctor.bean.GetVideoListBean;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.HttpUtils;
import com.jalberel.bluetooth.session.ErrorType;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager;
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory;
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult;
import com.superluo.textbannerlibrary.TextBannerView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class StartDetectActivity extends BaseActivity {

    public static final boolean EXTERNAL_RELEASE = BuildConfig.ENVIRONMENT;


    /**
     * Built from baseUrl at construction; onDone appends the query suffix to this field before
     * posting.
     */
    private String MEASURE_URL = AppConstant.baseUrl + "app-user/measurement";

    private ProgressBar detectPg1;
    private ProgressBar detectPg2;
    private ProgressBar detectPg3;
    private TextBannerView detectTipsAdvert;
    private ImageView detectBack;
    private ImageView pgImg1;
    private ImageView pgImg2;
    private ImageView pgImg3;
    private TextView detectDocker;
    private TextView deviceUsername;
    private TextView detectSex;
    private TextView detectAge;
    private JCVideoPlayerStandard player;


    private RegisterUserRespBean userRespBean;
    /**
     * Finger direction from the intent extra "direct", 4 when absent, and sent as finger in the
     * upload.
     */
    private int direct;
    /**
     * 来自蓝牙sdk的类
     */
    private IPulseTestManager pulseTestManager;
    /**
     * True between onPause and onResume; alterView reads it to decide whether to show the dialog.
     */
    private boolean isActivityOut = false;

    /**
     * Callbacks for the SDK test started in process(). Progress fills stages one and two, onDone
     * uploads the result, and onError raises the dialog.
     */
    private IPulseTestCallback pulseTestCallback = new IPulseTestCallback() {
        @Override
        public void onPulseProgressUpdate(int progress) {
            runOnUiThread(() -> {
                // The first progress update marks stage one complete. Stage two follows the
                // reported progress, and its tick appears only at exactly 100.
                detectPg1.setProgress(100);
                detectPg2.setProgress(progress);
                if (pgImg1.getVisibility() == View.INVISIBLE) {
                    pgImg1.setVisibility(View.VISIBLE);
                }
                if (progress == 100 && pgImg2.getVisibility() == View.INVISIBLE) {
                    pgImg2.setVisibility(View.VISIBLE);
                }
            });
            Log.i("bluetooth:", "progress  " + progress);
        }

        @Override
        public void onDone(PulseTestResult pulseTestResult) {
            Log.i("bluetooth:", "onDone  " + pulseTestResult.getAvgHeartRate());
            DetectMeasureDataBean detectMeasureDataBean = new DetectMeasureDataBean();
            detectMeasureDataBean.setAppHeartRate(pulseTestResult.getAvgHeartRate());
            detectMeasureDataBean.setAppHighestHeartRate(pulseTestResult.getMaxHeartRate());
            detectMeasureDataBean.setAppLowestHeartRate(pulseTestResult.getMinHeartRate());
            // The raw waveform bytes are sent as Base64 text, and the DEFAULT flag also puts line
            // breaks into the encoded string.
            String data = Base64.encodeToString(pulseTestResult.getData(), Base64.DEFAULT);
            detectMeasureDataBean.setData0(data);
            // Colons are dropped from the device MAC, so AA:BB:CC:DD:EE:FF is sent as
            // AABBCCDDEEFF.
            detectMeasureDataBean.setMac(MyApplication.getInstance().getDevice().getMac().replace(":", ""));
            // The guest id comes from the user in the intent, while the Authorization header below
            // comes from the globally stored logged-in user.
            detectMeasureDataBean.setGuestId(userRespBean.getId());
            detectMeasureDataBean.setMobileType("android");
            detectMeasureDataBean.setFinger(direct);
            detectMeasureDataBean.setPosture(0);
            //测量环境由 build.gradle 的 ENVIRONMENT 属性配置
            if (!EXTERNAL_RELEASE) {
                //测试环境
                MEASURE_URL = MEASURE_URL + "?env=test&from=1";
            } else {
                //正式环境
                MEASURE_URL = MEASURE_URL + "?from=1";
            }
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
            // Posts the bean as a JSON string, and the header map carries the token.
            HttpUtils.httpAsycPost(MEASURE_URL, JSONObject.toJSONString(detectMeasureDataBean), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.i("StartDetectActivity", "上传数据error," + e.getMessage());
                    alterView("上传测量数据失败");

                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Any reply, whatever its code, stops the test and disconnects and clears the
                    // shared session before the body is checked; a network failure does neither of
                    // these.
                    pulseTestManager.stopPulseTest();
                    if (MyApplication.getInstance().getDeviceSession() != null) {
                        //Session断开连接
                        MyApplication.getInstance().getDeviceSession().disconnect();
                        MyApplication.getInstance().setDeviceSession(null);
                    }
                    try {
                        String str = response.body().string();
                        Log.i("StartDetectActivity", str);
                        JSONObject json = JSONObject.parseObject(str);
                        // A body without code unboxes null and throws, which the catch reports
                        // through the dialog in the same way as unparsable JSON.
                        if (json.getInteger("code") == 200) {
                            //检测完成后扣减次数
                            reduceCount(json);
                        } else {
                            alterView("接口返回code不为200，服务器异常");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        alterView("json数据无法解析" + e.getMessage());
                    }
                }

            }, header);
        }

        @Override
        public void onError(ErrorType errorType) {
            // SDK errors raise the shared dialog and are logged with the SDK's message.
            alterView("波形异常" + errorType.getErrorMsg());
            Log.w("bluetooth:", "onError  " + errorType.getErrorMsg());
        }
    };

    /**
     * Like MEASURE_URL, these are fixed from baseUrl at construction. COUNT_URL serves both the
     * GET count check and the POST deduction.
     */
    private String GET_URL = AppConstant.baseUrl + "videos";
    private String COUNT_URL = AppConstant.baseUrl + "app-user/available";
    private List<View> views;

    private List<BanderDataBean> banderDataBeans;

    /**
     * A single dialog, created lazily by alterView and reused; onDestroy dismisses it if it is
     * showing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_detect);
        //保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //获得当前用户信息
        userRespBean = (RegisterUserRespBean) getIntent().getSerializableExtra("detectUserInfo");
        //指端方向
        direct = getIntent().getIntExtra("direct", 4);
        // initView must run first, because initDetectData and the request callbacks write into the
        // views it looks up.
        initView();
        getVideoResource();
        requestData();
        initDetectData();
        // This is the only path that starts the pulse test.
        checkCount();
    }

    private void requestData() {
        // Loads tip strings for the scrolling banner; a network failure is silently ignored.
        HttpUtils.httpGet(AppConstant.baseUrl + "solar-term", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                Log.i("tips", body);
                try {
                    final JSONObject jsonObject = JSONObject.parseObject(body);
                    // A missing code unboxes null, and a missing data or tips entry dereferences
                    // null; the catch below absorbs each of these.
                    if (jsonObject.getInteger("code") == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        final List<String> list = JSONObject.parseArray(data.getJSONArray("tips").toJSONString(), String.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                detectTipsAdvert.setDatas(list);
                                detectTipsAdvert.startViewAnimator();
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initDetectData() {
        // Gender 1 shows 男, and any other value shows 女.
        if (userRespBean.getGender() == 1) {
            detectSex.setText("男");
        } else {
            detectSex.setText("女");
        }
        deviceUsername.setText(userRespBean.getName());
        detectDocker.setText(userRespBean.getUsername());
        // Concatenation passes text to setText, so a numeric age is not taken as a resource id.
        detectAge.setText(userRespBean.getAge() + "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused alterView builds the dialog without showing it; onResume resets this.
        isActivityOut = true;
        //释放视频播放
        JCVideoPlayer.releaseAllVideos();
    }

    private void process() {
        // Creates the SDK manager over the shared device session. It is called only from
        // checkCount, after a positive count is confirmed.
        pulseTestManager = PulseTestManagerFactory.Companion.create(MyApplication.getInstance().getDeviceSession());
        pulseTestManager.startPulseTest(16000, pulseTestCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager stays null when the test never started, for example when the count check
        // failed or found no uses.
        if (pulseTestManager != null) {
            pulseTestManager.stopPulseTest();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The session is disconnected here but, unlike on the upload reply path, not cleared from
        // MyApplication.
        if (MyApplication.getInstance().getDeviceSession() != null) {
            //Session断开连接
            MyApplication.getInstance().getDeviceSession().disconnect();
        }
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. It is shown only while the activity
     * is in the foreground, and a dialog that is already showing is left as it is. A dialog built
     * while paused is shown by the next call after onResume.
     */
    private void alterView(final String msg) {
        runOnUiThread(() -> {
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("检测出现异常，请返回再重试");
                // 点击“确认”后的操作
                builder.setPositiveButton("确定", new AlertOkListener(StartDetectActivity.this));
                dialog = builder.create();
                if (!isActivityOut) {
                    dialog.show();
                }
            } else if (!dialog.isShowing()) {
                if (!isActivityOut) {
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityOut = false;
    }

    private void initView() {
        detectPg1 = findViewById(R.id.detect_pg1);
        detectPg2 = findViewById(R.id.detect_pg2);
        detectPg3 = findViewById(R.id.detect_pg3);
        pgImg1 = findViewById(R.id.progress1_img);
        pgImg2 = findViewById(R.id.progress2_img);
        pgImg3 = findViewById(R.id.progress3_img);
        detectTipsAdvert = findViewById(R.id.detect_tips_advert);
        detectBack = findViewById(R.id.detect_back);
        detectBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        detectDocker = findViewById(R.id.detect_docker);
        deviceUsername = findViewById(R.id.device_username);
        detectSex = findViewById(R.id.detect_sex);
        detectAge = findViewById(R.id.detect_age);
        player = findViewById(R.id.player_list_video);
        // Sets up a fixed initial video, which initVideo replaces when the server returns one.
        player.setUp("https://cdn.example/files/f61e42b79f6ceb863dafdb17d482b25f.mp4", JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
    }

    private void initViewPageData() {
        banderDataBeans = new ArrayList<>();
        View vpImg = LayoutInflater.from(this).inflate(R.layout.detect_vp_img, null);
        BanderDataBean imgBean = new BanderDataBean("https://cdn.example/files/WechatIMG13.jpeg", "", 0, vpImg);
        View vpVideo = LayoutInflater.from(this).inflate(R.layout.detect_vp_video, null);
        BanderDataBean videoBean = new BanderDataBean("https://cdn.example/files/f61e42b79f6ceb863dafdb17d482b25f.mp4", "", 1, vpVideo);
        banderDataBeans.add(imgBean);
        banderDataBeans.add(videoBean);
    }

    public void getVideoResource() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpGet(GET_URL, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //加载失败
                        Toast.makeText(StartDetectActivity.this, "加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                Log.i("UploadVideoActivity", body);
                // A body that is not a JSON object becomes an empty object. Its null code then
                // fails the equals check and shows the toast instead of throwing.
                JSONObject json = JSONObject.isValidObject(body) ? JSONObject.parseObject(body) : new JSONObject();
                if (Integer.valueOf(200).equals(json.getInteger("code"))) {
                    JSONArray data = json.getJSONArray("data");
                    // An empty data array leaves every field null, and initVideo then skips
                    // playback.
                    final GetVideoListBean getVideoListBean = new GetVideoListBean();
                    // 只取第一个视频
                    for (Object o : data) {
                        JSONObject videoInfo = (JSONObject) o;
                        String thumbnail = videoInfo.getString("thumbnail");
                        String title = videoInfo.getString("title");
                        String url = videoInfo.getString("url");
                        getVideoListBean.setThumbnail(thumbnail);
                        getVideoListBean.setTitle(title);
                        getVideoListBean.setUrl(url);
                        break;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initVideo(getVideoListBean);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //加载失败
                            Toast.makeText(StartDetectActivity.this, "加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, header);
    }

    private void initVideo(GetVideoListBean getVideoListBean) {
        String url = getVideoListBean.getUrl();
        if (url != null && !url.isEmpty()) {
            //使用配置的视频缓存配置信息进行视频的缓存配置
            HttpProxyCacheServer proxy = MyApplication.getProxy(this);
            String proxyUrl = proxy.getProxyUrl(url);
            if (proxy.isCached(url)) {
                Log.i("info", "已缓存");
            } else {
                Log.i("info", "未缓存");
            }
            player.setUp(proxyUrl, JCVideoPlayer.SCREEN_LAYOUT_LIST, "");
            // Simulating a tap on the start button begins playback immediately.
            player.startButton.performClick();
        }
    }


    /**
     * Deducts one use by posting count 1 to COUNT_URL. Any HTTP reply, whatever its status, moves
     * on to completeMeasure with the measurement reply, while a network failure shows a toast and
     * closes the screen.
     */
    public void reduceCount(final JSONObject json) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
        JSONObject param = new JSONObject();
        param.put("count", 1);
        HttpUtils.httpAsycPost(COUNT_URL, param.toJSONString(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //网络访问失败
                runOnUiThread(() ->
                        Toast.makeText(StartDetectActivity.this, "网络访问失败,请检查网络", Toast.LENGTH_LONG).show());
                finish();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is never read, so the response is closed here to release it.
                response.close();
                //完成检测完毕工作
                completeMeasure(json);

            }
        }, header);
    }

    /**
     * Reads the remaining uses from COUNT_URL. A 200 reply with a count above zero starts the
     * test, zero or less shows a toast and finishes, and a network failure also finishes.
     */
    private void checkCount() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpGet(COUNT_URL, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //网络访问失败
                runOnUiThread(() ->
                        Toast.makeText(StartDetectActivity.this, "网络访问失败,请检查网络", Toast.LENGTH_LONG).show());
                finish();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                JSONObject json = JSONObject.isValidObject(str) ? JSONObject.parseObject(str) : new JSONObject();
                // A non-200 code, or a body without one, shows the error dialog.
                if (Integer.valueOf(200).equals(json.getInteger("code"))) {
                    JSONObject data = json.getJSONObject("data");
                    int count = data.getIntValue("count");
                    if (count > 0) {
                        // Wrapped so that a failure in creating or starting the SDK test becomes
                        // the dialog rather than escaping the callback.
                        try {
                            process();
                        } catch (Exception e) {
                            e.printStackTrace();
                            alterView("检测启动失败" + e.getMessage());
                        }
                    } else {
                        runOnUiThread(() -> {
                            //检测次数不够
                            Toast.makeText(StartDetectActivity.this, "次数不够,请通过公众号充值", Toast.LENGTH_LONG).show();
                        });
                        finish();
                    }
                } else {
                    alterView("接口返回code不为200，服务器异常");
                }
            }
        }, header);

    }

    private void completeMeasure(final JSONObject json) {
        JSONObject data = json.getJSONObject("data");
        // Reads from the measurement upload reply, not the deduction reply; a missing recordId
        // unboxes null and throws.
        final int recordId = data.getInteger("recordId");
        final boolean done = data.getBoolean("done");
        runOnUiThread(() -> {
            detectPg3.setProgress(100);
            // The stage-three tick works as a once-only guard. The first call makes it visible and
            // navigates, so a repeated call finds it visible and does nothing.
            if (pgImg3.getVisibility() == View.INVISIBLE) {
                pgImg3.setVisibility(View.VISIBLE);
                Intent intent = new Intent(this, RequestQuestionActivity.class);
                intent.putExtra("recordId", recordId);
                intent.putExtra("done", done);
                startActivity(intent);
                finish();
            }
        });
    }


}
