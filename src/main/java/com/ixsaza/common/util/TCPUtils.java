package com.ixsaza.common.util;

import android.os.AsyncTask;

import com.ixsaza.leicaair.utils.CommDataPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPUtils {

    /**
     * A message received on a TCP connection, with the connection's socket and streams.
     */
    public static class TcpDataPacket extends CommDataPacket {
        public Socket socket;
        public InputStream input;
        public OutputStream output;
    }

    public interface IPingHostListener {
        void onHostReachable(HttpUtils.URLObject url);
    }

    /**
     * Writes one message in the format of CommunicationUtils. A cookie that is not null is added
     * to the message as "cookie". Write errors are only printed.
     */
    public static void sendMessage(OutputStream output, JSONObject jsonObject, String cookie) {
        try {
            if (cookie != null) {
                jsonObject.put(CommunicationUtils.COOKIE, cookie);
            }
            output.write(CommunicationUtils.serialize(jsonObject));
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries a TCP connection to each address within the timeout, sets its isReachable and hands
     * it to the listener on the UI thread.
     */
    public static class PingHostAsyncTask extends AsyncTask<HttpUtils.URLObject, HttpUtils.URLObject, Void> {
        IPingHostListener _listener;
        int _timeout;

        public PingHostAsyncTask(IPingHostListener listener, int timeoutMs) {
            _listener = listener;
            _timeout = timeoutMs;
        }

        @Override
        protected Void doInBackground(HttpUtils.URLObject... urls) {
            for (HttpUtils.URLObject url : urls) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(url.ipAddress, url.port), _timeout);
                    url.isReachable = true;
                } catch (IOException | IllegalArgumentException e) {
                    url.isReachable = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                publishProgress(url);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(HttpUtils.URLObject... urls) {
            for (HttpUtils.URLObject url : urls) {
                _listener.onHostReachable(url);
            }
        }
    }
}
