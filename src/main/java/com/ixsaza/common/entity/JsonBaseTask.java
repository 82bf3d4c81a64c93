/*
 * Sends one HTTP request to a JSON endpoint in the background and hands the response text to
 * callbacks on the UI thread. The callbacks passed to executeOnPool become the AsyncTask
 * parameters. readJsonFeed stores them in jsonResponseHandlers while it builds the request from
 * requestType, takes the URL from apiFullPath plus jsonTag and the body from jsonToSend.
 * onPostExecute then passes the tag and result to each stored handler and clears the array.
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

public class JsonBaseTask extends AsyncTask<JsonAsyncResponse, Void, String> {
    String apiFullPath;
    String jsonTag;
    RequestType requestType;
    String jsonToSend;
    /**
     * Filled from the execution arguments on the background thread and read later in
     * onPostExecute; it stays null if readJsonFeed returns before storing them.
     */
    public JsonAsyncResponse[] jsonResponseHandlers = null;
    boolean isPrintException = true;

    public JsonBaseTask(String jsonTag, String apiFullPath, RequestType requestType, String jToSend) {
        this.jsonTag = jsonTag;
        this.apiFullPath = apiFullPath;
        this.requestType = requestType;
        this.jsonToSend = jToSend;
    }

    public JsonBaseTask(String jsonTag, String apiFullPath) {
        this(jsonTag, apiFullPath, RequestType.Get, "");
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Goes through AsyncTaskHelperT, so a rejected or repeated start is logged rather than thrown.
     */
    public void executeOnPool(JsonAsyncResponse... asyncResponses) {
        AsyncTaskHelperT.executeOnPool(this, asyncResponses);
    }


    /**
     * Returns the body on status 200, and an empty string for a non-200 status, an empty base path
     * or an encoding failure. Returns null when no request could be built or when execution
     * throws.
     */
    protected String readJsonFeed(final JsonAsyncResponse... asyncResponses) {
        // Returning here, before the handlers are stored, means no callback runs for an empty base
        // path.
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
            // The tag is appended directly to the base path, so a base of "base/" and a tag of
            // "items" request "base/items"; any separator must already be in one of them.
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
                // The entity built above is attached only for POST and PUT; GET sends no body.
                httpPostOrPut.setEntity(stringEntity);
                request = httpPostOrPut;
            }
        }

        // Reached only when requestType is none of the three enum values, that is, when it is
        // null.
        if (request == null) return null;
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined with no separator, so line breaks in the response are dropped.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                LMSLog.d( "JSON failed to download file");
            }
        } catch (Exception e) {
            if (isPrintException)
                e.printStackTrace();
            return null;
        } finally {
            // Runs on every path after execute, releasing the client's connections whether reading
            // succeeded or threw.
            client.getConnectionManager().shutdown();
        }
        //loading the content to the string
        return builder.toString();
    }

    @Override
    protected String doInBackground(JsonAsyncResponse... asyncResponses) {
        return this.readJsonFeed(asyncResponses);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An exception from one handler skips the remaining handlers, but the clearing below
            // still runs.
            if (jsonResponseHandlers != null && jsonResponseHandlers.length > 0) {
                for (int i = 0; i < jsonResponseHandlers.length; i++) {
                    jsonResponseHandlers[i].processFinish(jsonTag, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulls each slot of the array as well as the field, so the handlers are no longer
        // referenced through this task.
        if (jsonResponseHandlers != null) {
            for (int i = 0; i < jsonResponseHandlers.length; i++) {
                jsonResponseHandlers[i] = null;
            }
        }

        jsonResponseHandlers = null;
    }
}
