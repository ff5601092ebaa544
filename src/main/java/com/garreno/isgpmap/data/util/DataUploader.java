/*
 * Runs one upload off the UI thread and reports back on it through the UploadActionTaker given at
 * construction. Callers build it, call initValue with the local path and the target URL, then
 * execute it. doInBackground answers true only for an existing regular file whose POST got HTTP
 * 200, and onPostExecute turns that answer into one of the two callbacks.
 */
package com.garreno.isgpmap.data.util;

import android.os.AsyncTask;
import android.util.Log;

import com.garreno.android.isgpmap.rtdas.eventlistener.UploadActionTaker;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;

/**
 * Uploads one file as the multipart part "file" under its own name. HTTP 200 reports
 * uploadCompleted with the same path; anything else reports uploadInterrupted.
 */
public class DataUploader extends AsyncTask<Void, Void, Boolean> {

    private final UploadActionTaker actionTaker;
    private String path;
    private String url;

    public DataUploader(UploadActionTaker actionTaker) {
        this.actionTaker = actionTaker;
    }

    /**
     * Returns this so construction, initValue and execute can chain. Without this call path stays
     * null, new File(null) throws, the catch turns that into false, and the caller hears
     * uploadInterrupted.
     */
    public DataUploader initValue(String path, String url) {
        this.path = path;
        this.url = url;
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return false;
            }
            HttpPost post = new HttpPost(url);
            post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
            HttpResponse response = client.execute(post);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (Exception e) {
            Log.d("DataUploader", "upload of " + path + " failed", e);
            return false;
        } finally {
            // The client is shut down on every exit, including the early return for a missing
            // file.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (uploaded) {
            actionTaker.uploadCompleted(path);
        } else {
            actionTaker.uploadInterrupted();
        }
    }
}
