/*
 * Adapter that lets the media picker load its images through Glide 4.
 */
package com.melvitra.doctor.customview;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import me.bzcoder.mediapicker.engine.ImageEngine;

/**
 * 媒体选择器的图片加载，使用 Glide 4
 */
public class Glide4Engine implements ImageEngine {

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Glide loads the image into the view, overriding its size to resizeX by resizeY pixels.
        Glide.with(context).load(uri).override(resizeX, resizeY).into(imageView);
    }
}
