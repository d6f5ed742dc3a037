// Replacement of xUtils 2's HttpUtils doing the real work over HttpURLConnection: a POST sent as
// multipart/form-data when any File parameter is present, else as a UTF-8 form; and a download to
// an exact path. The network work runs on a background pool; every callback is posted to the
// main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final int TIMEOUT_MS = 15000;
    private static final String CRLF = "\r\n";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    public HttpUtils() {
    }

    /**
     * This stub's send returns nothing, unlike xUtils 2, whose send returns an HttpHandler that
     * the caller can keep to cancel the request; download here likewise returns nothing.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        postStart(main, callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    conn.setRequestMethod(method.name());
                    conn.setDoOutput(true);
                    byte[] body;
                    boolean multipart = params != null && !params.getFileParams().isEmpty();
                    if (multipart) {
                        String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        body = multipartBody(params, boundary);
                    } else {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        body = formBody(params);
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();
                    if (multipart) {
                        postLoading(main, callBack, body.length, body.length, true);
                    }

                    int status = conn.getResponseCode();
                    if (status >= 300) {
                        postHttpFailure(main, callBack, status, conn.getResponseMessage());
                        return;
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    long total = conn.getContentLength();
                    // Progress is reported only here, as zero, and once more after the whole body
                    // is read. xUtils 2 instead reports onLoading periodically while the stream is
                    // being read.
                    postLoading(main, callBack, total, 0, false);
                    long read = copy(conn.getInputStream(), buffer);
                    postLoading(main, callBack, total < 0 ? read : total, read, false);
                    @SuppressWarnings("unchecked")
                    T result = (T) new String(buffer.toByteArray(), "UTF-8");
                    postSuccess(main, callBack, new ResponseInfo<T>(result));
                } catch (Exception e) {
                    postFailure(main, callBack, new HttpException(e), messageOf(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Writes the URL's bytes to exactly {@code target}; autoResume and autoRename are accepted but
     * the file is always written whole, at that path. A partial file is removed on failure.
     */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        postStart(main, callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                File file = new File(target);
                try {
                    conn = open(url);
                    int status = conn.getResponseCode();
                    if (status >= 300) {
                        postHttpFailure(main, callBack, status, conn.getResponseMessage());
                        return;
                    }
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    long total = conn.getContentLength();
                    postLoading(main, callBack, total, 0, false);
                    OutputStream out = new FileOutputStream(file);
                    long read;
                    try {
                        read = copy(conn.getInputStream(), out);
                    } finally {
                        out.close();
                    }
                    postLoading(main, callBack, total < 0 ? read : total, read, false);
                    postSuccess(main, callBack, new ResponseInfo<File>(file));
                } catch (Exception e) {
                    file.delete();
                    postFailure(main, callBack, new HttpException(e), messageOf(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        return conn;
    }

    private static byte[] formBody(RequestParams params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String[] p : params.getBodyParams()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
                if (p[1] != null) {
                    sb.append(URLEncoder.encode(p[1], "UTF-8"));
                }
            }
        }
        return sb.toString().getBytes("UTF-8");
    }

    private static byte[] multipartBody(RequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] p : params.getBodyParams()) {
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + p[0] + "\"" + CRLF
                    + "Content-Type: text/plain; charset=UTF-8" + CRLF
                    + "Content-Transfer-Encoding: 8bit" + CRLF + CRLF).getBytes("UTF-8"));
            if (p[1] != null) {
                out.write(p[1].getBytes("UTF-8"));
            }
            out.write(CRLF.getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> f : params.getFileParams().entrySet()) {
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
                    + f.getValue().getName() + "\"" + CRLF
                    + "Content-Type: application/octet-stream" + CRLF
                    + "Content-Transfer-Encoding: binary" + CRLF + CRLF).getBytes("UTF-8"));
            InputStream in = new FileInputStream(f.getValue());
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.write(CRLF.getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long count = 0;
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                count += n;
            }
        } finally {
            in.close();
        }
        return count;
    }

    private static void postStart(Handler main, final RequestCallBack<?> cb) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onStart();
            }
        });
    }

    private static void postLoading(Handler main, final RequestCallBack<?> cb, final long total,
                                    final long current, final boolean isUploading) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onLoading(total, current, isUploading);
            }
        });
    }

    private static <T> void postSuccess(Handler main, final RequestCallBack<T> cb, final ResponseInfo<T> info) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(info);
            }
        });
    }

    private static void postHttpFailure(Handler main, RequestCallBack<?> cb, int status, String reason) {
        String msg = reason != null ? reason : "HTTP " + status;
        postFailure(main, cb, new HttpException(status, msg), msg);
    }

    private static void postFailure(Handler main, final RequestCallBack<?> cb, final HttpException error,
                                    final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(error, msg);
            }
        });
    }
}
