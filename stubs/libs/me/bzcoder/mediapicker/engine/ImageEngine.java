// Stand-in for SmartMediaPicker's image engine type (loads a picked image into a view).
package me.bzcoder.mediapicker.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
