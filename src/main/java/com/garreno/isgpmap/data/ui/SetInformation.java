/*
 * Lets the user pick a dt, bk and gp from three chained spinners filled from the local
 * mst_info_data table. On Save, it verifies the device's IMEI with a server for the chosen gp,
 * then downloads that gp's group, layer, maintainer and object lists into local tables and opens
 * SetLevel. Each spinner's selection queries the next level and rebuilds the next spinner, and the
 * chosen codes are kept in the dtCode, bkCode and gpCode fields that later requests read. The save
 * path runs onClick, a phone-state permission check, validatePhone, an IMEI entry dialog when no
 * id is known, verificationMobileApi and then fetchFromServer, whose parsed reply feeds the four
 * updateLocaldata methods. One progressDialog field is shown and dismissed across these
 * asynchronous steps, and each query or update reopens and closes the db field.
 */
package com.garreno.isgpmap.data.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.AsyncHttpPostUtil;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.datamanager.LocalDataManager;
import com.garreno.isgpmap.util.PermissionUtils;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.HashMap;

public class SetInformation extends Activity implements View.OnClickListener {
    Spinner spndt, spnbk, spngp;
    Button btnSet;
    LocalDataManager dataManager;
    SQLiteDatabase db;
    /**
     * Each table has a placeholder row 0 of "Select"/"Select" followed by one row per query
     * result, with the display name in column 0 and the code in column 1.
     */
    String[][] strDt, strBk, strGp;

    /**
     * Codes of the current spinner choices; each is "Select" while the placeholder row is chosen,
     * and gpCode goes into the verification request, the download request and the userlogin row.
     */
    String dtCode;
    String bkCode;
    String gpCode;
    String dtName;
    String bkName;
    String gpName;

    AsyncTask<String, String, String> asec = null;
    String data = null;
    /**
     * Shared by validatePhone, the IMEI dialog, verificationMobileApi and fetchFromServer; each
     * step checks isShowing before dismissing because an earlier step may already have closed it.
     */
    private ProgressDialog progressDialog;

    /**
     * validatePhone returns this value, which is only ever assigned false; both of its callers
     * ignore the result.
     */
    private boolean verificationStatus = false;

    private static final String TAG = "SetInformation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setinfo);
        // init must run first because it creates dataManager, which the two database calls below
        // use.
        init();

        // An IOException is rethrown as an unchecked Error, so onCreate does not go on to the
        // spinner queries.
        try {
            dataManager.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        // SQLException is unchecked and rethrown unchanged, so an open failure also stops onCreate
        // before selectDT.
        try {
            dataManager.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        // Starts the cascade: filling the dt spinner leads, through its selection listener, to the
        // bk and gp spinners.
        selectDT();
    }

    /**
     * Binds the three spinners and the Save button, and creates the database helper; the activity
     * itself handles Save clicks.
     */
    private void init() {
        spndt = (Spinner) findViewById(R.id.spinnerDt);
        spnbk = (Spinner) findViewById(R.id.spnBk);
        spngp = (Spinner) findViewById(R.id.SpinnerGP);
        btnSet = (Button) findViewById(R.id.btnSave);
        btnSet.setOnClickListener(this);
        dataManager = new LocalDataManager(this);
    }

    /**
     * Reads every distinct dt name and code pair sorted by name, prepends the placeholder row and
     * hands the table to the spinner. For example, rows (Alpha, 11) and (Beta, 12) give strDt =
     * {{Select, Select}, {Alpha, 11}, {Beta, 12}}.
     */
    private void selectDT() {
        db = dataManager.getReadableDatabase();
        String sql = "select distinct dtname, dtcode from " + "mst_info_data" + " order by dtname";
        Cursor cur = db.rawQuery(sql, null);
        // One extra row holds the placeholder; with an empty result the array has only row 0 and
        // the loop below is skipped.
        strDt = new String[cur.getCount() + 1][2];
        strDt[0][0] = "Select";
        strDt[0][1] = "Select";
        if (cur.moveToFirst()) {
            int ik = 1;
            do {
                strDt[ik][0] = cur.getString(0);
                strDt[ik][1] = cur.getString(1);
                ik++;
            } while (cur.moveToNext());
        }

        cur.close();
        // The database is closed after each query, and the next selectBk or selectGp call reopens
        // it through getReadableDatabase.
        db.close();

        addDataToDtSpn(strDt);

    }

    /**
     * Builds the display list from column 0 and installs a listener that turns the chosen name
     * back into its code, so the name-to-code lookup searches strDtInfo by name rather than by
     * position.
     */
    private void addDataToDtSpn(final String[][] strDtInfo) {
        String[] str;
        str = new String[strDtInfo.length];
        for (int i = 0; i < strDtInfo.length; i++) {
            str[i] = strDtInfo[i][0];
        }
        spndt.setAdapter(new MyAdapter(SetInformation.this, R.layout.custom, str));

        // Android reports the initial selection of position 0 once the adapter is set, so the
        // placeholder is matched at once, setting dtCode to "Select" and querying bk rows for that
        // code.
        spndt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String dname = spndt.getItemAtPosition(arg2).toString();
                dtName = dname;
                // Matching ignores case and does not stop at the first hit: if rows (Alpha, 11)
                // and (ALPHA, 13) both exist, selectBk runs once per match and dtCode ends as 13.
                for (int i = 0; i < strDtInfo.length; i++) {
                    if (strDtInfo[i][0].equalsIgnoreCase(dname)) {
                        dtCode = strDtInfo[i][1];

                        selectBk();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Same pattern as selectDT, limited to bk rows whose dtcode equals the current dtCode; the
     * code is bound as a query argument, and String.valueOf turns a null dtCode into the text
     * "null".
     */
    private void selectBk() {
        db = dataManager.getReadableDatabase();
        String sql = "select distinct bkname, bkcode from " + "mst_info_data" + " where dtcode = ? order by bkname";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(dtCode)});
        strBk = new String[cur.getCount() + 1][2];
        strBk[0][0] = "Select";
        strBk[0][1] = "Select";
        if (cur.moveToFirst()) {
            int ik = 1;
            do {
                strBk[ik][0] = cur.getString(0);
                strBk[ik][1] = cur.getString(1);
                ik++;
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        // Each call installs a new listener bound to this strBk, replacing the listener from any
        // earlier dt choice.
        addDataToBKSpn(strBk);
    }

    private void addDataToBKSpn(final String[][] strBkInfo) {
        String[] str;
        str = new String[strBkInfo.length];
        for (int i = 0; i < strBkInfo.length; i++) {
            str[i] = strBkInfo[i][0];
        }
        spnbk.setAdapter(new MyAdapter(SetInformation.this, R.layout.custom, str));
        spnbk.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String bk = spnbk.getItemAtPosition(arg2).toString();
                bkName = bk;
                // As in the dt listener, every case-insensitive name match sets bkCode and reloads
                // the gp list, so the last matching row's code is kept.
                for (int i = 0; i < strBkInfo.length; i++) {
                    if (strBkInfo[i][0].equalsIgnoreCase(bk)) {
                        bkCode = strBkInfo[i][1];
                        selectGp();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Loads gp rows for the current bkCode into strGp with the same placeholder row; this is the
     * last level, so its listener only records gpName and gpCode.
     */
    private void selectGp() {
        db = dataManager.getReadableDatabase();
        String sql = "select distinct gpname, gpcode from " + "mst_info_data" + " where bkcode = ? order by gpname";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(bkCode)});
        strGp = new String[cur.getCount() + 1][2];
        strGp[0][0] = "Select";
        strGp[0][1] = "Select";
        if (cur.moveToFirst()) {
            int ik = 1;
            do {
                strGp[ik][0] = cur.getString(0);
                strGp[ik][1] = cur.getString(1);
                ik++;
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        addDataToGpSpn(strGp);
    }

    private void addDataToGpSpn(final String[][] strGpInfo) {
        String[] str;
        str = new String[strGpInfo.length];
        for (int i = 0; i < strGpInfo.length; i++) {
            str[i] = strGpInfo[i][0];
        }
        spngp.setAdapter(new MyAdapter(SetInformation.this, R.layout.custom, str));
        spngp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String gp = spngp.getItemAtPosition(arg2).toString();
                gpName = gp;
                // The last case-insensitive name match wins; choosing the placeholder sets gpCode
                // to "Select", which onClick refuses.
                for (int i = 0; i < strGpInfo.length; i++) {
                    if (strGpInfo[i][0].equalsIgnoreCase(gp)) {
                        gpCode = strGpInfo[i][1];
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.set_information, menu);
        return true;
    }

    /**
     * Save handler: a gp must be chosen and the phone-state permission held before validatePhone
     * runs; when the check fails, onRequestPermissionsResult calls validatePhone if a granted
     * READ_PHONE_STATE result comes back.
     */
    @Override
    public void onClick(View arg0) {
        if (gpCode.equalsIgnoreCase("Select")) {
            Toast.makeText(getApplicationContext(), "Please select gp name", Toast.LENGTH_LONG).show();
        } else {
            if (PermissionUtils.checkPermissionForReadPhoneState(this)) {
                validatePhone();
            }
        }


    }

    /**
     * Shows the progress dialog, asks Utility for the device id and branches on
     * AppContext.IMEI_NO. With no id it hides the dialog and asks the user to type one; with an id
     * and a connection it posts the verification; offline it shows an alert whose OK closes the
     * activity.
     */
    private boolean validatePhone() {
        progressDialog = ProgressDialog.show(SetInformation.this, "", "Please wait...", true);

        // The null check below reads AppContext.IMEI_NO after this call rather than a return
        // value.
        Utility.getDeviceId(SetInformation.this);
        System.out.println("IMEI_NO =" + AppContext.IMEI_NO);

        if (AppContext.IMEI_NO == null) {
            progressDialog.dismiss();
            showImeiDialog();
        } else {
            if (Utility.isOnline(SetInformation.this)) {
                verificationMobileApi();

            } else {

                // Dismissed before the alert so the progress dialog does not stay over it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertDialog Alert = new AlertDialog.Builder(SetInformation.this).create();
                Alert.setTitle("Information");
                Alert.setMessage("Problem in network connection....\n Please try again later....");
                Alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                Alert.setCancelable(false);
                Alert.show();

            }
        }

        return verificationStatus;
    }

    /**
     * Posts the IMEI and gpCode as form parameters with 60-second connect and response timeouts. A
     * body equal to "DONE", ignoring case, moves on to fetchFromServer; any other body shows an
     * alert whose Exit closes the activity, and a failed request shows a general retry message.
     */
    private void verificationMobileApi() {
        if (AppContext.IMEI_NO != null) {

            AsyncHttpClient client = new AsyncHttpClient();
            client.setConnectTimeout(60000);
            client.setResponseTimeout(60000);
            RequestParams params = new RequestParams();
            params.put("imei", AppContext.IMEI_NO);
            params.put("gp_code", gpCode);
            // Connectivity is checked again here because this method is also reached from the IMEI
            // dialog, which does not check it.
            if (Utility.isOnline(SetInformation.this)) {
                client.post(getApplicationContext(), "https://maps.example/mobile.imeiCheck", params,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The whole decoded body must equal the word, so any extra text or
                                // whitespace around it takes the failure branch.
                                String res = new String(responseBody);
                                Log.d("debugTag", res);
                                if (res.equalsIgnoreCase("DONE")) {
                                    // The progress dialog was just dismissed; fetchFromServer
                                    // shows it again while the data downloads.
                                    fetchFromServer();
                                } else {
                                    AlertDialog Alert = new AlertDialog.Builder(SetInformation.this).create();
                                    Alert.setTitle("Error");
                                    Alert.setMessage("Phone verification failed. Please contact system administrator for assistance.");
                                    Alert.setButton("Exit", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                                    Alert.setCancelable(false);
                                    Alert.show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                verificationStatus = false;
                                Utility.showDialog("Some issues occurred. Please try again later.", SetInformation.this);
                            }
                        });
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertDialog Alert = new AlertDialog.Builder(SetInformation.this).create();
                Alert.setTitle("Information");
                Alert.setMessage("Problem in network connection....\n Please try again later....");
                Alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                Alert.setCancelable(false);
                Alert.show();
            }
        } else {
            // Reached only if IMEI_NO is still null, which validatePhone and the IMEI dialog both
            // rule out before calling.
            Utility.showDialog("Some issues occurred. Please try again later.", SetInformation.this);
        }
    }

    /**
     * Builds an IMEI entry dialog with a validation message area and a link that opens the dialer;
     * typing hides any error that is showing.
     */
    private void showImeiDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.layout_imei, null);
        final EditText editImei = (EditText) dialogView.findViewById(R.id.edit_imei);
        final TextView dialNumber = (TextView) dialogView.findViewById(R.id.text_dial_imei_number);
        final RelativeLayout rlErrorImei = (RelativeLayout) dialogView.findViewById(R.id.rl_error_imei);
        final TextView textImei = (TextView) rlErrorImei.findViewById(R.id.text_imei);
        editImei.requestFocus();

        editImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (rlErrorImei.getVisibility() == View.VISIBLE) {
                    rlErrorImei.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Needs the phone-call permission; if it is missing, onRequestPermissionsResult opens the
        // dialer with the same code once the user grants it.
        dialNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtils.checkPermissionForPhoneCall(SetInformation.this)) {
                    processStartCall("*#06#");
                }
            }
        });

        // Both buttons get null listeners here and real ones after show, because the default
        // button handling closes the dialog on any click, while these handlers must keep it open
        // for invalid input.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Enter IMEI:")
                .setView(dialogView)
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancel", null)
                .setCancelable(false);

        final AlertDialog dialog = alert.show();

        // getButton only returns the buttons after show has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = editImei.getText().toString().trim();

                // The text is trimmed first, so input of only spaces counts as empty. Input of at
                // least 15 characters is accepted as is; for example "12345" fails the length test
                // and keeps the dialog open.
                if (str.equalsIgnoreCase("")) {
                    textImei.setText("Please enter your device's IMEI number.");
                    rlErrorImei.setVisibility(View.VISIBLE);
                    editImei.requestFocus();
                } else {
                    if (rlErrorImei.getVisibility() == View.VISIBLE) {
                        rlErrorImei.setVisibility(View.GONE);
                    }
                    if (str.length() < 15) {
                        textImei.setText("Please enter valid IMEI number.");
                        rlErrorImei.setVisibility(View.VISIBLE);
                    } else {
                        if (rlErrorImei.getVisibility() == View.VISIBLE) {
                            rlErrorImei.setVisibility(View.GONE);
                        }
                        // Stored globally so verificationMobileApi and insertDb use the typed
                        // value; a new progress dialog replaces the one validatePhone dismissed.
                        AppContext.IMEI_NO = str;
                        dialog.cancel();
                        progressDialog = ProgressDialog.show(SetInformation.this, "", "Please wait few seconds...", true);
                        verificationMobileApi();
                    }
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the entry dialog; the user stays on the selection screen and
                // can press Save again.
                dialog.dismiss();
            }
        });

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call; Uri.encode
     * turns '#' into %23 so it stays part of the number instead of starting a URI fragment.
     */
    private void processStartCall(String num) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + Uri.encode(num)));
        startActivity(i);
    }

    /**
     * Requests the gp's data from the server. On a usable reply it records the first launch, logs
     * the gp and IMEI, splits the reply into four sections and rewrites the local tables, ending
     * in SetLevel.
     */
    private void fetchFromServer() {
        try {

            HashMap<String, String> map = new HashMap<>();
            map.put("gp_code", gpCode);
            map.put("layer_id", "N/A");
            map.put("app_type", "basemap");

            // Reuses the dialog that verificationMobileApi dismissed, showing it again with a new
            // message and blocking back-press and outside-touch dismissal.
            if (progressDialog != null && !progressDialog.isShowing()) {

                progressDialog.setMessage("Please wait...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

            }
            // AsyncHttpPostUtil is subclassed inline; its onResponseReceived callback gets the
            // reply, and a null result leaves the progress dialog showing.
            AsyncHttpPostUtil asyncHttpPost = new AsyncHttpPostUtil(map, getApplicationContext(), "https://maps.example/populate.GroupAndLayer") {

                @Override
                public void onResponseReceived(Object result) {
                    System.out.println("result......." + result);
                    if (result != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (result.toString() == null) {
                            try {
                                AlertDialog downloadAlert = new AlertDialog.Builder(SetInformation.this).create();
                                downloadAlert.setTitle("Information");
                                downloadAlert.setMessage("This taking longer than usual...\n" + "Please wait some time");
                                downloadAlert.setButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                    }
                                });
                                downloadAlert.setButton2("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                        finish();
                                    }
                                });

                                downloadAlert.setCancelable(false);
                                downloadAlert.show();
                            } catch (Exception e) {
                            }
                        } else {
                            // "no data", "N/A" and an empty reply show a No Data alert, "network"
                            // shows a No Internet alert, and anything else is parsed as data;
                            // neither alert closes the activity.
                            if (!result.toString().equalsIgnoreCase("no data") && !result.toString().equalsIgnoreCase("N/A") && !result.toString().equalsIgnoreCase("")) {

                                if (result.toString().equalsIgnoreCase("network")) {
                                    try {
                                        AlertDialog downloadAlert = new AlertDialog.Builder(SetInformation.this).create();
                                        downloadAlert.setTitle("Information");
                                        downloadAlert.setMessage("No Internet Connection");
                                        downloadAlert.setButton("Exit", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.cancel();
                                            }
                                        });

                                        downloadAlert.setCancelable(false);
                                        downloadAlert.show();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // These two run before parsing, so the first-launch flag and
                                    // the userlogin row are stored even if the sections below turn
                                    // out empty.
                                    setFirsLaunchFlag();
                                    insertDb(gpCode);

                                    System.out.println("data>>>>>>>>>>>>>>>>>>>>>."

                                            + result.toString());
                                    // The reply holds four sections split at the last '$', '#' and
                                    // '!', which must appear in that order. For example "G$L#M!O"
                                    // gives groups "G", layers "L", maintainers "M" and objects
                                    // "O"; earlier copies of a mark stay inside the section before
                                    // it.
                                    String strGrp = result.toString().substring(0,

                                            result.toString().lastIndexOf("$"));
                                    String strLay = result.toString().substring(

                                            result.toString().lastIndexOf("$") + 1,

                                            result.toString().lastIndexOf("#"));
                                    String strMainTan = result.toString().substring(

                                            result.toString().lastIndexOf("#") + 1,

                                            result.toString().lastIndexOf("!"));
                                    String strObj = result.toString().substring(

                                            result.toString().lastIndexOf("!") + 1,

                                            result.toString().length());

                                    String[][] dataGRP = createData(strGrp);

                                    String[][] dataLay = createData(strLay);

                                    String[][] dataMainTan = createData(strMainTan);

                                    // Objects are optional: a section reading "no data" leaves
                                    // obj_info as it was, while the other three tables are always
                                    // rewritten.
                                    if (strObj.equalsIgnoreCase("no data")) {
                                        System.out.println("No object :::::::::::::::::::::" + strObj);
                                    } else {
                                        String[][] dataObj = createData(strObj);
                                        updateLocaldataObj(dataObj);
                                    }

                                    // updateLocaldataLayer runs last because it starts SetLevel
                                    // and finishes this activity.
                                    updateLocaldataGrp(dataGRP);
                                    updateLocaldataMainTan(dataMainTan);
                                    updateLocaldataLayer(dataLay);
                                }

                            } else {
                                try {
                                    AlertDialog downloadAlert = new AlertDialog.Builder(SetInformation.this).create();
                                    downloadAlert.setTitle("Information");
                                    downloadAlert.setMessage("No Data");
                                    downloadAlert.setButton("Exit", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.cancel();
                                        }
                                    });

                                    downloadAlert.setCancelable(false);
                                    downloadAlert.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            };
            // Cancelling the progress dialog cancels the pending post and closes the activity.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    asyncHttpPost.cancel(true);
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the object rows and needs four columns per row, in the order obj_id, obj_nm, lyr_id,
     * gp_code; it shows a toast when the inserts finish.
     */
    protected void updateLocaldataObj(String[][] str) {
        UserDataHelper h = new UserDataHelper(getApplicationContext());
        SQLiteDatabase dba = h.getWritableDatabase();
        try {
            // Each table is fully replaced: every row is deleted, then one row is inserted per
            // parsed record. An empty table (null) leaves no rows.
            String sql = "delete from " + "obj_info";
            dba.execSQL(sql);

            // One ContentValues is reused: each put overwrites the same keys, so every insert
            // carries only the current row.
            ContentValues values = new ContentValues();
            for (int i = 0; str != null && i < str.length; i++) {

                values.put("obj_id", str[i][0]);
                values.put("obj_nm", str[i][1]);
                values.put("lyr_id", str[i][2]);
                values.put("gp_code", str[i][3]);

                dba.insert("obj_info", null, values);
            }
            dba.close();
            Toast.makeText(getApplicationContext(), "Local database are updated", Toast.LENGTH_LONG).show();

        } catch (SQLiteException e) {
        }
    }

    // updatelocalmaintanBy
    private void updateLocaldataMainTan(String[][] str) {
        // Rewrites tab_maintain_by from column 0 of each row; any other columns are ignored.
        UserDataHelper h = new UserDataHelper(getApplicationContext());
        try {
            db = h.getWritableDatabase();
            String sql = "delete from " + "tab_maintain_by";
            db.execSQL(sql);

            ContentValues values = new ContentValues();
            for (int i = 0; str != null && i < str.length; i++) {

                values.put("offc_name", str[i][0]);
                System.out.println(str[i][0]);
                db.insert("tab_maintain_by", null, values);
            }
            db.close();


        } catch (SQLiteException e) {

        }
    }

    /**
     * Rewrites grp_info from the first two columns, grp_id then grp_nm; a null table only clears
     * it.
     */
    private void updateLocaldataGrp(String[][] str) {
        UserDataHelper h = new UserDataHelper(getApplicationContext());
        try {
            db = h.getWritableDatabase();
            String sql = "delete from " + "grp_info";
            db.execSQL(sql);

            ContentValues values = new ContentValues();
            for (int i = 0; str != null && i < str.length; i++) {

                values.put("grp_id", str[i][0]);
                values.put("grp_nm", str[i][1]);

                db.insert("grp_info", null, values);
            }
            db.close();

        } catch (SQLiteException e) {

        }
    }

    /**
     * Rewrites layer_info from four columns per row (grp_id, lyr_id, lyr_nm, lyr_type), then opens
     * SetLevel with a slide animation and finishes, ending the download flow.
     */
    private void updateLocaldataLayer(String[][] str) {
        UserDataHelper h = new UserDataHelper(getApplicationContext());
        try {
            db = h.getWritableDatabase();
            String sql = "delete from " + "layer_info";
            db.execSQL(sql);

            ContentValues values = new ContentValues();
            for (int i = 0; str != null && i < str.length; i++) {

                values.put("grp_id", str[i][0]);
                values.put("lyr_id", str[i][1]);
                values.put("lyr_nm", str[i][2]);
                values.put("lyr_type", str[i][3]);

                db.insert("layer_info", null, values);
            }
            db.close();

            // Reached only when no SQLiteException is thrown; on that exception, navigation is
            // skipped and the user stays on this screen.
            Intent intentActivity = new Intent();
            intentActivity.setClass(getBaseContext(), SetLevel.class);
            startActivity(intentActivity);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            finish();
        } catch (SQLiteException e) {

        }
    }

    // Parses "rows^cols~v^v^...^" into a rows x cols table; returns null when there is no data
    private String[][] createData(String response) {
        // dr and dc hold the row and column counts read from the header before '~'.
        int dr = 0, dc = 1;
        String reponse_str = response;
        String[][] result = null;
        int startIndex = 0;
        // Known no-data words give null, and so does any reply starting with "0^0~^"; this prefix
        // test reads five characters, so a shorter reply must match one of the words before it.
        if (reponse_str.equalsIgnoreCase("no data")
                || reponse_str.equalsIgnoreCase("Error")
                || reponse_str.equalsIgnoreCase("N/A")
                || reponse_str.equalsIgnoreCase("0^0~^")
                || reponse_str.substring(0, 5).equalsIgnoreCase("0^0~^")) {
            return result;
        } else if (reponse_str.equalsIgnoreCase("network")) {
            result = new String[1][1];
            result[0][0] = "network";
        } else {

            // The body runs from just after the first '~' through the last '^', so text after the
            // final '^' is dropped. For example "2^2~a^b^c^d^" gives header "2^2" (dr 2, dc 2) and
            // body "a^b^c^d^".
            int k = reponse_str.lastIndexOf("^") + 1;
            reponse_str = reponse_str.substring(reponse_str.indexOf("~") + 1,
                    k);
            String str = null;
            str = response.substring(0, response.indexOf("~"));
            dr = Integer.parseInt(str.substring(0, str.indexOf("^")));
            dc = Integer.parseInt(str.substring(str.indexOf("^") + 1));
            // Counting '^' gives the number of values; in the example, 4.
            int values = 0;
            for (int i = 0; i < reponse_str.length(); i++) {
                if (reponse_str.charAt(i) == '^') {
                    values++;
                }
            }
            // Negative or zero counts give an empty table, and a header asking for more cells than
            // there are values shrinks the rows: "5^2~a^b^c^" with 3 values gets 3 / 2 = 1 row.
            // The long cast keeps dr * dc from overflowing int.
            if (dc < 0) {
                dc = 0;
            }
            if (dr < 0 || dc == 0) {
                dr = 0;
            } else if ((long) dr * dc > values) {
                dr = values / dc;
            }
            result = new String[dr][dc];
            int index = -1;
            try {
                // Runs until indexOf/array bounds end the loop
                while (true) {
                    // Each pass takes the text up to the next '^' and fills cells row by row. In
                    // the example the fifth pass computes row 2, past the two rows, and the
                    // exception ends the loop; in the shrunken case "c" is dropped the same way,
                    // and with dc 0 the division throws at once.
                    int s = reponse_str.indexOf("^", startIndex);
                    index = index + 1;
                    int row = index / dc;
                    int col = index % dc;
                    result[row][col] = new String(reponse_str.substring(
                            startIndex, s));
                    startIndex = s + 1;
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * commit writes synchronously, so the flag is stored before the tables are replaced.
     */
    private void setFirsLaunchFlag() {
        SharedPreferences refs = getSharedPreferences("Preferences",
                MODE_PRIVATE);
        SharedPreferences.Editor edit = refs.edit();

        edit.putBoolean("firstLaunch", false);
        edit.commit();
    }

    /**
     * Adds one userlogin row pairing the current gpCode and IMEI; no earlier rows are removed
     * here, so each successful download adds another.
     */
    private void insertDb(String string) {
        UserDataHelper h = new UserDataHelper(getApplicationContext());
        try {
            db = h.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("gp_code", gpCode);
            values.put("imei_no", AppContext.IMEI_NO);
            db.insert("userlogin", null, values);
            db.close();
        } catch (SQLiteException e) {

        }
    }

    /**
     * Spinner adapter that draws both the closed spinner and its drop-down rows with the same
     * custom layout, taking each row's text from the array passed in.
     */
    public class MyAdapter extends ArrayAdapter<String> {
        String[] dataArray;

        public MyAdapter(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
            dataArray = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);

        }

        /**
         * Inflates a fresh row on every call without reusing convertView, and shows the entry in
         * black at size 18.
         */
        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.custom, parent, false);
            TextView state = (TextView) mySpinner.findViewById(R.id.tvLanguage);
            state.setText(dataArray[position]);
            state.setTextSize(18);
            state.setTextColor(Color.BLACK);
            return mySpinner;

        }

    }

    /**
     * Resumes the flow that was waiting on a permission: a granted phone-state permission runs
     * validatePhone again, a granted phone-call permission opens the dialer, and a refused
     * phone-call permission shows a toast. A refused phone-state permission does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.READ_PHONE_STATE) {
            // An empty grantResults array means the request was interrupted, so it counts as not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                validatePhone();
            }
        }
        if (requestCode == PermissionUtils.PHONE_CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                processStartCall("*#06#");
            } else {
                Toast.makeText(this, "Permission Required", Toast.LENGTH_LONG).show();
            }
        }
    }

}
