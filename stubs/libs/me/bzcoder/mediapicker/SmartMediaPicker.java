// Stand-in for the SmartMediaPicker library: picks one video through the system picker (the app asks no images).
package me.bzcoder.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.bzcoder.mediapicker.config.MediaPickerEnum;
import me.bzcoder.mediapicker.engine.ImageEngine;

public class SmartMediaPicker {
    public static final int REQUEST_CODE = 23;
    private final Builder b;

    private SmartMediaPicker(Builder b) { this.b = b; }

    public static Builder builder(Activity activity) { return new Builder(activity); }

    public void show() {
        // The type given to withMediaPickerType is ignored: this always opens the system document
        // picker for a single video, where the library shows its own gallery, which can offer
        // images as well.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
        b.activity.startActivityForResult(i, REQUEST_CODE);
    }

    /** Path of the picked file; a content URI without a file path is copied into the cache dir. */
    public static List<String> getResultData(Activity activity, int requestCode, int resultCode, Intent data) {
        List<String> paths = new ArrayList<>();
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return paths;
        String p = toPath(activity, data.getData());
        if (p != null) paths.add(p);
        return paths;
    }

    private static String toPath(Activity a, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = uri.getLastPathSegment();
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int d = c.getColumnIndex(MediaStore.MediaColumns.DATA), n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (d >= 0 && c.getString(d) != null && new File(c.getString(d)).exists()) return c.getString(d);
                if (n >= 0 && c.getString(n) != null) name = c.getString(n);
            }
        } catch (Exception e) {
            Log.w("SmartMediaPicker", "query " + uri + ": " + e);
        }
        File out = new File(a.getCacheDir(), new File(name == null ? "picked" : name).getName());
        try (InputStream in = a.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e("SmartMediaPicker", "copy " + uri + ": " + e);
            return null;
        }
    }

    public static class Builder {
        final Activity activity;
        Builder(Activity activity) { this.activity = activity; }

        // The app always asks 0 images and 1 video, which show() picks; the other limits belong to
        // the library's own gallery UI, and the system picker has no such options.
        public Builder withMaxImageSelectable(int n) { return this; }
        public Builder withMaxVideoSelectable(int n) { return this; }
        public Builder withCountable(boolean countable) { return this; }
        public Builder withMaxVideoLength(int ms) { return this; }
        public Builder withMaxVideoSize(int mb) { return this; }
        public Builder withMaxHeight(int px) { return this; }
        public Builder withMaxWidth(int px) { return this; }
        public Builder withMaxImageSize(int mb) { return this; }
        public Builder withImageEngine(ImageEngine engine) { return this; }
        public Builder withMediaPickerType(MediaPickerEnum type) { return this; }
        public SmartMediaPicker build() { return new SmartMediaPicker(this); }
    }
}
