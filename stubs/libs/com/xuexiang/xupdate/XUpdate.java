// Stand-in for the XUpdate library: asks an update URL and tells the user of a newer version.
package com.xuexiang.xupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Expects {"code":200,"data":{"hasUpdate":true,"versionName":"x.y.z","downloadUrl":"http..."}}. */
public class XUpdate {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Builder newBuild(Context context) { return new Builder(context); }

    public static class Builder {
        private final Context context;
        private String url;

        Builder(Context context) { this.context = context; }

        public Builder updateUrl(String url) { this.url = url; return this; }

        public void update() {
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) { Log.e("XUpdate", "check failed: " + e); }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = JSONObject.parseObject(response.body().string());
                        JSONObject data = json == null || json.getIntValue("code") != 200 ? null : json.getJSONObject("data");
                        if (data == null || !data.getBooleanValue("hasUpdate")) return;
                        new Handler(Looper.getMainLooper()).post(() -> tell(data.getString("versionName"), data.getString("downloadUrl")));
                    } catch (Exception e) {
                        Log.e("XUpdate", "bad answer: " + e);
                    }
                }
            });
        }

        private void tell(String versionName, String downloadUrl) {
            String msg = "发现新版本 " + (versionName == null ? "" : versionName);
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // A plain AlertDialog with only the version name, unlike the library's own update
            // dialog, which shows the update notes and a download progress bar.
            AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("版本更新").setMessage(msg).setNegativeButton("取消", null);
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                // Here the download link is handed to whatever app handles ACTION_VIEW, such as a
                // browser, while XUpdate downloads the APK inside the app and then starts the
                // installation itself.
                b.setPositiveButton("更新", (d, w) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))));
            }
            b.show();
        }
    }
}
