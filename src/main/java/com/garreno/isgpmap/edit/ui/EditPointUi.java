/*
 * Lets a user edit an existing point object on a map layer and hands the result to UploadingUI.
 * The object list comes from the local obj_info table, or from a server fetch when the table is
 * empty, and fills a spinner. Live coordinates come from GPSService broadcasts into two text
 * fields, and tapping capture freezes them into the static AppContext.CAP_LATITUDE/CAP_LONGITUDE.
 * For grpCode "10" (the DWS flow) the user takes a close and a long photo that are saved under
 * descriptive names. For other groups, checkboxes choose picture, position and name changes, and a
 * pipe-delimited record file is written. Camera results come back through onActivityResult, which
 * uses TYPE_OF_OBJECT and the booClose/booLong flags to route each photo.
 */
package com.garreno.isgpmap.edit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.ui.UserDataHelper;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.ClientResponceTaker;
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
import java.util.Calendar;
import java.util.HashMap;

public class EditPointUi extends Activity
{
	/**
	 * Request code for every camera launch. onActivityResult tells photos apart by TYPE_OF_OBJECT
	 * and the booClose/booLong flags, not by this code.
	 */
	private static final int TAKE_PHOTO_CODE = 2500;
	
	EditText edtObj;
	Spinner spnObj;
	Button btnPnEdit,btnProcceed, btnCapLatlong, btnResetLatlong,btnTakeLongView,btnTakeCloseView;
	// The edit button's own listener, put back once the layer has objects again.
	View.OnClickListener editListener;
	LinearLayout llDWS,llOthers,llCapLatLong;
	/**
	 * progress is shown during the server fetch, and cancelling it finishes the activity.
	 */
	private ProgressDialog progress;String sccode = "";
	ImageView imgSync;
	String grpCode, spnValueObj,strObjName;
	/**
	 * Kept so the progress dialog's cancel listener can cancel the running fetch.
	 */
	AsyncTask<String, String, String> asec = null;
	/**
	 * Holds the server reply. fetchObjDataFromServer starts a task only while this is null, which
	 * is why the sync button resets it first.
	 */
	String data = null;
	/**
	 * booImage is passed to UploadingUI as "hasImage" in the normal flow.
	 */
	boolean booImage = false,reset_btn_stat=false;
	CheckBox checkPic, checkPos, checkNm;
	Button imgBtReset;
	private Intent gpsServiceIntent;
	RelativeLayout footer,footer1;
	/**
	 * stratTime is the base name from getFileName. TYPE_OF_OBJECT is "DWS" for grpCode 10 and
	 * "NULL" otherwise. asset_lat_long and latLong each hold "lat|long". strClosePath and
	 * strLongPath stay empty until the matching DWS photo is saved.
	 */
	String stratTime, latLong, gpCode,TYPE_OF_OBJECT="NULL",asset_lat_long,objCode,strDWSFileName="",strClosePath="",strLongPath="",layerCode=null;
	TextView tvCapLoc;
	
	/**
	 * Marks which DWS photo the pending camera result belongs to. compressImageDWS clears a flag
	 * after writing its file, and any result that is not RESULT_OK clears both.
	 */
	boolean booClose = false, booLong = false;
	String dateImei = null;

	String fileId = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// The "grpCode" extra must be present: init calls equalsIgnoreCase on it, so a missing
		// value throws there.
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_point);

		Bundle extras=getIntent().getExtras();
		grpCode=extras.getString("grpCode");
	       
		// init must run before startService, because locationReceiver writes into latitudeField
		// and longitudeField, which init looks up.
		init();

		gpsServiceIntent = new Intent(getApplicationContext(), GPSService.class);
		startService();

		// onCreate already runs on the UI thread, so this check runs at once. If location is off,
		// the settings prompt is shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!LocationUtil.isLocationEnabled(EditPointUi.this)) {
					Utility.showSettings(EditPointUi.this);
				}
			}
		});

		// gpCode and the layer code must both be set before selectObj, whose query and possible
		// server fetch use them.
		gpCode = selectGpcode();
		layerCode = getIntent().getStringExtra("lyrCode");
		selectObj();
	}

	private void startService() {
		// Without location permission nothing starts here. onRequestPermissionsResult calls this
		// again once the permission is granted.
		if(PermissionUtils.checkPermissionForLocation(this)) {
			startService(gpsServiceIntent);
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
					locationReceiver, new IntentFilter("GPSLocationUpdates"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Reacts only to the location request and only to the first grant result.
		if (requestCode == PermissionUtils.LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Binds views, wires every button and switches the layout by grpCode. Listeners may reference
     * views looked up further down, since they only run on a later click.
     */
    private void init()
    {
    	edtObj = (EditText)findViewById(R.id.edtObj);
    	spnObj = (Spinner)findViewById(R.id.spnObj);
    	btnPnEdit = (Button)findViewById(R.id.btnPnEdit);
    	llCapLatLong = (LinearLayout) findViewById(R.id.llCapLatLong);
    	btnCapLatlong = (Button) findViewById(R.id.btnCapLatlong);
    	btnResetLatlong = (Button) findViewById(R.id.btnResetLatlong);
    	tvCapLoc = (TextView) findViewById(R.id.tvCapLoc);
 
    	
    	// The listener is also stored in editListener, so addObjSpn can put it back after swapping
    	// in the "no data" listener.
    	btnPnEdit.setOnClickListener(editListener = new View.OnClickListener() 
    	{
			
			@Override
			public void onClick(View v) {
				// The field still shows the placeholder "Latitude" until a location fix arrives,
				// so equality with field means there is no fix yet.
				if(latitudeField.getText().toString().equalsIgnoreCase(field))
				{
					Utility.showWrongLatLong(EditPointUi.this);
				}
				else
				{
					if (checkPic.isChecked() || checkNm.isChecked()||checkPos.isChecked())
					{
						// With a picture, the record is written only after the camera returns
						// (onActivityResult → compressImage → createTextFile). Without one, the
						// name is made here and the record is written at once.
						if (checkPic.isChecked()) 
						{
							booImage = true;
							boolean astat= checkAutoDateTime();
							if(astat)
							{
								openCamera();
							}
							
						} 
						else 
						{
							booImage = false;
							createDirForFiles();
							stratTime=getFileName();
							// The name is mirrored in AppContext.FILE_NAME so onActivityResult and
							// createTextFile can fall back to it when stratTime is null.
							AppContext.FILE_NAME=stratTime;
							boolean astat= checkAutoDateTime();
							if(astat)
							{
								createTextFile();
							}
						}
					} 
					else 
					{
						Toast.makeText(getApplicationContext(),"Please check required checkboxes", Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});
    	
    	checkPic = (CheckBox)findViewById(R.id.checkPic);
    	checkPos = (CheckBox)findViewById(R.id.checkPos);
    	checkNm = (CheckBox)findViewById(R.id.checkNm);
    	// For non-DWS groups the capture controls follow checkPos. Unchecking hides them and
    	// re-enables Edit, because a record without a new position needs no captured point.
    	if(!grpCode.equalsIgnoreCase("10"))
    	{
    		checkPos.setOnClickListener(new OnClickListener() 
    		{
    			
    			@Override
    			public void onClick(View v) 
    			{
    				if(checkPos.isChecked())
    				{
    					btnCapLatlong.setVisibility(View.VISIBLE);
    					btnResetLatlong.setVisibility(View.VISIBLE);
    					tvCapLoc.setVisibility(View.VISIBLE);
    				}
    				else
    				{
    					btnCapLatlong.setVisibility(View.GONE);
    					btnResetLatlong.setVisibility(View.GONE);
    					tvCapLoc.setVisibility(View.GONE);
    					btnPnEdit.setBackground(getResources().getDrawable(R.drawable.btn1_style));
    					btnPnEdit.setTextColor(Color.parseColor("#ffffff"));
    					btnPnEdit.setVisibility(View.VISIBLE);
    					btnPnEdit.setEnabled(true);
    				}		
    			}
    		});
    	}
    	else
    	{
    		
    		btnCapLatlong.setVisibility(View.VISIBLE);
			btnResetLatlong.setVisibility(View.VISIBLE);
			tvCapLoc.setVisibility(View.VISIBLE);
    	}
    	
    	
    	imgSync = (ImageView)findViewById(R.id.btnSyncP);
    	imgSync.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View v) 
			{
				// Clears the cached reply; otherwise the null check in fetchObjDataFromServer
				// would skip the fetch.
				data = null;
				fetchObjDataFromServer();
			}
		});
    	
    	latitudeField = (TextView) findViewById(R.id.txtLat_setPrj);
		longitudeField = (TextView) findViewById(R.id.txtLong_setPrj);
		
		//Init Buttons for DWS
		llDWS = (LinearLayout)findViewById(R.id.llDWS);
		llOthers = (LinearLayout)findViewById(R.id.llOthers);
		
		btnProcceed=(Button)findViewById(R.id.btnProcceed);
		
		
		
		footer=(RelativeLayout)findViewById(R.id.footer);
		footer1=(RelativeLayout)findViewById(R.id.footer1);
		
		btnTakeLongView=(Button)findViewById(R.id.btnTakeLongView);
		btnTakeLongView.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Each DWS photo needs both a live fix and a point already captured into tvCapLoc.
				if(latitudeField.getText().toString().equalsIgnoreCase(field))
				{
					Utility.showWrongLatLong(EditPointUi.this);
				}
				else if(tvCapLoc.getText().toString().equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(), "Please Tap to Capture Lat-Long ... ", Toast.LENGTH_LONG).show();
				}
				else
				{
					proceedTocaptureLongImg();
				}
				
			}
		});
		
		btnTakeCloseView=(Button)findViewById(R.id.btnTakeCloseView);
		btnTakeCloseView.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(latitudeField.getText().toString().equalsIgnoreCase(field))
				{
					Utility.showWrongLatLong(EditPointUi.this);
				}
				else if(tvCapLoc.getText().toString().equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(), "Please Tap to Capture Lat-Long ... ", Toast.LENGTH_LONG).show();
				}
				else
				{
					proceedTocaptureCloseImg();
				}
				
			}
		});
		
		imgBtReset=(Button) findViewById(R.id.imgBtReset);
		imgBtReset.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				proceedTocaptureResetImg();
			}
		});
		
		
		btnProcceed=(Button)findViewById(R.id.btnProcceed);
		btnProcceed.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
					// Needs captured coordinates and a live fix. proceedToDwsUpload then checks
					// that both photos exist.
					if (AppContext.CAP_LATITUDE.equalsIgnoreCase("")|| AppContext.CAP_LONGITUDE.equalsIgnoreCase("") ||latitudeField.getText().toString().equalsIgnoreCase(field))
					{
						Utility.showWrongLatLong(EditPointUi.this);
					}
					else
					{
						proceedToDwsUpload();
					}	
			}
		});
		
		
		System.out.println("Code :::: "+grpCode);
		// "10" selects the DWS layout (two photo buttons, reset and proceed, no Edit). Any other
		// code gets the checkbox layout with Edit.
		if(grpCode.equalsIgnoreCase("10"))// Special case for DWS
		{
			TYPE_OF_OBJECT="DWS";
			llOthers.setVisibility(View.GONE);
			llDWS.setVisibility(View.VISIBLE);
			imgBtReset.setVisibility(View.VISIBLE);
			footer1.setVisibility(View.VISIBLE);
			footer.setVisibility(View.GONE);
			btnProcceed.setVisibility(View.VISIBLE);
			btnPnEdit.setVisibility(View.GONE);
			llCapLatLong.setVisibility(View.VISIBLE);
		}
		else // Default
		{
			TYPE_OF_OBJECT="NULL";
			llOthers.setVisibility(View.VISIBLE);
			llDWS.setVisibility(View.GONE);
			imgBtReset.setVisibility(View.GONE);
			footer1.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			btnProcceed.setVisibility(View.GONE);
			btnPnEdit.setVisibility(View.VISIBLE);
			llCapLatLong.setVisibility(View.VISIBLE);
		}
		
		
		btnCapLatlong = (Button)findViewById(R.id.btnCapLatlong);
		btnCapLatlong.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// With no fix, any previously captured point is wiped so a stale one is never
				// used.
				if(latitudeField.getText().toString().equalsIgnoreCase(field))
				{
					Utility.showWrongLatLong(EditPointUi.this);
					AppContext.CAP_LATITUDE ="";
					AppContext.CAP_LONGITUDE ="";
				}
				else
				{
					// Capture copies the live fix into AppContext and the label, then disables
					// itself until Reset, so the captured point can't be overwritten by another
					// tap.
					btnCapLatlong.setEnabled(false);
					btnCapLatlong.setBackgroundColor(Color.parseColor("#dddddd"));
					btnCapLatlong.setTextColor(Color.parseColor("#666666"));
					btnResetLatlong.setEnabled(true);
					btnResetLatlong.setBackground(getResources().getDrawable(R.drawable.btn1_style));
					btnResetLatlong.setTextColor(Color.parseColor("#ffffff"));
					tvCapLoc.setText("Captured Point is: "+latitudeField.getText().toString()+", "+longitudeField.getText().toString());
				
					AppContext.CAP_LATITUDE = latitudeField.getText().toString();
					AppContext.CAP_LONGITUDE = longitudeField.getText().toString();
					
					// In DWS mode capturing enables Proceed; otherwise it enables Edit.
					if(grpCode.equalsIgnoreCase("10"))
					{
						btnProcceed.setEnabled(true);
						btnPnEdit.setEnabled(false);
						btnPnEdit.setBackgroundColor(Color.parseColor("#dddddd"));
						btnPnEdit.setTextColor(Color.parseColor("#666666"));
						btnProcceed.setBackground(getResources().getDrawable(R.drawable.btn1_style));
						btnProcceed.setTextColor(Color.parseColor("#ffffff"));
						
					}
					else 
					{
						btnProcceed.setEnabled(false);
						btnPnEdit.setEnabled(true);
						btnProcceed.setBackgroundColor(Color.parseColor("#dddddd"));
						btnProcceed.setTextColor(Color.parseColor("#666666"));
						btnPnEdit.setBackground(getResources().getDrawable(R.drawable.btn1_style));
						btnPnEdit.setTextColor(Color.parseColor("#ffffff"));
						
					}
				}
					
			}
		});
		
		btnResetLatlong=(Button)findViewById(R.id.btnResetLatlong);
		btnResetLatlong.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// Reset clears the captured point and disables both Proceed and Edit until the
				// next capture. The two branches below apply the same settings.
				btnCapLatlong.setEnabled(true);
				btnCapLatlong.setBackground(getResources().getDrawable(R.drawable.btn1_style));
				btnCapLatlong.setTextColor(Color.parseColor("#ffffff"));
				btnResetLatlong.setEnabled(false);
				btnResetLatlong.setBackgroundColor(Color.parseColor("#dddddd"));
				btnResetLatlong.setTextColor(Color.parseColor("#666666"));
				
				AppContext.CAP_LATITUDE = "";
				AppContext.CAP_LONGITUDE ="";
				tvCapLoc.setText("");
				
				if(grpCode.equalsIgnoreCase("10"))
				{
					btnProcceed.setEnabled(false);
					btnPnEdit.setEnabled(false);
					btnPnEdit.setBackgroundColor(Color.parseColor("#dddddd"));
					btnPnEdit.setTextColor(Color.parseColor("#666666"));
					btnProcceed.setBackgroundColor(Color.parseColor("#dddddd"));
					btnProcceed.setTextColor(Color.parseColor("#666666"));
					
				}
				else 
				{
					btnProcceed.setEnabled(false);
					btnPnEdit.setEnabled(false);
					btnProcceed.setBackgroundColor(Color.parseColor("#dddddd"));
					btnProcceed.setTextColor(Color.parseColor("#666666"));
					btnPnEdit.setBackgroundColor(Color.parseColor("#dddddd"));
					btnPnEdit.setTextColor(Color.parseColor("#666666"));
				}
			}
		});
		
		
    }

	// Opens the camera for the DWS long view image
	private void proceedTocaptureLongImg()
	{
		
		// Both DWS photos share one strDWSFileName stamp, so the close and long files carry the
		// same IMEI and time. The camera is started without EXTRA_OUTPUT, so its result carries a
		// thumbnail bitmap in the "data" extra, which compressImageDWS reads.
		if(latitudeField.getText().toString().equalsIgnoreCase(field))
		{
			Utility.showWrongLatLong(EditPointUi.this);
		}
		else
		{
			
			// A stamp made by an earlier close photo is reused. Only the reset dialog clears it.
			if(strDWSFileName.equalsIgnoreCase(""))
			{
				strDWSFileName=getFileNameForDWS();
				System.out.println("Long FileId For Edit ::::::::: "+strDWSFileName);
			}
			createDirForFiles();
			booLong = true;
			Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraintent, TAKE_PHOTO_CODE);
				
		}
		
	}
	
	// Opens the camera for the DWS close view image
		
		private void proceedTocaptureCloseImg()
		{
			if(latitudeField.getText().toString().equalsIgnoreCase(field))
			{
				Utility.showWrongLatLong(EditPointUi.this);
			}
			else
			{
				if(strDWSFileName.equalsIgnoreCase(""))
				{
					strDWSFileName=getFileNameForDWS();
					System.out.println("Close FileId For Edit ::::::::: "+strDWSFileName);
				}
				createDirForFiles();
				booClose = true;
				Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraintent, TAKE_PHOTO_CODE);
					
			}
			
			
		}
		
		/**
		 * The reset button turns grey as soon as it is tapped. Confirming deletes both saved photo
		 * files, clears their paths, the shared stamp and both flags, and disables Proceed and
		 * Reset, so the next photo starts a new set.
		 */
		private void proceedTocaptureResetImg()
		{
			reset_btn_stat=false;
			imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn_grey));
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(EditPointUi.this);
			AlertDialog alertDialog = builder.create();
			alertDialog.setTitle("Warning!");
			alertDialog.setMessage("This will delete currently captured information. Do you want to continue?");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener()
			{

					public void onClick(DialogInterface dialog, int which) 
					{
						if(!strClosePath.equalsIgnoreCase(""))
						{
							File fileClose=new File(strClosePath);
							if(fileClose.exists())
							{
								fileClose.delete();
							}
							strClosePath="";
							
						}
						
						if(!strLongPath.equalsIgnoreCase(""))
						{
							File fileLong=new File(strLongPath);
							if(fileLong.exists())
							{
								fileLong.delete();
							}
							strLongPath="";
							
						}
							strDWSFileName="";
							btnProcceed.setEnabled(false);
							btnProcceed.setBackground(getResources().getDrawable(R.drawable.btn_grey)); 
							imgBtReset.setEnabled(false);
							imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn_grey));
							
							booLong=false;
							booClose=false;
							
					}
			});
			alertDialog.show();
		}
		
		//Proceed for Upload
		
		private void proceedToDwsUpload()
		{
			
			if(!strClosePath.equalsIgnoreCase("") && !strLongPath.equalsIgnoreCase(""))
			{
				Intent dus=new Intent();
				dus.setClass(getApplicationContext(), UploadingUI.class);
				dus.putExtra("FileNameClose", strClosePath);
				dus.putExtra("FileNameLong", strLongPath);
				dus.putExtra("layerCode", layerCode);
				dus.putExtra("hasImage", true);// Image present with DWS
				dus.putExtra("TYPE_OBJ_DWS", "DWS");// DWS
				startActivity(dus);
				finish();
			}
			else if(strClosePath.equalsIgnoreCase(""))
			{
				Toast.makeText(getApplicationContext(), "Please take a close picture", Toast.LENGTH_LONG).show();
			}
			else if(strLongPath.equalsIgnoreCase(""))
			{
				Toast.makeText(getApplicationContext(), "Please take a long picture", Toast.LENGTH_LONG).show();
			}
		}
		

		//Generate DWS File name with Imei 
		
		private String getFileNameForDWS()
		{
			String strImeiNo = null;

			AppContext.IMEI_NO = Utility.getImeiNo(EditPointUi.this);
			strImeiNo = AppContext.IMEI_NO;

			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String string;

			if (strImeiNo != null && !strImeiNo.equals(""))
				string = strImeiNo + "_" + df.format(c.getTime());
			else
			{
				AppContext.IMEI_NO = Utility.getImeiNo(EditPointUi.this);
				string = AppContext.IMEI_NO + "_" + df.format(c.getTime());
			}
			
			return string;
		}
		
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) 
	{
		// Any other result, including the return from the date settings screen (request code 0),
		// falls to the else branch and clears both DWS flags.
		if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) 
		{
			if(stratTime==null)
			{
				stratTime=AppContext.FILE_NAME;
			}
			System.out.println("TYPE_OF_OBJECT ::: "+TYPE_OF_OBJECT);
			if(TYPE_OF_OBJECT.equalsIgnoreCase("DWS"))
			{
				imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn1_style));
				imgBtReset.setEnabled(true);
				// Saves the thumbnail as the close or long file. Once both exist, Proceed is
				// clicked in code, which runs the same checks as a tap and may open UploadingUI.
				compressImageDWS(returnIntent);
				if(!strClosePath.equalsIgnoreCase("") && !strLongPath.equalsIgnoreCase(""))
				{
					btnProcceed.performClick();
				}
			}
			else
			{
				
				// Normal flow: shrinks the full-size photo written to "<stratTime>_real.jpg", then
				// writes the record, which also moves on to UploadingUI.
				compressImage(stratTime);
				createTextFile();
			}
			
		}
		else
		{
			booLong = false;
			booClose = false;
		}

	}
	/**
	 * Writes "<RTDAS path><stratTime>.txt" only when returnValidate passes; otherwise the screen
	 * stays open. Field order: IMEI, file id, captured lat|long, old lat|long, layer, name, gp
	 * code, date, time, PN, E, objCode. With only position checked, for example, the old lat|long
	 * fields read N/A|N/A.
	 */
	private void createTextFile() 
	{
		boolean chkbool=returnValidate();
		
		String strIMEINo=null;
		String interName=null;

		if(chkbool)
		{
			String stratTime=this.stratTime;
			if(stratTime==null)
			{
				stratTime=AppContext.FILE_NAME;
			}
			
			System.out.println("file name:::::::"+stratTime);
			// stratTime comes from getFileName as "<imei>_yyyy-MM-dd_HH-mm-ss^<lyrCode>_PN". This
			// split gives strIMEINo=<imei>, strDate=the yyyy-MM-dd part, interName=the HH-mm-ss
			// part, and strFidFileName=everything before "^". It relies on <imei> containing no "_".
			strIMEINo=stratTime.substring(0, stratTime.indexOf("_"));
			interName=stratTime.substring((stratTime.indexOf("_")+1), stratTime.length());
			// date part
			String strDate=interName.substring(0, interName.indexOf("_"));
			interName=interName.substring(interName.indexOf("_")+1, interName.length());
			// time part
			interName=interName.substring(0, interName.indexOf("^"));
			String strFidFileName=stratTime.substring(0, stratTime.indexOf("^"));
			
			try 
			{
				FileWriter fw = new FileWriter(Utility.getRTDASPath()+stratTime+".txt");
				BufferedWriter bw = new BufferedWriter(fw);
					
				// Writes one record line of 14 "|" fields, because asset_lat_long and latLong each
				// hold two. Tabs, newlines and "|" in the name become spaces so the record stays on
				// one line and keeps its fields.
				bw.write(strIMEINo+"|"+strFidFileName+"|"+asset_lat_long+"|"+latLong+"|"+getIntent().getExtras().getString("lyrCode")+"|"+strObjName.replaceAll("[\\t\\n\\r|]+"," ")+"|"+getGpCode()+"|"+strDate+"|"+interName+"|PN|E|"+objCode);
				Log.d("Edit Point Object : ",strIMEINo+"|"+strFidFileName+"|"+asset_lat_long+"|"+latLong+"|"+getIntent().getExtras().getString("lyrCode")+"|"+strObjName.replaceAll("[\\t\\n\\r|]+"," ")+"|"+getGpCode()+"|"+strDate+"|"+interName+"|PN|E|"+objCode);
				// Closing the BufferedWriter flushes it and closes the FileWriter. If writing
				// throws, the catch below skips the move to UploadingUI.
				bw.close();
				
				try 
				{
					Intent moveInfointent = new Intent();
					moveInfointent.setClass(getApplicationContext(),UploadingUI.class);
					// "FileName" is the path plus the field stratTime, without the ".txt"
					// extension.
					moveInfointent.putExtra("FileName", Utility.getRTDASPath()+this.stratTime);
					moveInfointent.putExtra("hasImage", booImage);
					moveInfointent.putExtra("TYPE_OBJ_DWS", TYPE_OF_OBJECT);
					startActivity(moveInfointent);
					finish();
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills latLong (old position from the "latlong" extra) and asset_lat_long (captured point)
	 * according to the checkboxes, using "N/A|N/A" for the parts not chosen. It fails only when
	 * the name box is checked and the name is unchanged.
	 */
	private boolean returnValidate()
	{
		if (checkPos.isChecked()&& checkPic.isChecked()) 
		{
			latLong=getIntent().getExtras().getString("latlong");//old lat-long
			asset_lat_long=AppContext.CAP_LATITUDE+"|"+AppContext.CAP_LONGITUDE;
			
		} 
		else if (checkPos.isChecked()) 
		{
			latLong = "N/A|N/A";
			asset_lat_long=AppContext.CAP_LATITUDE+"|"+AppContext.CAP_LONGITUDE;
		} 
		else if (checkPic.isChecked()) 
		{
			latLong = getIntent().getExtras().getString("latlong");
			asset_lat_long="N/A|N/A";
		}
		else
			{
				latLong = "N/A|N/A";
				asset_lat_long="N/A|N/A";
			}

		if (checkNm.isChecked()) 
		{
			strObjName = edtObj.getText().toString().trim();
			
			// spnValueObj is the spinner label cut before its last "(", e.g. "Well A( 123 )" gives
			// "Well A". Because the comparison ignores case, typing "well a" still counts as
			// unchanged.
			if(spnValueObj.equalsIgnoreCase(strObjName))
			{
				Toast.makeText(getApplicationContext(), "Please change object name", Toast.LENGTH_LONG).show();
			
				return false;
			}
			else
				return true;
		}
		else
		{
			strObjName = "N/A";
			return true;
		}
			
	}

	/**
	 * Creates the RTDAS directory if needed. If it can't be written or an exception occurs, a
	 * toast is shown and finish is called.
	 */
	private void createDirForFiles() 
	{
		try 
		{
			File f = new File(Utility.getRTDASPath());
			if (!f.exists())
				f.mkdirs();
			f = new File(Utility.getRTDASPath());
			if (!f.exists())
				f.mkdirs();

			if (!f.canWrite()) 
			{
				Toast.makeText(getApplicationContext(), "No SD Card Found", Toast.LENGTH_LONG).show();
				finish();
			}
		} 
		catch (Exception e) 
		{
			Toast.makeText(getApplicationContext(), "No SD Card Found", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * A new stratTime is made on each call, so a retake gets a new name. The camera app writes the
	 * full-size image to "<stratTime>_real.jpg" through the FileProvider authority
	 * "<package>.provider", and compressImage later reads that file.
	 */
	private void openCamera() 
	{
		createDirForFiles();
		Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		stratTime=getFileName();
		AppContext.FILE_NAME=stratTime;
 		File photo=null;
     	photo = new File(Utility.getRTDASPath()+stratTime+"_real.jpg");
     	
	        Uri tempUri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",photo);
	        cameraintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,tempUri);
		 
		startActivityForResult(cameraintent, TAKE_PHOTO_CODE);
		
	}
	
	
	/**
	 * Returns "<imei>_yyyy-MM-dd_HH-mm-ss^<lyrCode>_PN", which createTextFile later splits on "_"
	 * and "^". With one-second resolution, two calls for the same layer within a second give the
	 * same name.
	 */
	private String getFileName()
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String strImeiNo = null;
		AppContext.IMEI_NO = Utility.getImeiNo(EditPointUi.this);
		strImeiNo = AppContext.IMEI_NO;
		String string;

		if (strImeiNo != null && strImeiNo != "")
			string = strImeiNo + "_" + df.format(c.getTime())+"^"+getIntent().getExtras().getString("lyrCode")+"_PN";
		else 
		{
			
			AppContext.IMEI_NO = Utility.getImeiNo(EditPointUi.this);
			string = AppContext.IMEI_NO + "_" + df.format(c.getTime())+"^"+getIntent().getExtras().getString("lyrCode")+"_PN";
		}

		System.out.println("get file name::: " + string);
		return string;

	}

	/**
	 * Returns gp_code from the first userlogin row. With no rows the array has length 0, and
	 * dataTab[0] throws ArrayIndexOutOfBoundsException. The database is opened anew on each call,
	 * including once per saved DWS photo.
	 */
	private String getGpCode() 
	{

		UserDataHelper dh = new UserDataHelper(EditPointUi.this);
		SQLiteDatabase db = dh.getReadableDatabase();
		String sql = "select gp_code from " + "userlogin";
		Cursor c = db.rawQuery(sql, null);
		String dataTab[][] = new String[c.getCount()][1];
		
	      if (c.moveToFirst()) 
	      {
	          int i = 0;
	          do 
	          {
	              dataTab[i][0] = c.getString(0);
	              i++;
	          } while (c.moveToNext());
	      }
		
		c.close();
        db.close();
		
		return dataTab[0][0];
		
	}

	private void compressImage(String file_name) 
	{
		
		if (file_name == null)
		{
			file_name = AppContext.FILE_NAME;
		}
		Bitmap decodedByte = null;
		// decodeFile returns null for a missing or unreadable file, and getWidth below then
		// throws.
		decodedByte = BitmapFactory.decodeFile(Utility.getRTDASPath()+file_name+"_real.jpg");
			
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		int width = decodedByte.getWidth();
		int height = decodedByte.getHeight();
		// Scales to fit inside 400x300 while keeping the aspect ratio. A 4000x3000 photo gives
		// rw=0.1, rh=0.1, so 400x300. A 3000x4000 photo gives rw≈0.133, rh=0.075, so 225x300. A
		// 200x150 image gets r=2, so it is enlarged to 400x300.
		int size_to_change = 400; // any size can be input here
		float rw = (float) size_to_change / width;
		float rh = (float) (size_to_change * 0.75) / height;
		float r = Math.min(rw, rh);
		Matrix matrix = new Matrix();
		matrix.postScale(r, r);
		Bitmap resizedBitmap = Bitmap.createBitmap(decodedByte, 0, 0, width, height,
				matrix, false);
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		byte[] byteArray = bao.toByteArray();

		try 
		{
			// The shrunk JPEG at quality 100 becomes "<name>.jpg". The "_real.jpg" original is
			// deleted only after that write succeeds.
			File file = new File(Utility.getRTDASPath()+file_name+".jpg");
			FileOutputStream fop = new FileOutputStream(file);
			fop.write(byteArray);
			fop.flush();
			fop.close();
			File sdfile=new File(Utility.getRTDASPath()+file_name+"_real.jpg");
			sdfile.delete();
				
		} catch (IOException e)
		{
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Uses the camera's thumbnail bitmap and the same 400x300 fit as compressImage, then writes it
	 * to the close or long path chosen by booClose/booLong.
	 */
	private void compressImageDWS(Intent dataIntent) 
	{
		Bitmap decodedByte = null;
			
		decodedByte =(Bitmap) dataIntent.getExtras().get("data");
			
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		int width = decodedByte.getWidth();
		int height = decodedByte.getHeight();
		int size_to_change = 400; // any size can be input here
		float rw = (float) size_to_change / width;
		float rh = (float) (size_to_change * 0.75) / height;
		float r = Math.min(rw, rh);
		Matrix matrix = new Matrix();
		matrix.postScale(r, r);
		Bitmap resizedBitmap = Bitmap.createBitmap(decodedByte, 0, 0, width, height,matrix, false);
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		byte[] byteArray = bao.toByteArray();

		try 
		{
			if(booClose) // true means close image required
			{
				strClosePath=Utility.getRTDASPath()+"DWS_"+getGpCode()+"_"+strDWSFileName+"_"+layerCode+"_c.jpg"; // DWS_<gpcode>_<imei>_<date-time>_<layer>_c.jpg
				System.out.println("Close_Path ::: " + strClosePath);
					
				File file = new File(strClosePath);
				
				String filePath = file.getAbsolutePath();
				// The parent directory is the absolute path cut at its last "/", and it is created
				// if missing.
				filePath = filePath.substring( 0, filePath.lastIndexOf( "/" ) );
				File pathfile = new File(filePath);
				if (!pathfile.exists())
				{
					pathfile.mkdirs();
				}
				if(!file.exists())
				{
					file.createNewFile();
				}

				FileOutputStream fop = new FileOutputStream(file);
				fop.write(byteArray);
				fop.flush();
				fop.close();
				
				booClose=false;
			}
			if(booLong) // true means long image required
			{
				// "/" in the object name is turned into "-" so the name can't add a directory
				// level to the path.
				strLongPath=Utility.getRTDASPath()+"DWS_"+getGpCode()+"_"+strDWSFileName+"_"+layerCode+"_l_"+AppContext.CAP_LATITUDE+"_"+AppContext.CAP_LONGITUDE+"_"+latitudeField.getText().toString()+"_"+longitudeField.getText().toString()+"_"+objCode+"_"+edtObj.getText().toString().trim().replace("/", "-")+".jpg"; // DWS_<gpcode>_<imei>_<date-time>_<layer>_l_<cap lat>_<cap long>_<lat>_<long>_<objcode>_<name>.jpg
				System.out.println("Long_Path ::: " + strLongPath);
				
				File file = new File(strLongPath);
				
				String filePath = file.getAbsolutePath();
				filePath = filePath.substring( 0, filePath.lastIndexOf( "/" ) );
				File pathfile = new File(filePath);
				if (!pathfile.exists())
				{
					pathfile.mkdirs();
				}
				if(!file.exists())
				{
					file.createNewFile();
				}

				FileOutputStream fop = new FileOutputStream(file);
				fop.write(byteArray);
				fop.flush();
				fop.close();
				booLong=false;
			}
			// Proceed turns on once both photos are saved. onActivityResult then also clicks it.
			if(!strClosePath.equalsIgnoreCase("") && !strLongPath.equalsIgnoreCase(""))
			{
				btnProcceed.setEnabled(true);
				btnProcceed.setBackground(getResources().getDrawable(R.drawable.btn1_style));
			}
				
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Loads cached objects for this layer and gp code. An empty result triggers the server fetch
	 * instead of filling the spinner.
	 */
	private void selectObj() 
	{

		UserDataHelper dh = new UserDataHelper(EditPointUi.this);
		SQLiteDatabase db = dh.getReadableDatabase();
		Cursor c = db.rawQuery("select obj_id, obj_nm from obj_info where lyr_id = ? AND gp_code = ?",
				new String[] { String.valueOf(getIntent().getExtras().getString("lyrCode")), String.valueOf(gpCode) });
		if (c.getCount() == 0) 
		{
			c.close();
			db.close();
			fetchObjDataFromServer();
		} 
		else 
		{
			String dataTab[][] = new String[c.getCount()][2];
			if (c.moveToFirst()) 
			{
				int i = 0;
				do 
				{
					{
					dataTab[i][0] = c.getString(0);
					dataTab[i][1] = c.getString(1);
					}
					i++;
				} while (c.moveToNext());
			}
			
			c.close();
			db.close();
			addObjSpn(dataTab);
		}
		
		
	}

	private void fetchObjDataFromServer() {
		try 
		{

			// Shown before the task starts and dismissed in onPostExecute.
			progress = ProgressDialog.show(EditPointUi.this, "", "Please wait...", true);

			
			HashMap<String, String> encodedParams = new HashMap<String, String>();
			encodedParams.put("gp_code", gpCode);
			encodedParams.put("layer_id", getIntent().getExtras().getString("lyrCode"));
			encodedParams.put("app_type", "basemap");
			// Posts gp_code, layer_id and app_type through ClientResponceTaker.
			final ClientResponceTaker taker = new ClientResponceTaker(encodedParams, getApplicationContext(), "https://gis.portal.example/populate.ObjectNames");

			if (data == null) {

				asec = new AsyncTask<String, String, String>() {

					@Override
					protected String doInBackground(String... params) {

						// Runs off the UI thread. The reply is kept in data, which the null check
						// reads on the UI thread.
						data = taker.getDataResp();

						try 
						{
							// Holds the progress dialog for ten more seconds after the reply
							// arrives.
							Thread.sleep(10000);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						return null;

					}

					@Override
					protected void onPostExecute(String result) 
					{
						progress.dismiss();

						// A null reply shows a "taking longer" dialog. Continue only closes it;
						// Exit closes the screen.
						if (taker.getDataResp() == null) 
						{
							try
							{
								AlertDialog.Builder builder;
								builder = new AlertDialog.Builder(EditPointUi.this);
								AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Information");
								alertDialog.setMessage("This taking longer than usual...\nPlease wait some time");

								alertDialog.setButton("Continue",	new DialogInterface.OnClickListener() 
								{
												public void onClick(DialogInterface dialog, int which) 
												{

													dialog.cancel();
													
												}
											});

								alertDialog.setButton2("Exit", new DialogInterface.OnClickListener() 
								{
											public void onClick(DialogInterface dialog, int which) 
											{
												dialog.cancel();
												finish();
											}
										});
								alertDialog.setCancelable(false);
								alertDialog.show();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						} 
						else if(taker.getDataResp().equalsIgnoreCase("no data"))
						{
							
							try
							{
								
								System.out.println("No data ..............");
									
								clearObjData();

								AlertDialog.Builder builder;
								builder = new AlertDialog.Builder(EditPointUi.this);
								AlertDialog alertDialog = builder.create();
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
						}
						else if(taker.getDataResp().equalsIgnoreCase("network"))
						{
							try
							{
								
								AlertDialog.Builder builder;
								builder = new AlertDialog.Builder(EditPointUi.this);
								AlertDialog alertDialog = builder.create();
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
						}
						
						else 
						{
							String[][] dataArray = createData(taker.getDataResp());
							// An error, an empty reply or an empty table gives null and is shown
							// like "no data".
							if (dataArray == null)
								clearObjData();
							else
								updateLocaldataObj(dataArray);

						}


					}

				};
				asec.execute();

				// Cancelling the wait finishes the screen and then cancels the task, so a user can
				// back out of a slow fetch.
				progress.setCancelable(true);
				progress.setCanceledOnTouchOutside(false);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) 
					{
						EditPointUi.this.finish();
						asec.cancel(true);
					}
				});
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletes the cached rows for this layer and gp code and shows one placeholder row. The id
	 * "00000" has length 5, so addObjSpn takes its last three characters and labels the row "No
	 * Data( 000 )", the exact text onItemSelected checks for.
	 */
	private void clearObjData()
	{
		UserDataHelper uDH = new UserDataHelper(getApplicationContext());
		SQLiteDatabase sDB = uDH.getWritableDatabase();
		
		try 
		{
			System.out.println("Clear Local Data ...........");
			sDB.execSQL("delete from obj_info where lyr_id=? and gp_code = ?",
					new Object[] { String.valueOf(getIntent().getExtras().getString("lyrCode")), String.valueOf(gpCode) });
			sDB.close();
			String dataTab[][] = new String[1][2];
			dataTab[0][0] = "00000";
			dataTab[0][1] = "No Data";
			addObjSpn(dataTab);
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Replaces the cached rows for this layer and gp code with the parsed table, then fills the
	 * spinner. One ContentValues is reused; every row sets all four keys, so no value carries
	 * over.
	 */
	private void updateLocaldataObj(String dataArray[][]) 
	{
		UserDataHelper uDH = new UserDataHelper(getApplicationContext());
		SQLiteDatabase sDB = uDH.getWritableDatabase();
		try 
		{
			sDB.execSQL("delete from obj_info where lyr_id=? and gp_code = ?",
					new Object[] { String.valueOf(getIntent().getExtras().getString("lyrCode")), String.valueOf(gpCode) });
			ContentValues values = new ContentValues();
			for (int i = 0; i < dataArray.length; i++) 
			{
				values.put("obj_id", dataArray[i][0]);
				values.put("obj_nm", dataArray[i][1]);
				values.put("lyr_id", getIntent().getExtras().getString("lyrCode"));
				values.put("gp_code", gpCode);
				
				sDB.insert("obj_info", null, values);
			}
			sDB.close();
			addObjSpn(dataArray);
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each label is the name followed by "( " plus the last three characters of the id plus " )";
	 * id "A10045" with name "Pump" gives "Pump( 045 )". An id shorter than three characters gives
	 * a negative start, and substring throws.
	 */
	private void addObjSpn(final String strObj[][]) 
	{

		final String spnData[] = new String[strObj.length];

		for (int i = 0; i < strObj.length; i++) 
		{
			int start = strObj[i][0].length()-3;
			spnData[i] = strObj[i][1] + "( "+strObj[i][0].substring(start, strObj[i][0].length())+" )";
			
		}
		
		MyAdapter adapter = new MyAdapter(EditPointUi.this, R.layout.custom, spnData);
		
		spnObj.setAdapter(adapter);

		spnObj.setOnItemSelectedListener(new OnItemSelectedListener() {

		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
			{
				

				// Selecting the placeholder locks the spinner and name field and swaps Edit's
				// listener for a notice that leads to SetLevel.
				if (spnObj.getSelectedItem().toString().equalsIgnoreCase("No Data( 000 )")) 
				{
					spnObj.setEnabled(false);
					spnObj.setSelection(0);
					edtObj.setText("");
					edtObj.setEnabled(false);
					
					btnPnEdit.setOnClickListener(new OnClickListener() 
					{
						
						@Override
						public void onClick(View v) {
							
							try 
							{
								   AlertDialog.Builder builder;
								   builder = new AlertDialog.Builder(EditPointUi.this);
								   AlertDialog alertDialog = builder.create();
								   alertDialog.setTitle("Information");
								   alertDialog.setMessage("There is no data for this layer");

								   alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
								   {
									public void onClick(DialogInterface dialog, int which) 
									{
										
										Intent intent = new Intent(EditPointUi.this, SetLevel.class);
										startActivity(intent);
										dialog.cancel();
									}
								});
								alertDialog.setCancelable(false);
								alertDialog.show();
							
							} 
							catch (Exception e)
							{
							}
						}
					});
					
				} 
				else 
				{
					
					spnObj.setEnabled(true);
					edtObj.setEnabled(true);
					// Any real object puts the normal edit listener back and copies the object's
					// name into the edit box.
					btnPnEdit.setOnClickListener(editListener);
					spnValueObj = spnObj.getItemAtPosition(arg2).toString().substring(0, spnObj.getItemAtPosition(arg2).toString().lastIndexOf("("));
					edtObj.setText(spnValueObj);

				}
				
				
				// objCode is found by matching the name, ignoring case. When names repeat, the
				// last matching row wins.
				for(int x=0;x<strObj.length;x++)
				{
				if(strObj[x][1].equalsIgnoreCase(spnValueObj))
				{
					objCode=strObj[x][0];
					System.out.println("objCode :::::: "+objCode);
				}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	// Parses "rows^cols~v1^v2^...^" into a rows x cols table
	private String[][] createData(String data) {
		// Returns null for the listed empty or error replies. A reply under five characters that
		// isn't in the list throws at substring(0, 5).
		if (data.equalsIgnoreCase("") || data.equalsIgnoreCase("no data") || data.equalsIgnoreCase("Error")
				|| data.equalsIgnoreCase("N/A") || data.equalsIgnoreCase("0^0~^")
				|| data.substring(0, 5).equalsIgnoreCase("0^0~^"))
			return null;
		else
		{
			if(data.equalsIgnoreCase("network"))
			{
				String dataArray[][] = new String[1][1];
				dataArray[0][0] = "network";
				return dataArray;
			}
			
			// For "2^2~A1^Pump^A2^Valve^", infoStr is "2^2" (row 2, col 2) and dataStr is
			// "A1^Pump^A2^Valve^". Cells fill row by row: [0][0]=A1, [0][1]=Pump, [1][0]=A2,
			// [1][1]=Valve.
			String dataStr = data.substring(data.indexOf("~") + 1, (data
					.lastIndexOf("^") + 1));
			String infoStr = data.substring(0, data.indexOf("~"));

			int start = 0, end = 0, row = Integer.parseInt(infoStr.substring(0, infoStr.indexOf("^"))), col = Integer
					.parseInt(infoStr.substring(infoStr.indexOf("^") + 1)), count = 0;
			String dataArray[][] = new String[row][col];
			try 
			{
				// The loop ends only by exception. After the last "^", indexOf returns -1 and
				// substring throws; surplus values overflow the array, and missing values leave
				// null cells.
				while (true) 
				{
					end = dataStr.indexOf("^", start);
					count++;
					dataArray[(count - 1) / col][(count - 1) % col] = new String(
							dataStr.substring(start, end));
					start = end + 1;
				}
			}
			catch (Exception e) {
			}
			
			return dataArray;

		}
	}

	/**
	 * Same query as getGpCode; it gives onCreate the gp code used for the object lookup and the
	 * server fetch, and it throws in the same way on an empty userlogin table.
	 */
	private String selectGpcode()
	{

		UserDataHelper dh = new UserDataHelper(EditPointUi.this);
		SQLiteDatabase db = dh.getReadableDatabase();
		String sql = "select gp_code from " + "userlogin";
		Cursor c = db.rawQuery(sql, null);
		String dataTab[][] = new String[c.getCount()][1];
		
	      if (c.moveToFirst()) 
	      {
	          int i = 0;
	          do 
	          {
	              dataTab[i][0] = c.getString(0);
	              i++;
	          } while (c.moveToNext());
	      }
		
		c.close();
        db.close();
		
		return dataTab[0][0];
		
	}

	/**
	 * Builds both the closed spinner view and dropdown rows from R.layout.custom, inflating a new
	 * row each time. The second setTextColor overrides the first, so labels show in black at size
	 * 20.
	 */
	public class MyAdapter extends ArrayAdapter<String> {
		String[] data = null;
		
		public MyAdapter(Context context, int type_view, String[] data)
		{
			super(context, type_view, data);
			this.data = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater=getLayoutInflater();
			View row = inflater.inflate(R.layout.custom, parent, false);
			TextView label= (TextView)row.findViewById(R.id.tvLanguage);
			label.setText(data[position]);
			
				label.setTextColor(Color.rgb(75, 180, 225));
				label.setTextSize(20);
				label.setTextColor(Color.BLACK);
							
			return row;
		}
	}
	
	/**
	 * Returns true only when automatic date and time is on, read from Settings.Global on API 17
	 * and later and from Settings.System before that. File names and record times come from the
	 * device clock.
	 */
	private boolean checkAutoDateTime() 
	{
		System.out.println("here....................................................");
		int sdkVersion = Build.VERSION.SDK_INT;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		
		
		if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{
			System.out.println("here...................................................."+sdkVersion);
			
			if (Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0)
			{	
				builder = new AlertDialog.Builder(this);
				alertDialog = builder.create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
				
				alertDialog.setButton("Settings", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Opened with request code 0, so its return reaches onActivityResult's
						// else branch.
						startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
						dialog.cancel();
					}
				});
				
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});
				
				alertDialog.setCancelable(false);
				// When the setting is off, the dialog is shown and false is returned. The caller
				// then does nothing more, so the user has to tap again after enabling it.
				alertDialog.show();
			}	
			else 
			{
				return true;
			}
			
		} else {
			
			if (Settings.System.getInt(this.getContentResolver(), Settings.System.AUTO_TIME, 0) == 0) 
			{
				builder = new AlertDialog.Builder(this);
				alertDialog = builder.create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
				
				alertDialog.setButton("Settings", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
						dialog.cancel();
					}
				});
				
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});

				alertDialog.setCancelable(false);
				alertDialog.show();
				
			} 
			else 
			{
				return true;
			}
		}
		
		return false;
		
	}

	private TextView latitudeField = null;
	private TextView longitudeField = null;
	// Placeholder text shown until the first location fix arrives
	private static final String field = "Latitude";


	private LocationManager locationManager = null;


	/**
	 * Reads the Location parcelable from the "Location" bundle extra, and does nothing if either
	 * is missing. The text it writes is what the buttons compare against the placeholder and what
	 * capture copies.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle b = intent.getBundleExtra("Location");
			if(b != null){
				Location lastKnownLocation = b.getParcelable("Location");
				if ( lastKnownLocation != null ) {
					latitudeField.setText(String.valueOf(lastKnownLocation.getLatitude()));
					longitudeField.setText(String.valueOf(lastKnownLocation.getLongitude()));
				}					
			}

		}
	};
}
