/*
 * Sends a form-encoded HTTP POST off the UI thread and keeps the reply body as text. The
 * constructor takes the key/value pairs, and execute must be given the target URL as its first
 * argument. doInBackground encodes each pair as UTF-8 form data, posts it, and stores the body of
 * a 200 reply in retData, which it also returns. Any other status or exception leaves retData
 * unchanged, and onPostExecute does nothing, so callers read the result through getRetData.
 */
package com.garreno.android.isgpmap.HttpConn;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AsyncHttpPost extends AsyncTask<String, Integer, String> {

    //Hash Map to carry data to be sent with URL as key/value pair
    private HashMap<String, String> mData = null;
    /**
     * Starts as an empty string, so a failed request or a non-200 status yields "" rather than
     * null.
     */
    private String retData = "";
    private Context con;

    private ProgressDialog progressDialog = null;



    public AsyncHttpPost(HashMap<String, String> data, Context context) {
        mData = data;
        con = context;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {

        Log.d("Here", "doInbackground");

        HttpClient client = new DefaultHttpClient();
        // params[0] must hold the URL; calling execute with no arguments throws here, outside the
        // try.
        HttpPost httpPost = new HttpPost(params[0]);

        Log.d("Here.....1", params[0]);


        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            //iterate through hashmap and add each entry as a form pair
            for (String s:mData.keySet()) {
                // A null mData throws inside this loop and is swallowed by the generic catch,
                // leaving retData empty. HashMap iteration order is unspecified, so field order in
                // the body may differ from insertion order.
                nameValuePairs.add(new BasicNameValuePair(s, mData.get(s)));
                Log.d("Here.....2", s);
            }

            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httpPost.setEntity(ent);

            HttpResponse responsePOST = client.execute(httpPost);

            //handling if http is ok
            if (responsePOST.getStatusLine().getStatusCode() == 200) {

                Log.d("Here.....3", "hhttp status ok");

                // Reads the whole body into memory before decoding it as UTF-8.
                byte[] retBuff = EntityUtils.toByteArray(responsePOST.getEntity());

                Log.d("Here.....4", retBuff.toString());

                retData = new String(retBuff, "UTF-8");

                Log.d("Here.....5", retData);

            } else {
                Log.d("Here.....3", "hhttp status not ok");

            }

            Log.d("Here", retData);

        }
        //Error handling
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            Log.d("Here", "doInbackground......1st catch");

        }
        catch (Exception e) {

            Log.d("Here", "doInbackground......2nd catch");

        }
        finally {
            // Closes the connection, also when the body of a non-200 answer was not read.
            client.getConnectionManager().shutdown();
        }

        //returns data as string, passed on to onPostExecute
        return retData;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        progressDialog.setProgress(values[0]);

    }


    /**
     * Holds the previous value until doInBackground has finished, so read it only after the task
     * completes.
     */
    public String getRetData() {
        return retData;
    }

    public void setRetData(String retData) {
        this.retData = retData;
    }

    @Override
    protected void onPostExecute(String s) {}

}
