package com.melvitra.doctor.activity;

import android.text.TextUtils;

import com.danikula.videocache.ProxyCacheUtils;
import com.danikula.videocache.file.FileNameGenerator;

public class MyFileNameGenerator implements FileNameGenerator {

    private static final int MAX_EXTENSION_LENGTH = 4;

    @Override
    public String generate(String url) {
        String extension = getExtension(url);
        int lastDotIndex = url.lastIndexOf('.');
        // long urls keep the 18 characters before the last dot plus the rest
        if (url.length() > 18 && lastDotIndex > 18) {
            return url.substring(lastDotIndex - 18);
        } else {
            String name = ProxyCacheUtils.computeMD5(url);
            return !TextUtils.isEmpty(extension) ? name + "." + extension : name;
        }
    }

    private String getExtension(String url) {
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // The extension counts only if the last dot comes after the last slash and has at most
        // MAX_EXTENSION_LENGTH characters after it. For "x/a.mp4", 3+2+4=9 is greater than the
        // length 7, so "mp4" is returned. A five-character extension makes the sum equal to the
        // length, so it is rejected.
        return dotIndex != -1 && dotIndex > slashIndex && (dotIndex + 2 + MAX_EXTENSION_LENGTH) > url.length()
                ? url.substring(dotIndex + 1, url.length()) : "";
    }

}
