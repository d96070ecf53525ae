/*
 * Uploads one local file as a multipart/form-data POST in the background and reports the outcome
 * through a Callback on the main thread. setFilePath must be called before execute, because the
 * path is read only inside upload. upload writes a single part named "uploadfile", stores the raw
 * response body in result, and returns a BasicHttpResponse with the status code and message. Any
 * exception makes it return null. onPostExecute hands that value to onUploaded, which turns it
 * into onSuccess or onError.
 */
package com.obsavia.pocketkorea.network;

import android.content.Context;
import android.os.AsyncTask;

import com.obsavia.pocketkorea.util.ImageSaver;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

public class UploadTask extends AsyncTask<Void, Void, HttpResponse> {

    private Context context = null;

    private Callback callback = null;

    private String label = "";
    private String result = "";
    private String filePath = "";

    /**
     * No member changes this field, so getUploadUrl returns its first address.
     */
    private boolean useTestServer = true;

    private int uploadState = 0;

    public UploadTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public String getUploadUrl() {
        String UPLOAD_TEST_URL = "https://api1.upload.example/PKH/receipt_upload.aspx";
        String UPLOAD_LIVE_URL = "https://api2.upload.example/AppApi/PKH/receipt_upload.aspx";
        if (useTestServer) {
            return UPLOAD_TEST_URL;
        }
        else {
            return UPLOAD_LIVE_URL;
        }
    }

    protected HttpResponse upload(Void... voids) {
        String urlServer = getUploadUrl();
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The body is "--*****\r\n", the part header, a blank line, the file bytes, then
        // "\r\n--*****--\r\n"; the Content-Type header must carry the same boundary.
        String boundary =  "*****";
        int bytesRead, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024;

        try {
            URL url = new URL(urlServer);
            FileInputStream fileInputStream = new FileInputStream(filePath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename attribute carries the full local path built by setFilePath.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadfile\";filename=\"" + filePath + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // create a buffer of maximum size
            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            fileInputStream.close();
            outputStream.flush();

            // This waits for the server reply; HttpURLConnection throws here for error statuses of
            // 400 and above, so those end in the catch and report error 6.
            InputStream responseStream = conn.getInputStream();

            StringBuffer stringBuffer = new StringBuffer();
            int ch;
            // Each byte becomes one char, so the body is kept as single-byte characters without
            // UTF-8 decoding.
            while ((ch = responseStream.read()) != -1) {
                stringBuffer.append((char) ch);
            }
            result = stringBuffer.toString(); //response from server.
            outputStream.close();
            return new BasicHttpResponse(HttpVersion.HTTP_1_1, conn.getResponseCode(), conn.getResponseMessage());
        }
        catch(Exception e) {
            // Any failure, including a missing file at filePath, returns null, which onUploaded
            // reports as error 6.
            return null;
        }
    }

    public void setFilePath(String filePath) {
        // No separator is added, so ImageSaver.currentPath must end with one or the argument must
        // start with one.
        this.filePath = ImageSaver.currentPath + filePath;
    }

    /**
     * Runs on the main thread: a response reports the server's body through onSuccess, null
     * reports error 6.
     */
    protected void onUploaded(HttpResponse HttpResponse) {
        if (HttpResponse == null) {
            if (callback != null) {
                callback.onError(6);
            }
        } else if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        return upload(voids);
    }

    @Override
    protected void onCancelled() {
        if (callback != null) callback.onCancel();
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        onUploaded(httpResponse);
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
