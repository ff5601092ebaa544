/*
 * Lets a field user pick an existing linear object of a layer, enter widths, remarks and a
 * maintaining office, and attach either a walked start/end GPS pair or a photo, then writes all of
 * it as one "|"-separated text file and opens the upload screen on it. onCreate reads the user's
 * gp code, the group's layers, the layer's objects and the offices from the local SQLite helper
 * and fills four spinners, with the "change in" spinner built from a fixed list. Objects missing
 * from the local table are fetched from a server and cached before the spinner is filled. A local
 * broadcast receiver fed by GPSService keeps the latest fix in latitude and longitude, which the
 * Start button records. A file stem from getFileName names the raw photo, the compressed photo and
 * the text file, and is mirrored in AppContext.FILE_NAME for code that only has that static.
 */
package com.garreno.isgpmap.edit.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.UserDataHelper;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.AsyncHttpPostUtil;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.service.GPSService;
import com.garreno.isgpmap.util.LocationUtil;
import com.garreno.isgpmap.util.PermissionUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EditLinearUi extends Activity implements OnClickListener{

	/**
	 * edtWidth and edtCar are relabelled as depth and (inner) width for the KD, PD and CNL layers
	 * in init; for other layers the messages call them pavement and formation width.
	 */
	EditText edtObjFrom, edtObjTo, edtWidth, edtCar;
	Spinner spnObj, spnMaintain, spnChangeIn;
	/**
	 * changeCode is "E", "M" or "T", taken from the change spinner; gpCode comes from the
	 * userlogin table and grpCode from the launching intent.
	 */
	String spnValueObj, spnValueMain, spnChangevalue, changeCode, gpCode, objCode, grpCode;
	Button btnPnEdit, btnStartEdit;
	ImageView imgSync;
	String[] layName;
	String[][] strLayValue;
	private Spinner spnLay=null;
	/**
	 * layCode and layType belong to the layer picked in spnLay; layCode is built into every file
	 * stem and into the renamed files.
	 */
	String spnValueLay=null,layCode=null, layType=null;
	AsyncTask<String, String, String> asec = null;
	/**
	 * Three states drive the Start/Stop button and the save checks: null means no start point yet,
	 * true means started and waiting for an end point, false means both points are taken.
	 */
	volatile Boolean booCheckStart = null;
	/**
	 * Recorded points as "lat~lon" strings in capture order; joined with "^" into latLong when
	 * saving.
	 */
	List<String> lstLatLong = new ArrayList<String>();
	private LocationManager locationManager = null;
	/**
	 * stratTime is the current file stem, "" until Start, the camera or a "T" save on a drain or
	 * canal layer creates one.
	 */
	String latLong = "", stratTime= "";
	private Button btnCapPic=null;
	/**
	 * Set when the camera is launched and cleared if the capture is cancelled; the save path asks
	 * for a photo while this is false.
	 */
	private boolean booCapture=false;
	private EditText edtremarks=null;
	/**
	 * latitude and longitude stay null until the first broadcast arrives, and the Start button
	 * checks for that.
	 */
	String data = null, latitude, longitude;
	
	private Intent gpsServiceIntent;
	
	/**
	 * Receives the "GPSLocationUpdates" broadcasts sent while this screen is registered; it only
	 * stores the newest coordinates and does no other work.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The fix arrives as a Location parcelable stored under the key "Location" inside a
			// bundle extra with the same key; a missing bundle or location leaves the last values
			// in place.
			Bundle bundle = intent.getBundleExtra("Location");
			if(bundle!=null){
			
			Location newLoc = bundle.getParcelable("Location");
			if (newLoc != null) {
				
				
				latitude = String.valueOf(newLoc.getLatitude());
				longitude = String.valueOf(newLoc.getLongitude());
				
				
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, since window features have to
		// be set before content is added.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_linear);
		// Views must be bound before any spinner is filled, because the listeners set up below
		// touch btnStartEdit and btnCapPic.
		init();
		
		gpsServiceIntent = new Intent(getApplicationContext(), GPSService.class);
		startService();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If location services are off, the user is sent to the settings screen; the rest
				// of onCreate goes on without waiting.
				if (!LocationUtil.isLocationEnabled(EditLinearUi.this)) {
					Utility.showSettings(EditLinearUi.this);
				}
			}
		});

        // grpCode must be read before selectLayer, and gpCode before selectObj, as both queries
        // filter on them.
        grpCode = getIntent().getExtras().getString("grpCode");

		gpCode=selectGpcode();
		addDataSpnChange();

		selectLayer();

		selectObj();

		selectMainTain();

	}

	/**
	 * The receiver is registered only with location permission. Otherwise the permission result
	 * for PermissionUtils.LOCATION calls this again.
	 */
	private void startService() {
		// With no location permission nothing starts here; onRequestPermissionsResult calls this
		// method again once the LOCATION request is granted.
		if (PermissionUtils.checkPermissionForLocation(this)) {
		    startService(gpsServiceIntent);

		    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver,
					new IntentFilter("GPSLocationUpdates"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionUtils.LOCATION) {
			// Only the first result is checked, so the request is expected to carry one location
			// permission.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startService();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only this screen stops listening. The GPS service keeps running for the screen shown next.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
		super.onDestroy();
	}

	/**
	 * Reads the distinct layers of the current group, sorted by name, into rows of name, id and
	 * type for the layer spinner.
	 */
	private void selectLayer(){
		String strLayValue[][] = null;
		UserDataHelper ob = new UserDataHelper(this);
		SQLiteDatabase db = ob.getReadableDatabase();

		// grpCode is passed through String.valueOf, so a missing extra becomes the text "null"
		// rather than a null argument.
		Cursor c=db.rawQuery("select distinct lyr_nm, lyr_id, lyr_type " +
				"from layer_info where grp_id = ? order by lyr_nm", 
				new String[]{String.valueOf(grpCode)});

		strLayValue=new String[c.getCount()][3];
		if(c.moveToFirst()){
			int i=0;
			do{
				strLayValue[i][0]=c.getString(0);
				strLayValue[i][1]=c.getString(1);
				strLayValue[i][2]=c.getString(2);
				i++;
				
			}while (c.moveToNext());
		}
		c.close();
		// The cursor is read fully into the array before closing, so the spinner does not depend
		// on the open database.
		db.close();
		addDataToLyrSpn(strLayValue);
	}

	/**
	 * Loads every office name from tab_maintain_by; the picked name becomes the last field of the
	 * saved text file.
	 */
	private void selectMainTain(){
		String strValue[][] = null;
		UserDataHelper ob = new UserDataHelper(this);
		SQLiteDatabase db = ob.getReadableDatabase();
		Cursor c=db.rawQuery("select offc_name from "+"tab_maintain_by", null);

		strValue=new String[c.getCount()][1];
		
		if(c.moveToFirst()){
			int i=0;
			do{
				strValue[i][0]=c.getString(0);
				
				i++;
				
			}while (c.moveToNext());
		}
		c.close();
		db.close();

		addDataToMaintainSpn(strValue);
	}


	private void addDataToMaintainSpn(final String strValue[][]) {
		String[] val;
		ArrayAdapter<String> adapter = null;
		int i=0;
		// Only column 0 is used; i and j move together, so val is a plain copy of the office
		// names.
		val=new String[strValue.length];
		for (int j = 0; j < val.length; j++) {
			val[i] = strValue[j][0];

			i++;
		}
		adapter = new MyAdapter(EditLinearUi.this,  R.layout.custom, val);
		spnMaintain.setAdapter(adapter);

		spnMaintain.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// spnValueMain stays null until the spinner reports a first selection, and
				// createTextFile writes whatever it holds at that moment.
				spnValueMain = spnMaintain.getItemAtPosition(position).toString();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}


	/**
	 * Fills the layer spinner with every layer name except the one whose id equals the intent's
	 * "lyrCode".
	 */
	private void addDataToLyrSpn(final String strLyr[][]) {
		String[] val;
		ArrayAdapter<String> adapter = null;
		int i=0;
		// the current layer is left out of the list
		if (strLyr.length >0 ) {
			// The array is one short of the row count, on the assumption that exactly one row
			// matches the current layer; a list of three layers that includes the current one
			// gives two entries.
			val=new String[strLyr.length-1];
		} else {
			val=new String[strLyr.length];
		}
		
		for (int j = 0; j < strLyr.length; j++) {
			if (!strLyr[j][1].equalsIgnoreCase(getIntent().getExtras().getString("lyrCode"))) {
			
			val[i] = strLyr[j][0];
			i++;
			}
		}
		adapter = new MyAdapter(EditLinearUi.this,  R.layout.custom, val);
		spnLay.setAdapter(adapter);

		spnLay.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The code and type are found by looking the shown name up in the original rows;
				// when names repeat, the last matching row wins.
				spnValueLay = spnLay.getItemAtPosition(position).toString();

				for(int i=0; i<strLyr.length;i++){
					if(strLyr[i][0].equalsIgnoreCase(spnValueLay)){
						layCode=strLyr[i][1];

						layType=strLyr[i][2];

					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// Add data to the "change in" spinner
	private void addDataSpnChange() {

		// Each row holds the shown label and its one-letter code: End to E, Middle to M, Total to
		// T.
		String strChangeIn[][] = new String[3][2];
		strChangeIn[0][0] = "End";
		strChangeIn[0][1] = "E";

		strChangeIn[1][0] = "Middle";
		strChangeIn[1][1] = "M";

		strChangeIn[2][0] = "Total";
		strChangeIn[2][1] = "T";

		String[] val;
		ArrayAdapter<String> adapter = null;
		int i = 0;
		val = new String[3];
		for (int j = 0; j < strChangeIn.length; j++) {
			val[i] = strChangeIn[j][0];
			i++;
		}

		adapter = new MyAdapter(EditLinearUi.this,  R.layout.custom, val);

		spnChangeIn.setAdapter(adapter);

		spnChangeIn.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				spnChangevalue = spnChangeIn.getItemAtPosition(position)
						.toString();

			// Total needs no walked track, so Start is hidden; End and Middle show it because they
			// need start and end points.
			if (spnChangevalue.equalsIgnoreCase("Total")) {
				btnStartEdit.setVisibility(View.GONE);
			} else{
					btnStartEdit.setVisibility(View.VISIBLE);
				}
				for (int i = 0; i < strChangeIn.length; i++) {
					if (spnChangevalue.equalsIgnoreCase(strChangeIn[i][0])) {
						changeCode = strChangeIn[i][1];


						// For "T" the camera button is shown at once, for "E" and "M" it stays
						// invisible until Start is pressed, which makes it visible.
						if (changeCode.equalsIgnoreCase("T"))
							btnCapPic.setVisibility(View.VISIBLE);
						else
							btnCapPic.setVisibility(View.INVISIBLE);
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	// Get data for object

	private void selectObj() {
		String strObjValue[][] = null;
		UserDataHelper ob = new UserDataHelper(this);
		SQLiteDatabase db = ob.getReadableDatabase();
		Cursor c = db
				.rawQuery(
						"select obj_id, obj_nm from obj_info where lyr_id = ? AND gp_code = ?",
						new String[]{String.valueOf(getIntent().getExtras().getString("lyrCode")), String.valueOf(gpCode)});
		// The database is closed before the fetch, since the fetch's reply path opens its own
		// writable helper.
		if (c.getCount() == 0) {
			c.close();
			db.close();

			fetchObjDataFromServer();

		} else {
			strObjValue = new String[c.getCount()][2];
			if (c.moveToFirst()) {
				int i = 0;
				do {
					strObjValue[i][0] = c.getString(0);
					strObjValue[i][1] = c.getString(1);

					i++;

				} while (c.moveToNext());

			}
			c.close();
			db.close();

			addObjSpn(strObjValue);
		}

	}

	/** for getting data from server **/

	private void fetchObjDataFromServer() {
		try {

			progress = ProgressDialog.show(EditLinearUi.this, "", "Please wait...", true);
			HashMap<String,String> encodedParams = new HashMap<String,String>();
			encodedParams.put("gp_code",gpCode);
			encodedParams.put("layer_id",getIntent().getExtras().getString("lyrCode"));
			encodedParams.put("app_type","basemap");
		
			// The dialog can be cancelled by back but not by a touch outside; its cancel listener
			// below ends the request and closes the screen.
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
			AsyncHttpPostUtil asyn = new AsyncHttpPostUtil(encodedParams,getApplicationContext(),"https://maps.example/populate.ObjectNames") {

				@Override
				public void onResponseReceived(Object result) {
					// result.toString() is called here before the null check on the next line.
					System.out.println("result......."+result.toString());
					// The progress dialog is only dismissed when a result is present.
					if (result != null) {
						progress.dismiss();

						if (result.toString() == null) {

							try {

								AlertDialog.Builder alert = new AlertDialog.Builder(EditLinearUi.this);
								AlertDialog alertDialog = alert.create();
								alertDialog.setTitle("Information");
								alertDialog.setMessage("This taking longer than usual...\nPlease wait some time");
								alertDialog.setButton("Continue", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {

										 dialog.cancel();


									}
								});
								alertDialog.setButton2("Exit", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {

										dialog.cancel();

										finish();

									}
								});
								alertDialog.setCancelable(false);
								alertDialog.show();
							} catch (Exception e) {

								e.printStackTrace();

							}


						}else
							if(result.toString().equalsIgnoreCase("no data")){

							try

							{
								AlertDialog.Builder alert = new AlertDialog.Builder(EditLinearUi.this);
								AlertDialog alertDialog = alert.create();
								alertDialog.setTitle("Information");
								alertDialog.setMessage("No Data");

								alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.cancel();


									}
								});

								alertDialog.setCancelable(false);
								alertDialog.show();

							} catch (Exception e)

							{

							}
						}else
							if(result.toString().equalsIgnoreCase("network"))

						{

							try

							{
								AlertDialog.Builder alert = new AlertDialog.Builder(EditLinearUi.this);
								AlertDialog alertDialog = alert.create();
								alertDialog.setTitle("Information");
								alertDialog.setMessage("No Internet Connection");


								alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.cancel();


									}
								});

								alertDialog.setCancelable(false);
								alertDialog.show();

							} catch (Exception e)

							{

							}
						}else {

							// Any other reply is parsed as the "rows^cols~cells" table format; for
							// "2^2~11^A^12^B^" this gives rows {"11","A"} and {"12","B"}, read as
							// object id and name.
							String strKdValue[][] =createData(result.toString());

							// An error, an empty reply or an empty table gives null and keeps the
							// cached objects.
							if (strKdValue != null)
								updateLocaldataObj(strKdValue);

						}
					}

				}
			};
			// Cancelling the wait dialog cancels the request task and finishes the activity, since
			// the screen has no objects to offer without it.
			progress.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					asyn.cancel(true);
					finish();
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** for updating object values in the local table **/

	private void updateLocaldataObj(String[][] strObjValue) {
		UserDataHelper ob = new UserDataHelper(getApplicationContext());
		SQLiteDatabase db = ob.getWritableDatabase();
		try
		{
			// Deleting first means objects the server dropped disappear from the cache and
			// refetching never duplicates rows.
			String stt="delete from "+"obj_info"+" where "+"lyr_id"+"=? and "+"gp_code"+" = ?";
			db.execSQL(stt, new Object[]{String.valueOf(getIntent().getExtras().getString("lyrCode")), String.valueOf(gpCode)});
		// One ContentValues is reused; each put overwrites the same four keys, so every insert
		// carries only the current row.
		ContentValues user_Data= new ContentValues();
		for(int i=0;i<strObjValue.length;i++){

			user_Data.put("obj_id",strObjValue[i][0]);
			user_Data.put("obj_nm",strObjValue[i][1]);
			user_Data.put("lyr_id",getIntent().getExtras().getString("lyrCode"));
			user_Data.put("gp_code",gpCode);

			db.insert("obj_info", null, user_Data);

		}



		// The spinner is refreshed only if the delete and inserts did not throw; on an
		// SQLiteException the old spinner contents stay.
		db.close();

		addObjSpn(strObjValue);
		} catch (SQLiteException e)
		  {
		 e.printStackTrace();
		  }
	}

	/** for creating data from a string of the form "rows^cols~v1^v2^...^" **/

	private String[][] createData(String str){
		String ary[][]=null;

		if ((!str.equalsIgnoreCase(""))&&(!str.equalsIgnoreCase("no data"))&&(!str.equalsIgnoreCase("Error"))&&(!str.equalsIgnoreCase("N/A"))&&(!str.equalsIgnoreCase("0^0~^"))) {
			int start=0;
			// The first five characters are compared to "0^0~^", so the reply needs at least five
			// characters here.
			if (!(str.substring(0,5).equalsIgnoreCase("0^0~^"))) {
				if(str.equalsIgnoreCase("network")){
					ary=new String[1][1];
					ary[0][0]= "network";
					return ary;
				}

				// mat_val is everything between "~" and the last "^", keeping the final "^"; for
				// "2^2~a^b^c^d^" it is "a^b^c^d^", and row_col is "2^2".
				int index=str.lastIndexOf("^")+1;
				String mat_val=str.substring(str.indexOf("~")+1, index);
				String row_col=str.substring(0, str.indexOf("~"));

				int rows=Integer.parseInt(row_col.substring(0, row_col.indexOf("^")));
				int column=Integer.parseInt(row_col.substring(row_col.indexOf("^")+1));

				ary=new String[rows][column];
				int cell=-1;
				// fill the cells row by row until no separator or cell is left
				try{
					// The loop has no exit condition and ends on an exception: with "a^b^c^d^" and
					// 2 columns the cells fill [0][0] to [1][1], then cell 4 indexes row 2 and
					// throws, and the catch returns the filled array.
					while (true) {
						int end=mat_val.indexOf("^",start);
						cell++;
						// cell/column and cell%column map a running cell number to row and column;
						// with 3 columns, cell 4 goes to row 1, column 1.
						ary[cell/column][cell%column]= new String(mat_val.substring(start,end));
						start=end+1;
					}
				}catch (Exception e) {
					return ary;
				}
			}
		}

		return null;
	}

	/** for populate object spinner **/

	private void addObjSpn(final String strObj[][]) {
		String[] val;
		ArrayAdapter<String> adapter = null;
		val=new String[strObj.length];
		for (int j = 0; j < val.length; j++) {
			// For id "OB123" and name "P to Q-[1]" the label is "P to Q-[1]( 123 )"; ids need at
			// least three characters for this substring.
			val[j] = strObj[j][1]+"("+" "+strObj[j][0].substring(strObj[j][0].length()-3, strObj[j][0].length())+" "+")";
		}
		adapter = new MyAdapter(EditLinearUi.this,  R.layout.custom, val);

		spnObj.setAdapter(adapter);

		spnObj.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Cutting at the last "(" recovers the stored name exactly, because the label adds
				// nothing between the name and "(".
				spnValueObj = spnObj.getItemAtPosition(position).toString().substring(0,spnObj.getItemAtPosition(position).toString().lastIndexOf("("));
				try {
					// Names are read as "<from> to <to>-[...]"; for "P to Q-[1]" the from part is
					// "P" and the to part is text up to "-[", trimmed to "Q". A name without " to
					// " or "-[" throws, the catch prints it, and the boxes keep earlier text.
					String from = spnValueObj.substring(0, spnValueObj.lastIndexOf(" to "));
					edtObjFrom.setText(from);
					
					// 3 is the length of "to " after the from part; the space before "to" is left
					// in the result and removed by trim.
					int length=from.length()+3;
									
					edtObjTo.setText(spnValueObj.substring(length+spnValueObj.indexOf(from), spnValueObj.indexOf("-[")).trim());
					
				} catch (Exception e) {
						
						e.printStackTrace();
					}
				
				// objCode is found by matching the name, so with two objects of the same name the
				// later one's id is used.
				for(int i=0; i<strObj.length;i++){
					if(strObj[i][1].equalsIgnoreCase(spnValueObj) ){
						objCode=strObj[i][0];
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Reads the gp code of the first row of userlogin; the table must hold at least one row, or
	 * indexing [0][0] throws.
	 */
	private String selectGpcode(){
		String strValue[][] = null;
		UserDataHelper ob = new UserDataHelper(this);
		SQLiteDatabase db = ob.getReadableDatabase();
		Cursor c=db.rawQuery("select gp_code from "+"userlogin", null);
		strValue=new String[c.getCount()][1];
		if(c.moveToFirst()){
			int i=0;
			do{
				strValue[i][0]=c.getString(0);
				i++;

			}while (c.moveToNext());

		}
		c.close();
		db.close();
		return strValue[0][0];
	}

	/** for initialization **/

	private void init() {
		edtObjFrom = (EditText) findViewById(R.id.edtObj);
		edtObjTo = (EditText) findViewById(R.id.edtObjToUpd);

		spnObj = (Spinner) findViewById(R.id.spnObj);
		btnPnEdit = (Button) findViewById(R.id.btnPnEdit);
		edtWidth = (EditText) findViewById(R.id.edtWidth);
		edtCar = (EditText) findViewById(R.id.edtCar);
		spnMaintain = (Spinner) findViewById(R.id.spnMaintain);

		spnChangeIn = (Spinner) findViewById(R.id.spnChange);

		imgSync = (ImageView) findViewById(R.id.btnSyncOP);
		imgSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchObjDataFromServer();
			}
		});

		btnPnEdit.setOnClickListener(this);
		btnStartEdit = (Button) findViewById(R.id.btnStartEdit);
		edtremarks = (EditText)findViewById(R.id.edtremarks);
		btnStartEdit.setOnClickListener(this);
		spnLay = (Spinner) findViewById(R.id.spnLayEdit);
		// stratTime is still "" here, so the shared file name starts out empty until a stem is
		// created.
		AppContext.FILE_NAME=stratTime;
		btnCapPic = (Button)findViewById(R.id.btnCapPic);
		btnCapPic.setOnClickListener(this);

		// KD, PD and CNL layers get drain/canal wording: edtWidth becomes depth, and edtCar
		// becomes width for CNL and inner width for KD and PD.
		if (getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") ||
				getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD") ||
						getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL")) {
				btnStartEdit.setText("Start Capturing Drain/Canal");

				TextView width = (TextView) findViewById(R.id.txtWidth);
				TextView car = (TextView) findViewById(R.id.txtCar);

				width.setText("Depth (in meter)* : ");
				
				if (getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL")) {
					car.setText("Width (in meter)* : ");
				}else {
					car.setText("Inner Width (in meter)* : ");
				}

				
		}
		
	}

	@Override
	public void onClick(View view) {

		// Handles Save (btnPnEdit), Start/Stop (btnStartEdit) and the camera button; all three are
		// wired to this activity in init.
		switch (view.getId()) {
		case R.id.btnPnEdit:
			// Both size boxes must be filled before anything else is checked; the branches at the
			// end of this case only report which one is empty.
			if (!edtWidth.getText().toString().trim().equalsIgnoreCase("")  && !edtCar.getText().toString().trim().equalsIgnoreCase("")) {

				System.out.println("change code : "+changeCode);

				// "T" saves without a track; changeCode is set by the change spinner's first
				// selection event.
				if (changeCode.equalsIgnoreCase("T")) {

					// saving all values without checking lat long
					latLong="N/A";
					
					// For drain and canal layers a "T" save skips validate and the photo check,
					// creating the stem and folder itself when neither Start nor the camera has
					// run.
					if (getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") || 
							getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD")|| 
									getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL")) {

						if (checkAutoDateTime()) {
							// Without Start or the camera no file stem or folder has been made yet.
							if (stratTime.equals("")) {
								stratTime=getFileName();
								AppContext.FILE_NAME=stratTime;
							}
							new File(Utility.getRTDASPathEdit()).mkdirs();
							createTextFile();
						}
					}else {
					
					
					// For other layers a "T" save needs valid widths and a taken photo before the
					// file is written.
					String msg = validate();

				
				if (msg.equalsIgnoreCase("Done")) {
					if (booCapture) {

						if (checkAutoDateTime()) {
							createTextFile();	
						}
						
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Please capture image..",Toast.LENGTH_LONG).show();
					}

				}

			
					else
					{
						Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
					}	
			}
			}
				
					else

					if (booCheckStart == null) {

						Toast.makeText(getApplicationContext(), "Please Start to capture latlong",Toast.LENGTH_LONG).show();

				}
					else if (booCheckStart){
						Toast.makeText(getApplicationContext(), "Please End to capture latlong",Toast.LENGTH_LONG).show();
					}

					else
						if (!edtObjFrom.getText().toString().trim().equalsIgnoreCase("") && !edtObjTo.getText().toString().trim().equalsIgnoreCase("")){
						// The points are joined with "^" and the last separator cut off;
						// ["1~2","3~4"] becomes "1~2^3~4". The list holds at least the start point
						// here, so the cut is never on an empty string.
						latLong = "";
						for (int i = 0; i < lstLatLong.size(); i++)
							latLong = latLong+lstLatLong.get(i)+"^";
						latLong = latLong.substring(0, latLong.length()-1);
					
					
						
						String msg = validate();

						if (msg.equalsIgnoreCase("Done")) {

							if (booCapture) {

								if (checkAutoDateTime()) {
									createTextFile();
								}
								
							}

							else
							{
								Toast.makeText(getApplicationContext(), "Please capture image..",Toast.LENGTH_LONG).show();
							}

						}
						else
						{
							Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
						}
					}
				
					else
						Toast.makeText(getApplicationContext(), "Please Enter name",Toast.LENGTH_LONG).show();
				

			}
			else if (edtWidth.getText().toString().trim().equalsIgnoreCase("")) {
				if (getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL")) {
					edtWidth.requestFocus();
					Toast.makeText(getApplicationContext(),"Please Enter Valid Depth (in meter) Before Proceeding",Toast.LENGTH_LONG).show();
				}else {
				
				edtWidth.requestFocus();
				Toast.makeText(getApplicationContext(),"Please Enter Valid Pavement Width Before Proceeding",Toast.LENGTH_LONG).show();
				
				}
			
			}
			else if (edtCar.getText().toString().trim().equalsIgnoreCase("")) {
				if (getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL")) {
					
					edtCar.requestFocus();
					if (getIntent().getStringExtra("lyrCode").equalsIgnoreCase("CNL")) {
						Toast.makeText(getApplicationContext(),"Please Enter Valid Width (in meter) Before Proceeding",Toast.LENGTH_LONG).show();	
					}else {
					Toast.makeText(getApplicationContext(),"Please Enter Valid Inner Width (in meter) Before Proceeding",Toast.LENGTH_LONG).show();
					}
					
				}else {
					Toast.makeText(getApplicationContext(),"Please Enter Formation Width",Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.btnStartEdit:
			// The camera button appears on the first press of this button, whatever the outcome.
			btnCapPic.setVisibility(View.VISIBLE);
			if (booCheckStart == null) {
				// No start point is taken before the first fix.
				if (latitude == null) {
					Toast.makeText(getApplicationContext(), "latitude , longitude not updated",Toast.LENGTH_LONG).show();
					break;
				}
				// The stem is taken from the clock and the current layCode at the moment of the
				// first point; later photos and the text file reuse it.
				stratTime=getFileName();
				AppContext.FILE_NAME=stratTime;
				booCheckStart = true;

				lstLatLong.add(latitude+"~"+longitude);
				btnStartEdit.setText("Stop");
				Toast.makeText(getApplicationContext(), "Start walking to capture location>>>>>>"+latitude+"~"+longitude,Toast.LENGTH_LONG).show();

			} else {
				if(booCheckStart){
					// The end point is refused while it equals a recorded point, so the user has
					// to move until the GPS service reports a new fix.
					if(lstLatLong.contains(latitude+"~"+longitude)){
						Toast.makeText(getApplicationContext(), "latitude , longitude not updated",Toast.LENGTH_LONG).show();
					}else{
						booCheckStart = false;
						lstLatLong.add(latitude+"~"+longitude);
				
						// Once the end point is taken the button is hidden, and booCheckStart
						// stays false, so the track cannot be restarted on this screen.
						btnStartEdit.setVisibility(View.GONE);
					}
				}else{
					if(!booCheckStart){
						System.out.println("booCheckStart true......");
					}
				}

			}
			break;

		case R.id.btnCapPic:
		{
			// The camera only opens with automatic date and time on, since the stem and file names
			// come from the device clock.
			if (checkAutoDateTime()) {
				openCamera();
			}
			
		}
		break;
		}
	}

	private ProgressDialog progress;
	
	
	/**
	 * Returns "Done" or the first problem found: each box must parse as a number not above 100,
	 * and edtCar must not be less than edtWidth. An empty box skips its own check and the
	 * comparison; with widths 7 and 5 the result is the "not more than" message.
	 */
	private String validate() {
	
		try

		{

			if (edtCar.getText().toString().trim().length() >0) {

				double val = Double.parseDouble(edtCar.getText().toString().trim());

				if (val > 100) {

					edtCar.requestFocus();
					return "Formation Width can not be more than 100 ";

				}
			}

		}

		catch (Exception e) {
			edtCar.requestFocus();
			return "Plese Enter Valid Data for Formation Width";
		}

		// check for Pavement

		try

		{

			if (edtWidth.getText().toString().trim().length() >0) {

				double valMin = Double.parseDouble(edtWidth.getText().toString().trim());

				if (valMin > 100) {

					edtWidth.requestFocus();
					return "Pavement Width can not be more than 100 ";

				}
			}

		}

		catch (Exception e) {
			edtWidth.requestFocus();
			return "Plese Enter Valid Data for Pavement Width ";

		}

		// Formation width must not be less than pavement width
		
		try

		{

			if (edtWidth.getText().toString().trim().length() >0  && edtCar.getText().toString().trim().length() >0) {

				double valMx = Double.parseDouble(edtCar.getText().toString().trim());

				double valMin = Double.parseDouble(edtWidth.getText().toString().trim());

				if (valMx < valMin) {
					edtWidth.requestFocus();

					return "Pavement Width is not more than Formation Width";
				}
			}

		}

		catch (Exception e) {
			edtWidth.requestFocus();
			return "Plese Enter Valid Data for Pavement Width ";

		}

		return "Done";
	}

	/** camera started for taking pic **/
	private void openCamera() {
		// Set before the launch; onActivityResult clears it when the capture is cancelled.
		booCapture=true;
		try {
			File file = new File(Utility.getRTDASPathEdit());
			if (!file.exists())
				file.mkdirs();
			// An unwritable folder ends the screen, since the photo, its compressed copy and the
			// text file all go into it.
			if (!file.canWrite()) {
				Toast.makeText(getApplicationContext(), "No SD Card Found",Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (Exception e) {

			Toast.makeText(getApplicationContext(), "No SD Card Found",Toast.LENGTH_LONG).show();

			finish();
			return;
		}
		// For "T" each photo gets a new stem; for "E" and "M" the stem made by Start is kept so
		// the photo matches the track.
		if(changeCode.equalsIgnoreCase("T"))
		{
			stratTime=getFileName();
			AppContext.FILE_NAME=stratTime;
		}
		Intent c= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full-size shot to "<stem>_real.jpg"; compressImage later turns it
		// into "<stem>.jpg" and deletes the raw file.
		File image1 = new File(Utility.getRTDASPathEdit()+stratTime+"_real.jpg");
		// The file is shared through a FileProvider whose authority is the package name plus
		// ".provider", so the camera app can write to it.
		Uri uriSavedImage1 = FileProvider.getUriForFile(EditLinearUi.this, getApplicationContext().getPackageName() + ".provider", image1);
		c.putExtra(MediaStore.EXTRA_OUTPUT,uriSavedImage1);
		c.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Request code 2500 is the one onActivityResult checks; the date settings screen is
		// started with 0, which it ignores.
		startActivityForResult(c, 2500);
	}

	/** create file name **/
	private String getFileName() {
		Calendar calendar = Calendar.getInstance();
		// Date and time are joined by "_" and use "-" inside, so createTextFile can split the stem
		// at "_" and "^".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String fName ;

		AppContext.IMEI_NO=Utility.getImeiNo(this);

		if(AppContext.IMEI_NO==null || AppContext.IMEI_NO == "")
		{
			AppContext.IMEI_NO=Utility.getImeiNo(this);

			fName= AppContext.IMEI_NO+"_"+sdf.format(calendar.getTime())+"^"+layCode+"_OP";
		}
		else
		{
			fName=AppContext.IMEI_NO+"_"+sdf.format(calendar.getTime())+"^"+layCode+"_OP";

		}

		System.out.println("get file name::: "+fName);

		return fName;

	}

	/** after pic taken **/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful capture is compressed; the raw file name comes from the stem current
		// when the camera was opened.
		if (requestCode == 2500 && resultCode == RESULT_OK) {
			
			
			if(stratTime==null)
			{
				stratTime= AppContext.FILE_NAME;
			}
			compressImage(stratTime);
			
		}
		else if (requestCode == 2500)
		{
			// A cancelled capture leaves no image to save.
			booCapture=false;
		}
	}

	/**
	 * Writes the record to "<stem>.txt", renames the text and photo files to use the current
	 * layCode, and opens UploadingUI with the path without extension, then closes this screen.
	 */
	private void createTextFile() {
		String strToUser="";
		strToUser=edtObjFrom.getText().toString()+"|"+edtObjTo.getText().toString();
		String fullName;

		if(stratTime==null)
		{
			fullName= AppContext.FILE_NAME;
		}
		else
		{
			fullName =stratTime;
		}
		System.out.println("file name:::::::"+fullName);
		// The stem is "<imei>_<date>_<time>^<layer>_OP". For "D_Y_H^L_OP": strIMEINo is "D",
		// strDate is "Y", strTime is "H" and strFidFileName is "D_Y_H".
		String strIMEINo=fullName.substring(0,fullName.indexOf("_"));
		// The date part has no "_" of its own, so the next "_" closes it and the time part runs to
		// "^".
		String strDateTime=fullName.substring(fullName.indexOf("_")+1, fullName.length());
		String strDate=strDateTime.substring(0, strDateTime.indexOf("_"));
		String strTimePart=strDateTime.substring(strDateTime.indexOf("_")+1, strDateTime.length());
		String strTime=strTimePart.substring(0, strTimePart.indexOf("^"));
		String strFidFileName=fullName.substring(0, fullName.indexOf("^"));

		String strPath = Utility.getRTDASPathEdit() + fullName + ".txt";
		try {
			FileWriter fstream = new FileWriter(strPath);
			BufferedWriter out = new BufferedWriter(fstream);


			String str = "N/A";
			// Tabs and line breaks in the remarks are turned into spaces so the record stays on
			// one line; blank remarks are written as "N/A".
			if(!edtremarks.getText().toString().trim().replaceAll("[\\t\\n\\r]+"," ").equalsIgnoreCase(""))
			{
				str=edtremarks.getText().toString().replaceAll("[\\t\\n\\r]+"," ");
			}
	
			// Field order: gpCode, file id, date, time, IMEI, remarks, lyrCode, layCode, changeCode,
			// objCode, from, to, latLong, width, car, maintaining office. strToUser already holds
			// the "|" between from and to.
			out.write(gpCode + "|"  + 
			strFidFileName +"|"+ strDate +"|"+ strTime +"|"+ strIMEINo + "|"
					+ str
					+ "|" + getIntent().getExtras().getString("lyrCode")
					+ "|"+ layCode+"|" +changeCode+"|"+ objCode+ "|"+ strToUser.replaceAll("[\\t\\n\\r]+"," ") +"|"+ latLong
					+"|" +  edtWidth.getText().toString().trim()
					+"|" +  edtCar.getText().toString().trim()
					+ "|" + spnValueMain );
			out.close();
			try{
			  String stripPath=Utility.getRTDASPathEdit();
			  File from,file;
			  // The rename swaps whatever follows the last "^" for the layer picked now, so a
			  // layer changed after Start or after the photo still shows in the final names.
			  from = new File (stripPath +stratTime+ ".txt");
			  String toPath=stratTime.substring(0, stratTime.lastIndexOf("^"));

			  file = new File(stripPath+toPath+"^"+layCode+"_OP"+ ".txt");
			   from.renameTo(file);


			  stripPath=Utility.getRTDASPathEdit();

			  from = new File (stripPath + stratTime+ ".jpg");
			   toPath=stratTime.substring(0, stratTime.lastIndexOf("^"));

			  file = new File(stripPath+toPath+"^"+layCode+"_OP"+ ".jpg");
			   // If no "<stem>.jpg" exists, as for a drain or canal "T" save without a photo, the
			   // rename fails without an exception and only the text file is renamed.
			   from.renameTo(file);
			   toPath=stripPath+toPath+"^"+layCode+"_OP";
			   
			   Intent intent = new Intent();

			   			   
			   // UploadingUI gets the renamed path without extension and "editlinear" as type.
			   intent.setClass(getApplicationContext(), UploadingUI.class);

				intent.putExtra("FileName", toPath);
				intent.putExtra("type", "editlinear");
				intent.putExtra("TYPE_OBJ_DWS", "N/A");

			   startActivity(intent);

			   finish();
			   
			}catch (Exception e) {
	
				e.printStackTrace();
			}
			}
		
		catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Scales "<stem>_real.jpg" to fit 400 by 300 with its aspect ratio kept, saves it as
	 * "<stem>.jpg" at JPEG quality 100 and deletes the raw file.
	 */
	private void compressImage(String fileName) {

		if(fileName==null)
		{
			fileName= AppContext.FILE_NAME;
		}

		Bitmap bitmap = BitmapFactory.decodeFile(Utility.getRTDASPathEdit() +fileName+ "_real.jpg");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		int inWidth = bitmap.getWidth();
		int inHeight = bitmap.getHeight();

		int outWidth = 400;
		int outHeight =300;

		float scaleWidth = (float) outWidth / inWidth;
		float scaleHeight = (float) outHeight / inHeight;
		// The smaller factor keeps both sides in bounds: 4000x3000 gives 0.1 and 0.1, so 400x300;
		// 3000x4000 gives 0.133 and 0.075, so 0.075 and 225x300.
		float scale = Math.min(scaleWidth, scaleHeight);


		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, inWidth, inHeight, matrix, false);
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		try {
			File file = new File(Utility.getRTDASPathEdit()+fileName+".jpg");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(bytes.toByteArray());
			fileOutputStream.flush();
			fileOutputStream.close();
			// The raw file is deleted only after the smaller copy is written; on an IOException
			// both stay and the error is shown.
			new File(Utility.getRTDASPathEdit()+fileName+"_real.jpg").delete();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Returns true only when the device takes its date and time from the network; otherwise it
	 * shows a dialog offering the date settings and returns false.
	 */
	private boolean checkAutoDateTime() {

		System.out.println("here....................................................");

		// From API 17 the AUTO_TIME setting is read from Settings.Global, on older releases from
		// Settings.System; a missing value counts as off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			System.out.println("here...................................................." + Build.VERSION.SDK_INT);

			if (Settings.Global.getInt(
					getContentResolver(),
					Settings.Global.AUTO_TIME, 0) == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(EditLinearUi.this);
				AlertDialog alertDialog = alert.create();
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
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();

				return false;

			} else
				return true;

		} else {

			// The older branch shows the same dialog and reaches the final return false.
			if (Settings.System.getInt(
					getContentResolver(),
					Settings.System.AUTO_TIME, 0) == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(EditLinearUi.this);
				AlertDialog alertDialog = alert.create();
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
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();

			} else

				return true;

		}

		return false;
	}
	/**
	 * Draws every spinner entry, in the closed view and in the drop-down list, from the same
	 * custom layout with black 20sp text.
	 */
	public class MyAdapter extends ArrayAdapter<String> {
		String[] data;

		public MyAdapter(Context context, int resource, String[] data) {
			super(context, resource, data);
			this.data = data;
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on each call and convertView is not reused.
			LayoutInflater inflater = getLayoutInflater();
			@SuppressLint("ViewHolder") View mySpinner = inflater
					.inflate(R.layout.custom, parent, false);
		
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.tvLanguage);
			
			main_text.setText(data[position]);
			main_text.setTextColor(Color.rgb(75,180,225));
			main_text.setTextSize(20);
			// This second colour call replaces the blue set two lines above, so the text is drawn
			// black.
			main_text.setTextColor(Color.BLACK);

			return mySpinner;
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

	}
}
