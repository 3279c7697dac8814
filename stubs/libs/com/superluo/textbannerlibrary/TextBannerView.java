// Stand-in for the TextBannerView library: shows a list of texts in turn.
package com.superluo.textbannerlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class TextBannerView extends AppCompatTextView {
    private static final long INTERVAL = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> datas = new ArrayList<>();
    private int index;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (datas.isEmpty()) return;
            index = (index + 1) % datas.size();
            show();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public TextBannerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDatas(List<String> list) {
        datas = list == null ? new ArrayList<>() : list;
        index = 0;
        if (!datas.isEmpty()) setText(datas.get(0));
    }

    public void startViewAnimator() {
        handler.removeCallbacks(next);
        if (datas.size() > 1) handler.postDelayed(next, INTERVAL);
    }

    private void show() {
        setText(datas.get(index));
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        a.setDuration(300);
        // A 300 ms fade replaces the library's slide animation, and the 3000 ms interval is fixed
        // here rather than set through attributes.
        startAnimation(a);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(next);
    }
}
