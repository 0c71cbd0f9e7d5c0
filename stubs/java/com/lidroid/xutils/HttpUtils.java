// Replacement for xUtils 2's HttpUtils (no registry serves xUtils): only download(url, target, callback).
// It really downloads the URL into the target file on a background thread with java.net.HttpURLConnection,
// then calls back on the main thread: onSuccess with the file, or onFailure on an I/O error or a non-2xx answer.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Returns nothing, where xUtils returns an HttpHandler that can cancel the download. No
     * onStart or onLoading progress calls are made.
     */
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    final File file = download(url, new File(target));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e.getMessage()), e.getMessage());
                        }
                    });
                }
            }

        }).start();
    }

    private static File download(String url, File file) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException(code + " " + connection.getResponseMessage() + ": " + url);

            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;

            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.close();
            inputStream.close();
            return file;

        } finally {
            connection.disconnect();
        }
    }

}
