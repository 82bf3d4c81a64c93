/*
 * Sends one HTTP request to a JSON endpoint in the background and reports the response text,
 * together with a caller-supplied object of type T, to typed callbacks on the UI thread.
 * executeOnPool passes the callbacks as task parameters. readJsonFeed saves them and builds a GET,
 * POST or PUT to apiFullPath plus jsonTag with jsonToSend as the body. It sets isSuccess only when
 * a status 200 body has been read through. onPostExecute then gives each handler the tag, the
 * result or an empty string, and returnObject, and clears the handlers.
 */
package com.ixsaza.common.entity;

import android.os.AsyncTask;

import com.ixsaza.leicaair.utils.LMSLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class JsonBaseTaskT<T> extends AsyncTask<JsonAsyncResponseT<T>, Void, String> {
    String apiFullPath;
    String jsonTag;
    /**
     * Never read or changed by the request code; handed unchanged to every handler in
     * onPostExecute.
     */
    T returnObject;
    RequestType requestType;
    String jsonToSend;
    public JsonAsyncResponseT<T>[] jsonResponseHandlers = null;
    boolean isPrintException = false;
    /**
     * Set only after a 200 response body is fully read; onPostExecute uses it to choose between
     * the result and an empty string.
     */
    boolean isSuccess = false;

    public JsonBaseTaskT(String tag, String apiFullPath, T returnObject, RequestType requestType, String jToSend) {
        jsonTag = tag;
        this.apiFullPath = apiFullPath;
        this.returnObject = returnObject;
        this.requestType = requestType;
        this.jsonToSend = jToSend;
    }

    public JsonBaseTaskT(String tag, String apiFullPath, T returnObject) {
        this(tag, apiFullPath, returnObject, RequestType.Get, "");
    }

    /**
     * Calls executeOnExecutor directly, so, unlike the untyped task, a rejected or repeated start
     * throws to the caller.
     */
    public void executeOnPool(JsonAsyncResponseT<T>... asyncResponses) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asyncResponses);
    }


    /**
     * Returns the body on status 200, and an empty string for a non-200 status, an empty base path
     * or an encoding failure. Returns null when execution throws.
     */
    protected String readJsonFeed(JsonAsyncResponseT<T>... asyncResponses) {
        // Returning here leaves jsonResponseHandlers null, so no handler is called for an empty
        // base path.
        if (apiFullPath.equals("")) return "";
        jsonResponseHandlers = asyncResponses;

        StringBuilder builder = new StringBuilder();
        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 2000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 2000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(jsonToSend, HTTP.UTF_8);
            stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            return "";
        }

        HttpRequestBase request = null;
        if (requestType == RequestType.Get) {
            // The URL is the base path with the tag appended directly; for example, "base/" plus
            // "items" gives "base/items".
            request = new HttpGet(apiFullPath + jsonTag);
        } else if (requestType == RequestType.Post || requestType == RequestType.Put) {
            HttpEntityEnclosingRequestBase httpPostOrPut = null;
            if (requestType == RequestType.Post) {
                httpPostOrPut = new HttpPost(apiFullPath + jsonTag);
            } else if (requestType == RequestType.Put) {
                httpPostOrPut = new HttpPut(apiFullPath + jsonTag);
            }
            if (httpPostOrPut != null) {
                httpPostOrPut.setHeader("Accept", "application/json");
                httpPostOrPut.setHeader("Content-type", "application/json");
                httpPostOrPut.setEntity(stringEntity);
                request = httpPostOrPut;
            }
        }

        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are concatenated without separators, dropping the response's line
                    // breaks.
                    builder.append(line);
                }
                isSuccess = true;
            } else {
                LMSLog.d("JSON failed to download file");
            }
        } catch (Exception e) {
            // Quiet by default here, since isPrintException starts false.
            if (isPrintException)
                e.printStackTrace();
            return null;
        } finally {
            // Shuts down the client's connections on every path after execute.
            client.getConnectionManager().shutdown();
        }
        //loading the content to the string
        return builder.toString();
    }

    @Override
    protected String doInBackground(JsonAsyncResponseT<T>... asyncResponses) {
        return this.readJsonFeed(asyncResponses);
    }

    @Override
    protected void onPostExecute(String result) {
        // A throwing handler stops the loop for the rest, but the clearing below still runs.
        try {
            if (jsonResponseHandlers != null && jsonResponseHandlers.length > 0) {
                for (int i = 0; i < jsonResponseHandlers.length; i++) {
                    // Handlers never receive null: after an exception the result is null and
                    // isSuccess is false, so they get an empty string.
                    String val = isSuccess ? result : "";
                    jsonResponseHandlers[i].processFinish(jsonTag, val, returnObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears each array slot and then the field, so the handlers are not kept reachable from
        // this task.
        if (jsonResponseHandlers != null) {
            for (int i = 0; i < jsonResponseHandlers.length; i++) {
                jsonResponseHandlers[i] = null;
            }
        }
        jsonResponseHandlers = null;
    }
}
