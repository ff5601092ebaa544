/*
 * Runs the start screen where the user picks a group and a layer, then adds or edits map features
 * at the current GPS position. While the "firstLaunch" preference is true or unset, it hands over
 * to SetInformation and closes; otherwise it starts the GPS service, whose local broadcasts fill
 * the latitude and longitude fields, and, when online, starts uploads of files left in the two
 * pending folders. Group and layer lists come from local SQLite tables. Choosing a group sets
 * grpCode and reloads the layers, and choosing a layer sets layCode and layType, which the Add and
 * Edit buttons read. The sync icon replaces the local group, layer, maintainer and object tables
 * with a server reply, then rebuilds both spinners.
 */
package com.garreno.isgpmap.data.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.android.isgpmap.data.upload.UploadingStatus;
import com.garreno.android.isgpmap.rtdas.eventlistener.UploadActionTaker;
import com.garreno.isgpmap.add.ui.AddLinearUi;
import com.garreno.isgpmap.add.ui.AddPointUi;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.AsyncHttpPostUtil;
import com.garreno.isgpmap.data.util.DataUploader;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.edit.ui.EditLinearUi;
import com.garreno.isgpmap.edit.ui.EditPointUi;
import com.garreno.isgpmap.service.GPSService;
import com.garreno.isgpmap.util.LocationUtil;
import com.garreno.isgpmap.util.PermissionUtils;
import com.garreno.isgpmap.zip.ui.Zipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements UploadActionTaker so each DataUploader started here can report back through
 * uploadCompleted. Its Runnable run method shows the location settings prompt when location is
 * off.
 */
public class SetLevel extends Activity implements View.OnClickListener, UploadActionTaker, Runnable {

    private Button btnAdd, btnEdit;
    TextView txtType;

    private Spinner spnGrp = null;

    private ProgressDialog progressDialog = null;
    /**
     * spnValueGrp holds the group name shown in the spinner, and grpCode holds the matching
     * grp_id. The group listener sets both, and selectLayer and the Add and Edit intents read
     * grpCode.
     */
    String spnValueGrp = null, grpCode = null;
    String  grpName[];
    String strGrpValue[][];
    private ProgressDialog progress;
    ArrayAdapter <CharSequence> arrGrpCode;

    private Spinner spnLay = null;
    /**
     * The layer listener sets layCode and layType. layType "PN" (any case) routes Add and Edit to
     * the point screens, and any other value routes them to the linear screens. Both stay null
     * until a layer has been selected.
     */
    String spnValueLay = null, layCode = null, layType = null;
    String[]layName;
    String[][] strLayValue;
    int count = 0,responseCount = 0;

    private LocationManager locationManager = null;
    /**
     * Hold the last fix as plain text. onClick treats the text "Latitude" or "Longitude" as
     * meaning no fix has arrived yet.
     */
    private TextView latitudeField = null, longitudeField = null;

    /**
     * Shared handle that selectGrp, selectLayer and the three table-replacing methods reassign and
     * close in turn. It is never held open across methods.
     */
    SQLiteDatabase db;
    Intent gpsServiceIntent;

    /**
     * Built while the activity is constructed, with this activity as its context. Only selectGrp
     * and selectLayer use it; the other queries create their own UserDataHelper.
     */
    UserDataHelper dataManager = new UserDataHelper(SetLevel.this);
    /**
     * gp_code from the userlogin table. It is sent with both server requests and stored in every
     * obj_info row, so selectObjNm can filter on it.
     */
    String gpCode = "";
    AsyncTask<String, String, String> asec = null;
    /**
     * Cleared on each tap of the sync icon before the group and layer fetch starts.
     */
    String data = null;
    ImageView imgSync = null;
    // Pending files whose upload has started, so a rescan does not send them again.
    private final Set<String> started = new HashSet<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The first-launch check runs before setContentView, so a device that is not yet
        // registered never inflates this layout or starts the GPS service.
        super.onCreate(savedInstanceState);
        // Until SetInformation has registered the device, the app opens there instead.
        if (firstLaunch()) {
            startActivity(new Intent(this, SetInformation.class));
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.setlevel);
        // Action bar styling is cosmetic. Any exception here is only printed, so the screen still
        // loads with the default bar.
        try {
            getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.app_name) + "</font>"));
            getActionBar().setIcon(R.drawable.ic_launcher);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0678a3")));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Full screen and keep-screen-on flags keep the display awake while GPS readings settle in
        // the coordinate fields.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init must run before startService and selectGrp, because the location receiver and the
        // spinner code write to the views it looks up.
        init();

        // Read before any server fetch, because both fetches send gpCode as the gp_code parameter.
        gpCode = selectGpcode();

        gpsServiceIntent = new Intent(getApplicationContext(), GPSService.class);

        // Starts nothing unless location permission is already granted. In that case
        // onRequestPermissionsResult calls it again once the grant arrives.
        startService();

        // Kept in AppContext.IMEI_NO so getFileName can fall back to it if a later database read
        // returns null.
        AppContext.IMEI_NO = getImeiNo();
        Log.d("TAG IMEI1", "getImei: "+AppContext.IMEI_NO);
        // Uploads are attempted only when online. The new-records folder waits for the storage
        // permission, which triggers both scans when granted. The edited-records folder is scanned
        // here without that check, and any failure there ends inside its own catch.
        if(Utility.isOnline(SetLevel.this)) {
            if (PermissionUtils.checkPermissionForExternalStorage(this)) {
                uploadPrevFiles();
            }
            uploadPrevFilesEdit();
        }else{
            // Offline only shows a toast. The pending files stay in their folders until the next
            // time this screen is created or storage permission is granted.
            showToastForInternet();
        }

        // createStoreFile may call finish, but this call still goes on to fill the group spinner.
        createStoreFile();
        // Loads the group list. Once the spinner reports its current item, the listener sets
        // grpCode and loads that group's layers.
        selectGrp();
    }

    private void showToastForInternet() {
        Toast.makeText(getApplicationContext(),
            getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    private void startService() {
        // The receiver is registered only together with the service, and only once location
        // permission is held. onDestroy unregisters it.
        if(PermissionUtils.checkPermissionForLocation(this)) {
            startService(gpsServiceIntent);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver,
                new IntentFilter("GPSLocationUpdates"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location grant starts the GPS service and receiver. A storage grant retries both
        // upload folders. Only the first grant result is checked.
        if (requestCode == PermissionUtils.LOCATION) {
            // Only the first entry of grantResults is checked, and an empty array counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startService();
            }
        }

        if (requestCode == PermissionUtils.EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            uploadPrevFiles();
            uploadPrevFilesEdit();
        }
    }


    @Override
    protected void onDestroy() {
        // Only this screen stops listening. The GPS service keeps running for the screen shown next.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    /**
     * Reads a Bundle extra named "Location" that carries a Location parcelable under the same key.
     * If either is missing, the fields keep their last text. For example, a fix at 22.5, 88.3
     * writes "22.5" and "88.3".
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent
                .getBundleExtra("Location");
            Location mLocation = null;
            if (bundle != null) {
                mLocation = bundle
                    .getParcelable("Location");

                if (mLocation != null) {
                    latitudeField.setText(String.valueOf(mLocation.getLatitude()));
                    longitudeField.setText(String.valueOf(mLocation.getLongitude()));
                }
            }
        }
    };




    /**
     * Copies gp_code from every userlogin row into a one-column table and returns the value from
     * the first row. It opens and closes its own helper and connection, separate from the shared
     * db field.
     */
    private String selectGpcode(){
        int i = 0;
        UserDataHelper dataManager = new UserDataHelper(SetLevel.this);
        SQLiteDatabase db = dataManager.getReadableDatabase();
        String selectQuery = "select gp_code from " + "userlogin";
        Cursor cursor = db.rawQuery(selectQuery, null);
        String[][] strResult;
        strResult = new String[cursor.getCount()][1];
        if (cursor.moveToFirst()) {
            do {
                strResult[i][0] = cursor.getString(0);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return strResult[0][0];
    }


    /**
     * This method will select data from Local db GROUP DATABASE
     */
    private void selectGrp() {
        int i =0;
        db = dataManager.getReadableDatabase();
        String selectQuery = "select distinct " + "grp_nm" + ", " + "grp_id" + " from " + "grp_info" + " order by " + "grp_nm" ;
        Cursor cursor = db.rawQuery(selectQuery, null);
        String[][] strResult = new String[cursor.getCount()][2];
        if (cursor.moveToFirst()) {
            do{
                strResult[i][0] = cursor.getString(0);
                strResult[i][1] = cursor.getString(1);
                i++;
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        addDataToGRPSpn(strResult);
    }

    /**
     * This method will populate the GROUP spinner
     */
    private void addDataToGRPSpn(final String [][]strGrp) {

        // Only the names go into the spinner. The listener maps the chosen name back to its id
        // through the captured strGrp table.
        String[] strTheThings = new String[strGrp.length];
        for (int i = 0; i < strTheThings.length; i++) {
            strTheThings[i] = strGrp[i][0];
        }

        MyAdapter myAdap = new MyAdapter(SetLevel.this, R.layout.custom, strTheThings);
        spnGrp.setAdapter(myAdap);

        // Spinner click will listener.
        spnGrp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long rowId) {
                // Example: if the table holds ("Roads", "7") and "Roads" is picked, grpCode
                // becomes "7" and that group's layers load. Names are matched ignoring case, and
                // each match reassigns grpCode and reloads the layers, so the last matching row
                // wins.
                spnValueGrp = spnGrp.getItemAtPosition(position).toString();
                for (int i = 0; i < strGrp.length; i++) {
                    if (strGrp[i][0].equalsIgnoreCase(spnValueGrp)) {
                        grpCode = strGrp[i][1];
                        Log.d("BASEMAP_GROUPCODE - ", grpCode);
                        Log.d("BASEMAP_GROUPNAME - ", strGrp[i][0]);
                        selectLayer();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * This method will select data from Local db LAYER DATABASE
     */
    private void selectLayer() {
        // The layer list depends on grpCode, so the query binds grpCode as a parameter. Each row
        // gives name, id and type in columns 0, 1 and 2, in the order the layer listener reads
        // them.
        int i = 0;
        db = dataManager.getReadableDatabase();
        String selectQuery = "select distinct " + "lyr_nm" + ", " + "lyr_id" + ", " + "lyr_type" + " from " + "layer_info" + " where " + "grp_id" + " = ? order by " + "lyr_nm" ;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(grpCode)});
        String[][] strResult = new String[cursor.getCount()][3];
        if (cursor.moveToFirst()) {
            do{
                strResult[i][0] = cursor.getString(0);
                strResult[i][1] = cursor.getString(1);
                strResult[i][2] = cursor.getString(2);
                i++;
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        addDataToLyrSpn(strResult);
    }

    /**
     * This method will populate the LAYER spinner
     */
    private void addDataToLyrSpn(final String [][]strLyr) {

        // As with groups, only layer names are shown. The id and type are found again by matching
        // the name.
        String[] strTheThings = new String[strLyr.length];
        for (int i = 0; i < strTheThings.length; i++) {
            strTheThings[i] = strLyr[i][0];
        }

        MyAdapter myAdap = new MyAdapter(SetLevel.this, R.layout.custom, strTheThings);
        spnLay.setAdapter(myAdap);

        // Spinner click will listener.
        spnLay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long rowId) {
                spnValueLay = spnLay.getItemAtPosition(position).toString();
                // Every row whose name matches, ignoring case, overwrites layCode and layType, so
                // with duplicate names the last row decides.
                for (int i = 0; i < strLyr.length; i++) {
                    if (strLyr[i][0].equalsIgnoreCase(spnValueLay)) {
                        layCode = strLyr[i][1];
                        layType = strLyr[i][2];
                        Log.d("BASEMAP_LAYERCODE - ", layCode);
                        Log.d("BASEMAP_LAYERTYPE - ", layType);

                    }
                }
                // Layers coded KD, PD or CNL (any case) hide and disable the Edit button. Every
                // other layer code shows and enables it again, so switching layers always sets the
                // button's state.
                if(layCode.equalsIgnoreCase("KD") || layCode.equalsIgnoreCase("PD") || layCode.equalsIgnoreCase("CNL")){
                    btnEdit.setEnabled(false);
                    btnEdit.setVisibility(View.INVISIBLE);
                }else{
                    btnEdit.setEnabled(true);
                    btnEdit.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }



    //This is for adaptor
    public class MyAdapter extends ArrayAdapter<String> {

        String[] spinnerArray;

        public MyAdapter(Context context, int textViewResourceId,
                         String[] objects) {
            super(context, textViewResourceId, objects);

            // Keeps the array that was passed in, so getCustomView reads the label by position
            // from it.
            spinnerArray = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new R.layout.custom row on every call without reusing convertView. The text
         * goes into its tvLanguage view.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View customView = inflater.inflate(R.layout.custom, parent, false);

            TextView myTV = (TextView) customView.findViewById(R.id.tvLanguage);
            myTV.setText(spinnerArray[position]);
            // The later setTextColor call replaces this one, so rows end up black at 20 scaled
            // pixels.
            myTV.setTextColor(Color.rgb(75, 180, 225));
            myTV.setTextSize(20);
            myTV.setTextColor(Color.BLACK);
            return customView;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed closes the screen first. The loop then deletes every file in the
        // RTDAS folder whose full path contains "raw", and any error, such as the folder not
        // existing, is swallowed.
        super.onBackPressed();
        try{
            File f = new File(Utility.getRTDASPath());
            File file[] = f.listFiles();
            for (int i=0; i < file.length; i++)
            {
                if((Utility.getRTDASPath()+file[i].getName()).contains("raw")){
                    System.out.println("delete Raw file : "+Utility.getRTDASPath()+file[i].getName());
                    file[i].delete();
                }
            }
        }catch(Exception e){
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rtdas_ui, menu);
        return true;
    }

    /**
     * Looks up the buttons, coordinate fields, both spinners and the sync icon, and sends their
     * clicks to this activity's onClick.
     */
    private void init(){
        btnAdd = (Button) findViewById(R.id.btnAddd);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnAdd.setOnClickListener(this);
        btnEdit.setOnClickListener(this);

        txtType = (TextView) findViewById(R.id.txttype);

        latitudeField = (TextView) findViewById(R.id.txtLatlvl);
        longitudeField = (TextView) findViewById(R.id.txtLonglvl);

        btnAdd.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        //spinner Declare
        spnGrp = (Spinner)findViewById(R.id.spnGrp);

        spnLay = (Spinner)findViewById(R.id.spnlyr);

        imgSync = (ImageView)findViewById(R.id.imgSycLay);
        imgSync.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Every handled click, including the sync icon, first needs a fix. Until the receiver has
        // written both fields, the click only shows the wrong-location dialog.
        if (latitudeField.getText().toString().equalsIgnoreCase("Latitude") || longitudeField.getText().toString().equalsIgnoreCase("Longitude")) {
            Utility.showWrongLatLong(this);
        } else {
            switch (v.getId()) {
                case R.id.btnAddd:
                    // When automatic date and time is off, checkAutoDateTime shows its dialog and
                    // the click does nothing else, so the user has to tap again after changing the
                    // setting.
                    if (checkAutoDateTime()) {
                        // Point layers go to AddPointUi with grp_code, and other layers go to
                        // AddLinearUi without it. Both get "latlong" as "lat|long", for example
                        // "22.5|88.3", and both close this screen.
                        if(layType.equalsIgnoreCase("PN")){
                            Intent addPointIntent = new Intent();
                            addPointIntent.setClass(getApplicationContext(), AddPointUi.class);
                            addPointIntent.putExtra("grp_code",grpCode);
                            addPointIntent.putExtra("lyrCode",layCode);
                            addPointIntent.putExtra("lyrType",layType);
                            addPointIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                            startActivity(addPointIntent);
                            finish();
                        }else{
                            Intent addLinearIntent = new Intent();
                            addLinearIntent.setClass(getApplicationContext(), AddLinearUi.class);
                            addLinearIntent.putExtra("lyrCode",layCode);
                            addLinearIntent.putExtra("lyrType",layType);
                            addLinearIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                            startActivity(addLinearIntent);
                            finish();
                        }
                    }
                    break;
                case R.id.btnEdit:
                    if (checkAutoDateTime()) {
                        // Edit checks the local objects for this layer first and only asks the
                        // server when there are none.
                        selectObjNm();
                    }
                    break;
                case R.id.imgSycLay:
                    // The sync icon reloads groups, layers, maintainers and objects for this
                    // gp_code.
                    data = null;
                    fetchFromServer();
                    System.out.println("Fetch from button........here");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends gp_code, layer_id "N/A" and app_type "basemap". Cancelling the progress dialog with
     * the back key cancels the request and closes this screen; touching outside it does not
     * cancel.
     */
    private void fetchFromServer() {
        try {
            progress = ProgressDialog.show(SetLevel.this, "", "Please wait...", true);
            Log.d("prepareData....", "prepareData");

            final HashMap<String, String> urlParm = new HashMap<String, String>();
            urlParm.put("gp_code", gpCode);
            urlParm.put("layer_id", "N/A");
            urlParm.put("app_type", "basemap");

            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            final AsyncHttpPostUtil asyncHttpPost = new AsyncHttpPostUtil(urlParm, getApplicationContext(),
                "https://gis.example/populate.GroupAndLayer") {


                @Override
                public void onResponseReceived(Object result) {
                    System.out.println("result......." + result.toString());

                    // "no data" and "network" (any case) only show an information dialog after the
                    // progress dialog is dismissed. Any other reply is parsed as the four-section
                    // payload.
                    if (result != null) {
                        progress.dismiss();
                        if (result.toString() == null) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("This is taking longer than usual...\nPlease wait some time");
                                alertDialog.setButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setButton2("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else if (result.toString().equalsIgnoreCase("no data")) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("No Data");
                                alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else if (result.toString().equalsIgnoreCase("network")) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("No Internet Connection");
                                alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else {
                            // The reply has four sections split at the last "$", "#" and "!".
                            // Example "G$L#M!O": G fills grp_info, L fills layer_info, M fills
                            // tab_maintain_by and O fills obj_info. Only the last occurrence of each
                            // separator counts, so a separator must not appear in a later section.
                            String strGrp = result.toString().substring(0, result.toString().lastIndexOf("$"));
                            String strLay = result.toString().substring(result.toString().lastIndexOf("$") + 1, result.toString().lastIndexOf("#"));
                            String strMainTan = result.toString().substring(result.toString().lastIndexOf("#") + 1, result.toString().lastIndexOf("!"));
                            String strObj = result.toString().substring(result.toString().lastIndexOf("!") + 1, result.toString().length());
                            String[][] dataGRP, dataLay, dataMainTan, dataObj;
                            dataGRP = createData(strGrp);
                            dataLay = createData(strLay);
                            dataMainTan = createData(strMainTan);

                            // An objects section of "no data" leaves obj_info as it is. Otherwise
                            // the objects are stored with phase "sync", so no edit screen opens.
                            if (strObj.equalsIgnoreCase("no data")) {
                                System.out.println("No object :::::::::::::::::::::" + strObj);
                            } else {
                                dataObj = createData(strObj);
                                updateLocaldataObj(dataObj, "sync");
                            }
                            // Groups and maintainers are written before layers, because
                            // updateLocaldataLayer ends by calling selectGrp, which rebuilds the
                            // spinners only after all three tables are written.
                            updateLocaldataGrp(dataGRP);
                            updateLocaldataMainTan(dataMainTan);
                            updateLocaldataLayer(dataLay);
                        }
                    }
                }
            };
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.out.println("onCancle.......");
                    asyncHttpPost.cancel(true);
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties tab_maintain_by, then inserts column 0 of each row as offc_name. The single
     * ContentValues is reused, and each put replaces the same key, so every insert carries only
     * the current row.
     */
    private void updateLocaldataMainTan(String[][]str){
        UserDataHelper database = new UserDataHelper(getApplicationContext());
        try {
            // An SQLiteException is caught and ignored. Rows deleted or inserted before it stay
            // that way, since no transaction is used.
            db = database.getWritableDatabase();
            String clearQuery = "delete from " + "tab_maintain_by";
            db.execSQL(clearQuery);

            ContentValues value = new ContentValues();
            for (int i = 0; i < str.length; i++) {
                value.put("offc_name", str[i][0]);
                System.out.println("Table Maintain... : "+str[i][0]);
                db.insert("tab_maintain_by", null, value);
            }

            db.close();
        }catch (SQLiteException ex){

        }
    }

    /**
     * Empties grp_info and refills it from the parsed table. Here column 0 is grp_id and column 1
     * is grp_nm, the reverse of the column order selectGrp reads back.
     */
    private void updateLocaldataGrp(String[][]str){
        UserDataHelper database = new UserDataHelper(getApplicationContext());
        try {
            db = database.getWritableDatabase();
            String clearQuery = "delete from " + "grp_info";
            db.execSQL(clearQuery);

            ContentValues value = new ContentValues();
            for (int i = 0; i < str.length; i++) {
                value.put("grp_id", str[i][0]);
                value.put("grp_nm", str[i][1]);
                db.insert("grp_info", null, value);
            }

            db.close();
        }catch (SQLiteException ex){

        }
    }

    /**
     * Empties layer_info and inserts grp_id, lyr_id, lyr_nm and lyr_type from columns 0 to 3 of
     * each row.
     */
    private void updateLocaldataLayer(String[][]str){
        UserDataHelper database = new UserDataHelper(getApplicationContext());
        try {
            db = database.getWritableDatabase();
            String clearQuery = "delete from " + "layer_info";
            db.execSQL(clearQuery);

            ContentValues value = new ContentValues();
            for (int i = 0; i < str.length; i++) {
                value.put("grp_id", str[i][0]);
                value.put("lyr_id", str[i][1]);
                value.put("lyr_nm", str[i][2]);
                value.put("lyr_type", str[i][3]);
                db.insert("layer_info", null, value);
            }

            db.close();
        }catch (SQLiteException ex){

        }
        // Runs even after an SQLite error, so the spinners always reflect whatever the tables now
        // hold.
        selectGrp();
    }


    /**
     * This method will select data from Local db OBJECT DATABASE
     */
    private void selectObjNm(){
        UserDataHelper dataManager = new UserDataHelper(SetLevel.this);
        SQLiteDatabase db = dataManager.getReadableDatabase();
        String selectQuery = "select " + "obj_id" + "," + "obj_nm" + " from " + "obj_info" + " where " + "lyr_id" + " = "
            + "? AND "+"gp_code"+" = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(layCode), String.valueOf(gpCode)});
        if(cursor.getCount() == 0){
                fetchObjDataFromServer();
        }else {
            if(layType.equalsIgnoreCase("PN")){
                Intent editPointIntent = new Intent();
                editPointIntent.setClass(getApplicationContext(), EditPointUi.class);
                editPointIntent.putExtra("grpCode",grpCode);
                editPointIntent.putExtra("lyrCode",layCode);
                editPointIntent.putExtra("lyrType",layType);
                editPointIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                startActivity(editPointIntent);
            }else{
                Intent editLinearIntent = new Intent();
                editLinearIntent.setClass(getApplicationContext(), EditLinearUi.class);
                editLinearIntent.putExtra("grpCode",grpCode);
                editLinearIntent.putExtra("lyrCode",layCode);
                editLinearIntent.putExtra("lyrType",layType);
                editLinearIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                startActivity(editLinearIntent);
            }
        }
        cursor.close();
        db.close();
    }
    /**
     * Same request flow as fetchFromServer, but layer_id carries layCode and the reply is a single
     * table of objects. It is stored with phase "no object", so the edit screen opens afterwards.
     */
    private void fetchObjDataFromServer() {

        try {
            progress = ProgressDialog.show(SetLevel.this, "", "Please wait...", true);

            final HashMap<String, String> urlParm = new HashMap<String, String>();
            urlParm.put("gp_code", gpCode);
            urlParm.put("layer_id", layCode);
            urlParm.put("app_type", "basemap");

            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            final AsyncHttpPostUtil asyncHttpPost = new AsyncHttpPostUtil(urlParm, getApplicationContext(),
                "https://gis.example/populate.ObjectNames") {
                @Override
                public void onResponseReceived(Object result) {
                    System.out.println("result......." + result.toString());
                    if (result != null) {
                        progress.dismiss();
                        System.out.println("Dialog close..........");
                        if (result.toString() == null) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("This taking longer than usual...\nPlease wait some time");
                                alertDialog.setButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setButton2("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else if (result.toString().toLowerCase().equals("no data")) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("No Data");
                                alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else if (result.toString().equalsIgnoreCase("network")) {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("No Internet Connection");
                                alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else {
                            // The reply is a single table of obj_id, obj_nm and lyr_id, with none
                            // of the section separators.
                            String[][] strObj;
                            strObj = createData(result.toString());
                            updateLocaldataObj(strObj, "no object");
                        }
                    }
                }
            };
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
     * A null table (empty, "no data", "Error", "N/A" or zero rows) shows "No Data Found.", and a
     * one-cell "network" table shows the network message. Any other table replaces obj_info.
     */
    private void updateLocaldataObj(String[][] str,String fromPhase){
        if(str == null){
            showException("Information", "No Data Found.");
        }else if(str[0][0].equalsIgnoreCase("network")){
            showException("Information", "Problem in network connection....\nPlease try again later....");
        }else{
            System.out.println("insert to local data......");
            UserDataHelper database = new UserDataHelper(getApplicationContext());
            try {
                SQLiteDatabase db = database.getWritableDatabase();
                // Every stored object is deleted, whatever its layer, before the new rows go in.
                // Each new row also gets the current gpCode.
                String clearQuery = "delete from " + "obj_info";
                db.execSQL(clearQuery);

                ContentValues value = new ContentValues();
                for (int i = 0; i < str.length; i++) {
                    value.put("obj_id", str[i][0]);
                    value.put("obj_nm", str[i][1]);
                    value.put("lyr_id", str[i][2]);
                    value.put("gp_code", gpCode);
                    db.insert("obj_info", null, value);
                }

                db.close();
                // Only the per-layer fetch continues to an edit screen. The sync path ("sync", any
                // case) just refreshes the table.
                if(!fromPhase.equalsIgnoreCase("sync")){
                    if(layType.equalsIgnoreCase("PN")){
                        Intent editPointIntent = new Intent();
                        editPointIntent.setClass(getApplicationContext(), EditPointUi.class);
                        editPointIntent.putExtra("grpCode",grpCode);
                        editPointIntent.putExtra("lyrCode",layCode);
                        editPointIntent.putExtra("lyrType",layType);
                        editPointIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                        startActivity(editPointIntent);
                    }else{
                        Intent editLinearIntent = new Intent();
                        editLinearIntent.setClass(getApplicationContext(), EditLinearUi.class);
                        editLinearIntent.putExtra("grpCode",grpCode);
                        editLinearIntent.putExtra("lyrCode",layCode);
                        editLinearIntent.putExtra("lyrType",layType);
                        editLinearIntent.putExtra("latlong",latitudeField.getText().toString()+"|"+longitudeField.getText().toString());
                        startActivity(editLinearIntent);
                    }
                }
            }catch (SQLiteException ex){

            }
        }
    }

    /**
     * Parses "rows^cols~v^v^...^" into a rows x cols table; returns null for empty or "no data" answers.
     */
    private String[][] createData(String data) {
        String[][] varData;
        // Returns null for "", "no data", "Error" or "N/A", or for a body starting with "0^0~^"
        // (zero rows); each comparison ignores case.
        if (!(data.equalsIgnoreCase("") || data.equalsIgnoreCase("no data") || data.equalsIgnoreCase("Error") || data.equalsIgnoreCase("N/A") || data.equalsIgnoreCase("0^0~^")) && !(data.substring(0, 5).equalsIgnoreCase("0^0~^"))) {
            if (data.equalsIgnoreCase("network")) {
                // "network" becomes a one-cell table so updateLocaldataObj can recognise it and
                // show the network message.
                varData = new String[1][1];
                varData[0][0] = "network";
            } else {
                // The header before "~" is "rows^cols". The body runs from after "~" to the last
                // "^", and each cell ends with "^". Example: "2^2~a^b^c^d^" gives Rows 2, Cols 2
                // and data_ "a^b^c^d^", which yields {{a,b},{c,d}}.
                String strColRows = data.substring(0, data.indexOf("~"));
                int iStart, lastIndex;
                int Rows = Integer.parseInt(strColRows.substring(0, strColRows.indexOf("^")));
                int Cols = Integer.parseInt(strColRows.substring(strColRows.indexOf("^") + 1));
                lastIndex = data.lastIndexOf("^") + 1;
                String data_ = data.substring(data.indexOf("~") + 1, lastIndex);
                varData = new String[Rows][Cols];
                iStart = 0;

                try {
                    for (int r = 0; r < Rows; r++) {
                        for (int c = 0; c < Cols; c++) {
                            // If the body holds fewer cells than Rows times Cols, indexOf returns
                            // -1 and substring throws. The catch stops parsing, and the remaining
                            // cells stay null.
                            lastIndex = data_.indexOf("^", iStart);
                            varData[r][c] = new String(data_.substring(iStart, lastIndex));
                            iStart = lastIndex + 1;
                        }
                    }
                } catch (Exception ex) {
                }
                return varData;
            }
            return varData;
        } else {
            varData = null;
        }
        return varData;
    }
    /**
     * Builds a one-button "Wrong Location" dialog asking for GPS to be turned on and allowed to
     * settle under open sky.
     */
    private void showWorngLatLong() {
        AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
        alertDialog.setTitle("Wrong Location");
        alertDialog.setMessage("  Please put the GPS on from settings and then stabilize the GPS readings.\n\n  You need open sky to stabilize GPS.");
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * General one-button dialog. updateLocaldataObj uses it for the no-data and network messages.
     */
    private void showException(String title, String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Nothing is done here, so a file whose upload was interrupted stays on disk for a later scan.
     */
    @Override
    public void uploadInterrupted(){
    }

    @Override
    public void uploadCompleted(String str) {
        try {
            File file = new File(str);
            file.delete();
        } catch (Exception e) {
        }
        uploadPrevFiles();
    }

    private void createStoreFile() {
        // Creates the source and archive folders when missing. If either cannot be written, a
        // no-SD-card toast is shown and the screen finishes.
        File fSource = new File(Utility.getSourcePath());
        if (!fSource.exists()) {
            fSource.mkdirs();
        }
        if (!fSource.canWrite()) {
            Toast.makeText(getApplicationContext(), getString(R.string.GenErrMsg_NoSDCard), Toast.LENGTH_LONG).show();
            finish();
        }

        File fArchive = new File(Utility.getArchivePath());

        if (!fArchive.exists()) {
            fArchive.mkdirs();
        }
        if (!fArchive.canWrite()) {
            Toast.makeText(getApplicationContext(), getString(R.string.GenErrMsg_NoSDCard), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * this method will return the archive file name based on current date n
     * time
     */
    private String getFileName() {
        // Builds "<imei>_yyyy-MM-dd_HH-mm-ss" from the current time. It uses the IMEI read from
        // userlogin now, or AppContext.IMEI_NO when that read returns null.
        Calendar cd = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

        String archiveName = getImeiNo();
        if(archiveName != null && archiveName != ""){
            archiveName += "_"+sdf.format(cd.getTime());
        }else {
            archiveName = AppContext.IMEI_NO + "_" + sdf.format(cd.getTime());
        }

        Log.d("TAG getFileName", "getFileName: "+archiveName);
        return archiveName;
    }
    /**
     * Loops through every userlogin row and keeps the last imei_no. It returns null when the table
     * is empty.
     */
    private String getImeiNo(){
        String imei = null;
        UserDataHelper dataManager = new UserDataHelper(SetLevel.this);
        SQLiteDatabase db = dataManager.getReadableDatabase();
        String selectQuery = "select imei_no from " + "userlogin";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                imei = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.d("TAG IMEI", "getImei: "+imei);
        return imei;
    }
    //This is for deleting directories
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens UploadingStatus.
            case R.id.uploadStatus:
                Intent uploadIntent = new Intent();
                uploadIntent.setClass(this, UploadingStatus.class);
                startActivity(uploadIntent);
                return true;
            // Zips the source folder into the archive folder under getFileName plus ".zip". Any
            // exception is printed and shown as the archive-failed toast.
            case R.id.exportZip:
                try {
                    Zipper t = new Zipper(Utility.getSourcePath(),
                        Utility.getArchivePath() + getFileName() + ".zip");
                    t.createZip(this);
                    Toast.makeText(this, R.string.strArchiveSuccess, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.strArchiveFailed, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void testData(){

    }
    @Override
    public void run() {
        if (!LocationUtil.isLocationEnabled(this)) {
            Utility.showSettings(this);
        }
    }
    /**
     * Scans the new-records folder. Files whose full path contains "raw" are deleted, and others
     * start one upload each per activity instance through the started set. Names containing "DWS_"
     * go to the tubewell update endpoint, and the rest go to the basemap update endpoint. Any
     * exception, including a missing folder, ends the scan quietly.
     */
    private void uploadPrevFiles(){
        try{
            File f = new File(Utility.getRTDASPath());
            File file[] = f.listFiles();
            for (int i=0; i < file.length; i++)
            {
                if((Utility.getRTDASPath()+file[i].getName()).contains("raw")){
                    file[i].delete();
                }else if(started.add(Utility.getRTDASPath()+file[i].getName())){
                    if((Utility.getRTDASPath()+file[i].getName()).contains("DWS_")){
                        new DataUploader(SetLevel.this).initValue(Utility.getRTDASPath()+file[i].getName(),"https://gis.example/Tubewell.Update").execute();
                    }else {
                        new DataUploader(SetLevel.this).initValue(Utility.getRTDASPath() + file[i].getName(), "https://gis.example/basemap.update").execute();
                    }
                }
            }
        }catch(Exception e){
        }
    }
    /**
     * Scans the edited-records folder the same way, deleting "raw" files. It has no started set,
     * so each call starts an upload for every other file it finds, all sent to the linear update
     * endpoint.
     */
    private void uploadPrevFilesEdit(){
        try{
            File f = new File(Utility.getRTDASPathEdit());
            File file[] = f.listFiles();
            for (int i=0; i < file.length; i++)
            {
                if((Utility.getRTDASPathEdit()+file[i].getName()).contains("raw")){
                    file[i].delete();
                }else{
                    new DataUploader(SetLevel.this).initValue(Utility.getRTDASPathEdit()+file[i].getName(),"https://gis.example/basemapLinear.update").execute();
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Stores firstLaunch as false with commit, which writes synchronously before returning.
     */
    private void setFirsLaunchFlag(){
        SharedPreferences sharedPreferences = getSharedPreferences("Preferences",SetLevel.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstLaunch",false);
        editor.commit();
    }

    /**
     * Defaults to true, so a device with no stored preference counts as a first launch and is sent
     * to SetInformation.
     */
    private boolean firstLaunch(){
        SharedPreferences sharedPreferences = getSharedPreferences("Preferences",SetLevel.MODE_PRIVATE);
        return  sharedPreferences.getBoolean("firstLaunch",true);
    }

    /**
     * On API 17 and later it reads Settings.Global.AUTO_TIME, and on older versions
     * Settings.System.AUTO_TIME, treating a missing value as 0. When the value is 0 it shows a
     * dialog whose Settings button opens the date settings, and returns false. Otherwise it
     * returns true.
     */
    private boolean checkAutoDateTime() {

        int currentapiVersion = Build.VERSION.SDK_INT;

        System.out.println("here...................................................." );
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            System.out.println("here...................................................." +  currentapiVersion );

            if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                alertDialog.setTitle("Error");
                alertDialog
                    .setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
                alertDialog.setButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(
                            Settings.ACTION_DATE_SETTINGS), 0);
                        dialog.cancel();
                    }
                });

                alertDialog.setButton2("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                alertDialog.show();

            } else {
                return true;
            }
        } else {
            if (Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0) == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(SetLevel.this).create();
                alertDialog.setTitle("Error");
                alertDialog
                    .setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
                alertDialog.setButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(
                            Settings.ACTION_DATE_SETTINGS), 0);
                        dialog.cancel();
                    }
                });

                alertDialog.setButton2("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                alertDialog.show();
            } else {
                return true;
            }
        }
        // Reached only after the auto-time dialog has been shown, so callers stop and wait for
        // another tap.
        return false;
    }

}
