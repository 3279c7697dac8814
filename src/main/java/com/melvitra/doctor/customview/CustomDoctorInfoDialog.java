/*
 * Builds a dialog fragment's content entirely in code: a white vertical column with a square
 * avatar loaded by Glide from a URL, the name in larger black text and the description in dark
 * gray below it. The three values come from the three-argument constructor and sit only in fields.
 * Tapping the column closes the dialog.
 */
package com.melvitra.doctor.customview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

/**
 * 签约医生信息：头像、姓名、简介，点击关闭
 */
public class CustomDoctorInfoDialog extends DialogFragment {
    private String name;
    private String description;
    private String avatarUrl;

    /**
     * Needed because the framework re-creates fragments through a public no-argument constructor;
     * an instance made this way has null name, description and URL.
     */
    public CustomDoctorInfoDialog() {
    }

    public CustomDoctorInfoDialog(String name, String description, String avatarUrl) {
        this.name = name;
        this.description = description;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sixteen density-independent pixels in screen pixels, used both as padding and as the
        // unit for the avatar size; at density 2.0 it is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        ImageView avatar = new ImageView(getActivity());
        // Avatar is five padding units square, 80 dp, so 160 px at density 2.0.
        layout.addView(avatar, new LinearLayout.LayoutParams(padding * 5, padding * 5));
        Glide.with(this).load(avatarUrl).into(avatar);
        TextView nameTv = new TextView(getActivity());
        nameTv.setText(name);
        nameTv.setTextSize(18);
        nameTv.setTextColor(Color.BLACK);
        nameTv.setPadding(0, padding, 0, padding);
        layout.addView(nameTv);
        TextView descriptionTv = new TextView(getActivity());
        descriptionTv.setText(description);
        descriptionTv.setTextColor(Color.DKGRAY);
        layout.addView(descriptionTv);
        // The image and text views have no click listeners of their own, so a tap anywhere inside
        // the column reaches this listener and dismisses the dialog.
        layout.setOnClickListener(v -> dismiss());
        return layout;
    }
}
