/*
 * Builds a title-less dialog in code, holding an icon above white text on a translucent black
 * panel, and is configured through setters before show. show opens the dialog and starts an
 * endless one-second spin of the icon around its centre. dismiss stops the spin and closes the
 * dialog, first posting itself to the main looper when called from another thread.
 */
package com.melvitra.doctor.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载对话框：旋转图标和文字。dismiss 可在任意线程调用
 */
public class KyLoadingBuilder {
    private final Dialog dialog;
    private final ImageView icon;
    private final TextView text;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public KyLoadingBuilder(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Twenty-four density-independent pixels of padding around the panel, for example 48 px at
        // density 2.0.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // ARGB color whose alpha byte 0xCC is 204 of 255, about 80 percent opaque black.
        layout.setBackgroundColor(0xCC000000);
        icon = new ImageView(context);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        layout.addView(icon);
        layout.addView(text);
        dialog = new Dialog(context);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The window background is made transparent so only the dark panel shows; the null check
        // covers a dialog without a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setText(String msg) {
        text.setText(msg);
    }

    /**
     * When true, a touch outside the panel cancels the dialog.
     */
    public void setOutsideTouchable(boolean touchable) {
        dialog.setCanceledOnTouchOutside(touchable);
    }

    /**
     * Controls whether the back key cancels the dialog.
     */
    public void setBackTouchable(boolean touchable) {
        dialog.setCancelable(touchable);
    }

    public void show() {
        dialog.show();
        // Rotates a full turn around the icon's own centre (0.5 of its width and height), once a
        // second, at constant speed and without end.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        icon.startAnimation(rotate);
    }

    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posts the same call to the main thread, where it runs again and takes the branch
            // below.
            mainHandler.post(this::dismiss);
        } else if (dialog.isShowing()) {
            icon.clearAnimation();
            dialog.dismiss();
        }
    }
}
