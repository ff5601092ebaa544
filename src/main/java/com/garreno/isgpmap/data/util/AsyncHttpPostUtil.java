package com.garreno.isgpmap.data.util;

import android.content.Context;

import com.garreno.android.isgpmap.HttpConn.AsyncHttpPost;

import java.util.HashMap;

/**
 * Posts the form to the URL as soon as it is made and hands the answer to onResponseReceived on
 * the UI thread: the server's body, or "network" when the device is offline.
 */
public abstract class AsyncHttpPostUtil extends AsyncHttpPost {

    private final Context context;

    public AsyncHttpPostUtil(HashMap<String, String> data, Context context, String url) {
        super(data, context);
        this.context = context;
        execute(url);
    }

    @Override
    protected String doInBackground(String... params) {
        if (!Utility.isOnline(context)) {
            return "network";
        }
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        onResponseReceived(s);
    }

    public abstract void onResponseReceived(Object result);
}
