package com.ixsaza.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    public interface IDownloadImageListener {
        void onPostImageDownloaded(Bitmap bitmap);
    }

    /**
     * Downloads the image at the first url and decodes it with the given options (null for the
     * defaults). The listener gets the bitmap, or null when the download or decoding failed, on
     * the UI thread.
     */
    public static class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
        IDownloadImageListener _listener;
        BitmapFactory.Options _options;

        public DownloadImageAsyncTask(IDownloadImageListener listener, BitmapFactory.Options options) {
            _listener = listener;
            _options = options;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream input = getInputStreamFromUrl(urls[0], -1);
                try {
                    return BitmapFactory.decodeStream(input, null, _options);
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            _listener.onPostImageDownloaded(bitmap);
        }
    }

    /**
     * A new bitmap whose longer side is size, in the proportions of the source. The source is
     * left as it is, so the caller may recycle it.
     */
    public static Bitmap scaleImageTo(Bitmap source, int size) {
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth, newHeight;
        if (width >= height) {
            newWidth = size;
            newHeight = Math.max(1, Math.round((float) height * size / width));
        } else {
            newHeight = size;
            newWidth = Math.max(1, Math.round((float) width * size / height));
        }
        if (newWidth == width && newHeight == height) {
            // createScaledBitmap would hand back the source itself.
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            return source.copy(config, false);
        }
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Opens the body of an HTTP GET. A timeout above 0 limits the connect and each read, in
     * milliseconds. Throws when the server answers with an error status.
     */
    public static InputStream getInputStreamFromUrl(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (timeoutMs > 0) {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
        }
        return connection.getInputStream();
    }

    /**
     * Sends data with an HTTP PUT. True when the server answers with a 2xx status.
     */
    public static boolean PutForURL(String url, String contentType, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(data);
            } finally {
                output.close();
            }
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }
}
