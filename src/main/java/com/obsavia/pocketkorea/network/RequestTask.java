/*
 * Sends one HTTPS POST in the background and reports the outcome through a Callback. Callers set
 * the request type and data, then execute the task. The request type picks the endpoint through
 * ServerConfig, and the data goes out as a single form field. onStart runs on the main thread
 * before the request, while onSuccess and onError are called from the worker thread inside
 * request(). The returned body reaches onResponse, which is empty here.
 */
package com.obsavia.pocketkorea.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obsavia.pocketkorea.api.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RequestTask extends AsyncTask<Void, Void, String> {

    private Context context = null;

    private Callback callback = null;

    private String requestData = "";
    private String response = "";

    /**
     * Passed to ServerConfig.buildEndpoint; the default 0 is used when setRequestType is never
     * called.
     */
    private int requestType = 0;

    public RequestTask(Context context, Callback callback){
        this.context = context;
        this.callback = callback;
    }

    protected String request(Void... voids) {
        try {
            InputStream is = null;
            ServerConfig config = new ServerConfig();
            ServerConfig.Endpoint endpoint = config.buildEndpoint(requestType);
            // Port -1 makes the URL use the protocol's default port.
            URL url = new URL( endpoint.protocol, endpoint.host, -1, endpoint.path );

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("requestData", requestData);
            // The body is one form field; for example data "a b" is sent as "requestData=a%20b".
            String query = builder.build().getEncodedQuery();

            wr.write(query);
            wr.flush();
            wr.close();

            // Returning null after cancellation makes AsyncTask run onCancelled, and so
            // callback.onCancel, instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            int responseCode = conn.getResponseCode();
            // Status mapping: 200 gives onSuccess, 400 or 404 give error 5, 500 gives 6, 10000
            // gives 4, 10002 gives 7, and any other code gives 6.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                try{
                    is = conn.getInputStream();

                    // convert InputStream to string
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A newline is added after every line read, so the body passed on always
                        // ends with '\n' when it is not empty.
                        sb.append(line).append('\n');
                    }
                    is.close();
                    response = sb.toString();

                    if (callback != null) callback.onSuccess(response);
                }
                catch(Exception e){
                    Log.e("log_tag", "Error converting result " + e.toString());
                    if (callback != null) callback.onError(6);
                }
            }
            else if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST || responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                if (callback != null) callback.onError(5);
            }
            else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                if (callback != null) callback.onError(6);
            }
            else if (responseCode == 10000) {
                if (callback != null) callback.onError(4);
            }
            else if (responseCode == 10002) {
                if (callback != null) callback.onError(7);
            }
            else {
                if (callback != null) callback.onError(6);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) callback.onError(6);
            // An I/O failure reports error 6 and yields an empty string instead of the response
            // field.
            return "";
        }

        return response;
    }

    public void setRequestType(int type) {
        requestType = type;
    }

    public void setRequestData(String data) {
        requestData = data;
    }

    /**
     * Runs on the main thread with the result of doInBackground, which is null after cancellation
     * and the empty string after an I/O error.
     */
    protected void onResponse(String response) {
    }

    @Override
    protected String doInBackground(Void... voids) {
        return request(voids);
    }

    @Override
    protected void onCancelled() {
        if (callback != null) callback.onCancel();
    }

    @Override
    protected void onPostExecute(String response) {
        onResponse(response);
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) callback.onStart();
    }

    public interface Callback {
        void onStart();
        void onSuccess(String response);
        void onError(int code);
        void onCancel();
    }

}
