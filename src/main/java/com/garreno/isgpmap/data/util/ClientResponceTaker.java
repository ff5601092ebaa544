package com.garreno.isgpmap.data.util;

import android.content.Context;

import com.garreno.android.isgpmap.HttpConn.AsyncHttpPost;

import java.util.HashMap;

/**
 * Posts the form once, on the first getDataResp() call (made on a background thread), and keeps
 * the answer for later calls: the server's body, or "network" when the device is offline.
 */
public class ClientResponceTaker extends AsyncHttpPost {

    private final Context context;
    private final String url;
    private String dataResp = null;

    public ClientResponceTaker(HashMap<String, String> data, Context context, String url) {
        super(data, context);
        this.context = context;
        this.url = url;
    }

    public synchronized String getDataResp() {
        if (dataResp == null) {
            dataResp = Utility.isOnline(context) ? doInBackground(url) : "network";
        }
        return dataResp;
    }
}
