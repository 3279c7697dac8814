// Stand-in for AndroidVideoCache's HttpProxyCacheServer: a loopback proxy caching each URL's body to a file.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private final File cacheDir;
    private final FileNameGenerator generator;
    private final ServerSocket server;
    private final String base;

    private HttpProxyCacheServer(Builder b) {
        cacheDir = b.cacheDir;
        generator = b.generator;
        cacheDir.mkdirs();
        try {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("proxy cannot listen", e);
        }
        base = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
        Thread t = new Thread(this::acceptLoop, "video-proxy");
        t.setDaemon(true);
        t.start();
    }

    public String getProxyUrl(String url) {
        File f = cacheFile(url);
        return f.exists() ? Uri.fromFile(f).toString() : base + Uri.encode(url);
    }

    /** Takes the origin URL or a URL this proxy handed out. */
    public boolean isCached(String url) {
        if (url.startsWith("file:")) return new File(Uri.parse(url).getPath()).exists();
        return cacheFile(url).exists();
    }

    private File cacheFile(String url) {
        if (url.startsWith(base)) url = Uri.decode(url.substring(base.length()));
        return new File(cacheDir, generator.generate(url));
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "video-proxy-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                Log.e(TAG, "accept: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            // Request headers, Range included, are read and dropped, so each reply carries the
            // whole body; the library answers Range requests with partial content.
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
            String path = line.split(" ")[1];
            String url = Uri.decode(path.substring(1));
            File f = cacheFile(url);
            if (f.exists()) {
                head(out, 200, URLConnection.guessContentTypeFromName(f.getName()), String.valueOf(f.length()));
                try (InputStream fin = new FileInputStream(f)) { copy(fin, out, null, -1); }
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            String length = conn.getHeaderField("Content-Length");
            head(out, code, conn.getContentType(), length);
            if (code != 200) {
                InputStream err = conn.getErrorStream();
                if (err != null) try (InputStream e = err) { copy(e, out, null, -1); }
                return;
            }
            f.getParentFile().mkdirs();
            File tmp = File.createTempFile(f.getName(), ".download", f.getParentFile());
            boolean done;
            try (InputStream body = conn.getInputStream(); OutputStream fo = new FileOutputStream(tmp)) {
                done = copy(body, out, fo, length == null ? -1 : Long.parseLong(length.trim()));
            }
            // Cached files are kept with no size limit, unlike the library, whose cache is trimmed
            // to a maximum total size by default.
            if (!(done && tmp.renameTo(f))) tmp.delete();
        } catch (Exception e) {
            Log.e(TAG, "serve: " + e);
        }
    }

    private static void head(OutputStream out, int code, String type, String length) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Error").append("\r\n");
        sb.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
        if (length != null) sb.append("Content-Length: ").append(length).append("\r\n");
        out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Copies in to client (and to file); the file copy goes on if the client leaves. True when the whole body came. */
    private static boolean copy(InputStream in, OutputStream client, OutputStream file, long length) throws IOException {
        byte[] buf = new byte[16384];
        long total = 0;
        boolean clientOk = true;
        for (int r; (r = in.read(buf)) > 0; total += r) {
            if (file != null) file.write(buf, 0, r);
            if (clientOk) {
                try { client.write(buf, 0, r); } catch (IOException e) { if (file == null) throw e; clientOk = false; }
            }
        }
        if (clientOk) client.flush();
        return length < 0 || total == length;
    }

    public static class Builder {
        private final File cacheDir;
        /**
         * The default names a cache file by the bare MD5 of the URL, while the library's default
         * generator keeps the URL's file extension after the hash.
         */
        private FileNameGenerator generator = ProxyCacheUtils::computeMD5;

        public Builder(Context context) {
            File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheDir = new File(root, "video-cache");
        }

        public Builder fileNameGenerator(FileNameGenerator g) { generator = g; return this; }

        public HttpProxyCacheServer build() { return new HttpProxyCacheServer(this); }
    }
}
