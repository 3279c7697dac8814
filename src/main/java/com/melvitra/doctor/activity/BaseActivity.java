package com.melvitra.doctor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvitra.doctor.R;
import com.melvitra.doctor.customview.KyLoadingBuilder;

/**
 * 页面基类：登记到 MyApplication 的页面列表，提供加载框
 */
public class BaseActivity extends AppCompatActivity {
    private KyLoadingBuilder loadingBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().getFullActivitys().add(this);
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().getFullActivitys().remove(this);
        super.onDestroy();
    }

    public void openProgress() {
        if (loadingBuilder == null) {
            loadingBuilder = new KyLoadingBuilder(this);
            loadingBuilder.setIcon(R.mipmap.loading04);
            loadingBuilder.setText("正在加载中...");
        }
        loadingBuilder.show();
    }

    /**
     * 可在 OkHttp 线程调用
     */
    public void closeProgress() {
        if (loadingBuilder != null) {
            loadingBuilder.dismiss();
        }
    }
}
