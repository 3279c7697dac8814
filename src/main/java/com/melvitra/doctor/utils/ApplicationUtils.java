/*
 * Static helpers: reading and writing app-private files as UTF-8 text through
 * MyApplication.getInstance(), showing a toast, building random alphanumeric strings and computing
 * hex MD5 digests. The file helpers catch IOException, so a failed read gives an empty string and
 * a failed write only prints a stack trace.
 */
package com.melvitra.doctor.utils;

import android.content.Context;
import android.widget.Toast;

import com.melvitra.doctor.activity.MyApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class ApplicationUtils {
    /**
     * Sixty-two characters: lowercase letters, uppercase letters and digits.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * 读取应用私有文件，不存在时返回 ""
     */
    public static String readFile(String fileName) {
        // A missing file throws FileNotFoundException, an IOException, so the catch returns an
        // empty string.
        try (FileInputStream in = MyApplication.getInstance().openFileInput(fileName)) {
            // Sized to the bytes available and filled by one read; an empty file gives a
            // zero-length buffer, read returns 0 and the result is empty.
            byte[] buffer = new byte[in.available()];
            int n = in.read(buffer);
            return n <= 0 ? "" : new String(buffer, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void fileWrite(String content, String fileName) {
        // MODE_PRIVATE replaces any existing content of the file instead of appending to it.
        try (FileOutputStream out = MyApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void toastShow(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static String getRandomString(int length) {
        // A length of 0 or less skips the loop and returns an empty string; otherwise each
        // character is an independent pick from the 62.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 32 位小写 MD5
     */
    public static String md5Decode32(String content) {
        try {
            // MD5 produces 16 bytes, which the loop turns into 32 hex characters.
            byte[] hash = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Formats each byte as unsigned two-digit lowercase hex, e.g. 10 becomes 0a and
                // -16 becomes f0.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is wrapped as an unchecked exception
            // instead of being declared.
            throw new RuntimeException(e);
        }
    }
}
