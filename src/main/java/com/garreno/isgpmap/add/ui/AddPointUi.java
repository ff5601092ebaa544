/*
 * Records a map point: live GPS fixes arrive by local broadcast, the user freezes one into
 * AppContext, and then photographs the object. The "grp_code" extra picks the mode. "10" is DWS
 * mode: it takes a close and a long camera thumbnail, scales each and saves it as a JPEG, and
 * passes both paths to UploadingUI. Any other code takes one full photo through a FileProvider
 * URI, scales it, writes a pipe-separated text record beside it and passes the base path to
 * UploadingUI. stratTime and AppContext.FILE_NAME carry the file name from openCamera to
 * onActivityResult. booClose and booLong mark which DWS shot is pending. The two path fields gate
 * the upload step.
 */
package com.garreno.isgpmap.add.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.UserDataHelper;
import com.garreno.isgpmap.data.util.AppContext;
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

public class AddPointUi extends Activity {

	/**
	 * Holds "DWS" or "N/A", set in init from the "grp_code" extra. onActivityResult branches on it
	 * to choose between the two save paths.
	 */
	String TYPE_OF_OBJECT = "N/A";

	private LocationManager locationManager = null;
	/**
	 * Shows the latest fix from locationReceiver. Many checks treat the text "Latitude" as meaning
	 * no fix has arrived yet.
	 */
	private TextView latitudeField = null;
	private TextView longitudeField = null;

	EditText edtAddPn;
	Button btnAddPn, btnTakeCloseView, btnTakeLongView, imgBtReset,
			btnProcceed, btnCapLatlong, btnResetLatlong;

	boolean reset_btn_stat = false;
	/**
	 * strDWSFileName is the base name shared by both DWS photos. It is made on the first capture
	 * and cleared only by reset, so both shots get the same IMEI and timestamp. An empty path
	 * means that shot is not saved yet.
	 */
	String strDWSFileName = "", strClosePath = "", strLongPath = "", layerCode = null;
	LinearLayout llLongCls, llDwsCap;
	TextView tvCapLoc;

	/**
	 * Base name from getFileName, used for the "_real.jpg" capture, the scaled ".jpg" and the
	 * ".txt" record. It is mirrored in AppContext.FILE_NAME so that a null field can be refilled
	 * on return from the camera.
	 */
	String stratTime;
	/**
	 * Set just before the camera is launched for a DWS shot, read and cleared in compressImageDWS,
	 * and cleared again on any result that is not a successful 2500.
	 */
	boolean booClose = false, booLong = false;
	String dateImei = null, fileId = null;

	private Intent gpsServiceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.add_point);

		// init reads the "grp_code" extra and wires every button, so the views must already be
		// inflated.
		init();

		gpsServiceIntent = new Intent(getApplicationContext(), GPSService.class);
		// Starts the service only if location permission is already held; otherwise
		// onRequestPermissionsResult calls startService again after a grant.
		startService();

		// Called on the UI thread, so runOnUiThread runs this at once; it offers the settings
		// screen when location is switched off.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!LocationUtil.isLocationEnabled(AddPointUi.this)) {
					Utility.showSettings(AddPointUi.this);
				}
			}
		});

		// Used in the DWS file names and forwarded to UploadingUI as "layerCode".
		layerCode = getIntent().getStringExtra("lyrCode");

	}

	/**
	 * Starts GPSService and listens for "GPSLocationUpdates" broadcasts through
	 * LocalBroadcastManager, so only broadcasts from inside this app reach locationReceiver.
	 */
	private void startService() {
		if (PermissionUtils.checkPermissionForLocation(AddPointUi.this)) {
			startService(gpsServiceIntent);
			LocalBroadcastManager.getInstance(getApplicationContext())
					.registerReceiver(locationReceiver,
							new IntentFilter("GPSLocationUpdates"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A grant of the location permission retries startService so the GPS service starts and
		// the receiver is registered.
		if (requestCode == PermissionUtils.LOCATION) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
	 * Expects a Bundle extra "Location" holding a Parcelable Location under the same key, and
	 * skips the broadcast if either is missing. The two text fields it fills are the only place
	 * the rest of the class reads the current fix from.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("Location");
			if (bundle != null) {
				Location location = bundle.getParcelable("Location");
				if (location != null) {
					latitudeField.setText(String.valueOf(location.getLatitude()));
					longitudeField.setText(String.valueOf(location.getLongitude()));
				}
			}
		}
	};

	/**
	 * Binds the views, attaches every click handler and then sets which controls are visible for
	 * the mode.
	 */
	private void init() {

		latitudeField = (TextView) findViewById(R.id.txtLat_setPrj);
		longitudeField = (TextView) findViewById(R.id.txtLong_setPrj);

		llLongCls = (LinearLayout) findViewById(R.id.llLongCls);
		llDwsCap = (LinearLayout) findViewById(R.id.llDwsCap);

		edtAddPn = (EditText) findViewById(R.id.edtPnNw);

		btnAddPn = (Button) findViewById(R.id.btnPnAdd);
		btnCapLatlong = (Button) findViewById(R.id.btnCapLatlong);
		btnResetLatlong = (Button) findViewById(R.id.btnResetLatlong);

		tvCapLoc = (TextView) findViewById(R.id.tvCapLoc);
		btnAddPn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every photo button needs a non-blank object name and a captured point; an empty
				// tvCapLoc means Capture has not been pressed or Reset cleared it. Only then does
				// it check automatic time.
				if (edtAddPn.getText().toString().trim()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Enter Object Name ... ", Toast.LENGTH_LONG)
							.show();
				} else if (tvCapLoc.getText().toString()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Tap to Capture Lat-Long ... ",
							Toast.LENGTH_LONG).show();
				} else {
					if (checkAutoDateTime())
						openCamera();
				}

			}
		});

		btnTakeCloseView = (Button) findViewById(R.id.btnTakeCloseView);
		btnTakeCloseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edtAddPn.getText().toString().trim()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Enter Object Name ... ", Toast.LENGTH_LONG)
							.show();
				} else if (tvCapLoc.getText().toString()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Tap to Capture Lat-Long ... ",
							Toast.LENGTH_LONG).show();
				} else {
					// Checks the live fix as well as the captured point before the close shot is
					// taken.
					if (latitudeField.getText().toString()
							.equalsIgnoreCase("Latitude")) {
						Utility.showWrongLatLong(AddPointUi.this);
					} else {
						proceedTocaptureCloseImg();
					}

				}

			}
		});

		btnTakeLongView = (Button) findViewById(R.id.btnTakeLongView);

		btnTakeLongView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edtAddPn.getText().toString().trim()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Enter Object Name ... ", Toast.LENGTH_LONG)
							.show();
				} else if (tvCapLoc.getText().toString()
						.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please Tap to Capture Lat-Long ... ",
							Toast.LENGTH_LONG).show();
				} else {
					if (latitudeField.getText().toString()
							.equalsIgnoreCase("Latitude")) {
						Utility.showWrongLatLong(AddPointUi.this);
					} else {
						proceedTocaptureLongImg();
					}

				}

			}
		});

		// For DWS
		imgBtReset = (Button) findViewById(R.id.imgBtReset);

		imgBtReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				proceedTocaptureResetImg();

			}
		});

		btnProcceed = (Button) findViewById(R.id.btnProcceed);
		btnProcceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Upload needs a live fix and automatic time; proceedToDwsUpload then checks that
				// both photos exist.
				if (latitudeField.getText().toString()
						.equalsIgnoreCase("Latitude")) {
					Utility.showWrongLatLong(AddPointUi.this);
				} else {
					if (checkAutoDateTime())
						proceedToDwsUpload();
				}
			}
		});
		// The "grp_code" extra must be present, or equalsIgnoreCase is called on null. "10" shows
		// the DWS close/long controls and hides the single photo button.
		if (getIntent().getStringExtra("grp_code").equalsIgnoreCase("10")) {
			TYPE_OF_OBJECT = "DWS";
			btnAddPn.setVisibility(View.GONE);
			llLongCls.setVisibility(View.VISIBLE);
			llDwsCap.setVisibility(View.VISIBLE);
		} else {
			TYPE_OF_OBJECT = "N/A";
			btnAddPn.setVisibility(View.VISIBLE);
			llLongCls.setVisibility(View.GONE);
			llDwsCap.setVisibility(View.GONE);
		}
		btnCapLatlong = (Button) findViewById(R.id.btnCapLatlong);
		btnCapLatlong.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Freezes the live fix into AppContext.CAP_LATITUDE and CAP_LONGITUDE, which
				// compressImageDWS and createTextFile read later. For example, fields "12.97" and
				// "77.59" give the label "Captured Point is: 12.97, 77.59". With no fix yet, any
				// earlier capture is cleared instead.
				if (latitudeField.getText().toString()
						.equalsIgnoreCase("Latitude")) {
					AppContext.CAP_LATITUDE = "";
					AppContext.CAP_LONGITUDE = "";
					Utility.showWrongLatLong(AddPointUi.this);
				} else {

					btnCapLatlong.setEnabled(false);
					btnCapLatlong.setBackgroundColor(Color.parseColor("#dddddd"));
					btnCapLatlong.setTextColor(Color.parseColor("#666666"));
					btnResetLatlong.setEnabled(true);
					btnResetLatlong.setBackground(getResources().getDrawable(R.drawable.btn1_style));
					btnResetLatlong.setTextColor(Color.parseColor("#ffffff"));
					tvCapLoc.setText("Captured Point is: "
							+ latitudeField.getText().toString() + ", "
							+ longitudeField.getText().toString());
					AppContext.CAP_LATITUDE = latitudeField.getText().toString();
					AppContext.CAP_LONGITUDE = longitudeField.getText().toString();
					
				}

			}
		});
		btnResetLatlong = (Button) findViewById(R.id.btnResetLatlong);
		btnResetLatlong.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes a capture. Clearing tvCapLoc blocks the photo buttons again until a new
				// point is captured.
				btnCapLatlong.setEnabled(true);
				
				btnCapLatlong.setBackground(getResources().getDrawable(R.drawable.btn1_style));
				btnCapLatlong.setTextColor(Color.parseColor("#ffffff"));
				btnResetLatlong.setEnabled(false);
				btnResetLatlong.setBackgroundColor(Color.parseColor("#dddddd"));
				btnResetLatlong.setTextColor(Color.parseColor("#666666"));
				AppContext.CAP_LATITUDE = "";
				AppContext.CAP_LONGITUDE = "";

				tvCapLoc.setText("");
			}
		});
	}

	/**
	 * Needs both DWS photos saved. It hands their paths, the layer code and the "DWS" marker to
	 * UploadingUI, and calls finish so Back does not return here. When both are missing, only the
	 * close-picture message is shown.
	 */
	private void proceedToDwsUpload() {

		if (!latitudeField.getText().toString()
				.equalsIgnoreCase("Latitude")
				&& !longitudeField.getText().toString()
						.equalsIgnoreCase("Longitude")) {

			if (!strClosePath.equalsIgnoreCase("")
					&& !strLongPath.equalsIgnoreCase("")) {
				Intent i = new Intent();

				i.setClass(getApplicationContext(), UploadingUI.class);
				i.putExtra("FileNameClose", strClosePath);
				i.putExtra("FileNameLong", strLongPath);
				i.putExtra("layerCode", layerCode);
				i.putExtra("hasImage", true);
				i.putExtra("TYPE_OBJ_DWS", "DWS");// Set it to DWS
				startActivity(i);
				finish();
			} else {
				if (strClosePath.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please take a close picture", Toast.LENGTH_LONG)
							.show();
				} else if (strLongPath.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Please take a long picture", Toast.LENGTH_LONG)
							.show();
				}

			}
		} else {
			Utility.showWrongLatLong(AddPointUi.this);
		}

	}

	/**
	 * The button is greyed at once, but files and state are cleared only if OK is pressed.
	 * Clearing strDWSFileName makes the next capture generate a new shared base name.
	 */
	private void proceedTocaptureResetImg() {
		reset_btn_stat = false;
		imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn_grey));
		AlertDialog alertDialog = new AlertDialog.Builder(AddPointUi.this)
				.create();

		alertDialog.setTitle("Warning!");

		alertDialog
				.setMessage("This will delete currently captured information. Do you want to continue?");

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (!strClosePath.equalsIgnoreCase("")) {
					File file1 = new File(strClosePath);
					if (file1.exists()) {
						file1.delete();
					}
					strClosePath = "";
				}
				if (!strLongPath.equalsIgnoreCase("")) {
					File file1 = new File(strLongPath);
					if (file1.exists()) {
						file1.delete();
					}
					strLongPath = "";
				}
				strDWSFileName = "";
				btnProcceed.setEnabled(false);
				btnProcceed.setBackground(getResources().getDrawable(R.drawable.btn_grey));
				imgBtReset.setEnabled(false);
				imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn_grey));
				booLong = false;
				booClose = false;
			}
		});
		alertDialog.show();
	}

	/**
	 * The intent has no EXTRA_OUTPUT, so the camera returns only a thumbnail Bitmap in the "data"
	 * extra, which compressImageDWS reads. booLong tells it which path to build.
	 */
	private void proceedTocaptureLongImg() {
		if (latitudeField.getText().toString()
				.equalsIgnoreCase("Latitude")) {
			Utility.showWrongLatLong(AddPointUi.this);
		} else {
			if (strDWSFileName.equalsIgnoreCase("")) {
				strDWSFileName = getFileNameForDWS();
				System.out.println("Long FileId ::::::::: " + strDWSFileName);
			}
			createDirForFiles();
			booLong = true;
			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2500);
		}
	}

	/**
	 * Same flow as the long shot, with booClose set instead, and the same request code 2500.
	 */
	private void proceedTocaptureCloseImg() {
		if (latitudeField.getText().toString()
				.equalsIgnoreCase("Latitude")) {
			Utility.showWrongLatLong(AddPointUi.this);
		} else {
			if (strDWSFileName.equalsIgnoreCase("")) {
				strDWSFileName = getFileNameForDWS();
				System.out.println("Close FileId ::::::::: " + strDWSFileName);
			}
			createDirForFiles();
			booClose = true;
			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2500);
		}
	}

	/**
	 * Returns "<imei>_" followed by the time in yyyy-MM-dd_HH-mm-ss. Both branches give this same
	 * shape; the second reads the IMEI again.
	 */
	private String getFileNameForDWS() {
		AppContext.IMEI_NO = Utility.getImeiNo(this);
		String strImeiNo = AppContext.IMEI_NO;

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String formattedDate = null;
		if (strImeiNo != null && strImeiNo != "") {
			formattedDate = strImeiNo + "_" + df.format(c.getTime());

		} else {

			AppContext.IMEI_NO = Utility.getImeiNo(this);
			formattedDate = AppContext.IMEI_NO + "_" + df.format(c.getTime());

		}

		return formattedDate;
	}

	/**
	 * The camera writes the full image to "<base>_real.jpg" in the RTDAS folder through a
	 * FileProvider URI with authority "<package>.provider". The read-grant flag covers that URI,
	 * and AppContext.FILE_NAME keeps the base name for onActivityResult.
	 */
	private void openCamera() {
		createDirForFiles();
		stratTime = getFileName();
		AppContext.FILE_NAME = stratTime;
		Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Utility.getRTDASPath() + stratTime + "_real.jpg");
		Uri outputFileUri = FileProvider.getUriForFile(AddPointUi.this,
				getApplicationContext().getPackageName() + ".provider", file);
		imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(imageIntent, 2500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only a successful 2500 result is handled. A cancelled shot, or the date-settings result
		// (request 0), falls to the else branch and clears the pending-shot flags.
		if (requestCode == 2500 && resultCode == RESULT_OK) {
			// compressImage and createTextFile below read stratTime, so a null field is refilled
			// from AppContext.FILE_NAME first.
			if (stratTime == null) {
				stratTime = AppContext.FILE_NAME;
			}
			System.out.println("TYPE_OF_OBJECT ::: " + TYPE_OF_OBJECT);
			if (TYPE_OF_OBJECT.equalsIgnoreCase("DWS")) {
				imgBtReset.setBackground(getResources().getDrawable(R.drawable.btn1_style));
				imgBtReset.setEnabled(true);
				compressImageDWS(intent);

				// Once both DWS photos exist, uploading starts on its own by clicking Proceed,
				// which still checks the fix and automatic time.
				if (!strClosePath.equalsIgnoreCase("")
						&& !strLongPath.equalsIgnoreCase("")) {
					btnProcceed.performClick();
				}
			} else {

				// Order matters: compressImage writes "<base>.jpg" and deletes "_real.jpg", then
				// createTextFile writes "<base>.txt". UploadingUI receives the base path without
				// any extension.
				compressImage(stratTime);

				createTextFile();
				try {
					Intent i = new Intent();

					i.setClass(getApplicationContext(), UploadingUI.class);
					i.putExtra("FileName", Utility.getRTDASPath()
							+ stratTime);
					i.putExtra("hasImage", true);
					i.putExtra("TYPE_OBJ_DWS", "N/A");
					startActivity(i);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			booLong = false;
			booClose = false;
		}
	}

	/**
	 * Scales the thumbnail to fit within 400x300 while keeping its aspect ratio, using the smaller
	 * of the two ratios. For example, 160x120 gives 2.5 and 400x300, while 3000x4000 gives
	 * min(0.133, 0.075) = 0.075 and 225x300. Small images are enlarged too. The result is encoded
	 * at JPEG quality 100 and written to the close or long path.
	 */
	private void compressImageDWS(Intent data) {

		Bitmap bm = (Bitmap) data.getExtras().get("data");
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		int width = bm.getWidth();
		int height = bm.getHeight();

		int newWidth = 400;
		int newHeight = 300;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		float scale = Math.min(scaleWidth, scaleHeight);

		Matrix matrix = new Matrix();

		matrix.postScale(scale, scale);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

		try {
			if (booClose == true) {

				// Close path shape: "DWS_<gp_code>_<shared base>_<layer>_c.jpg". getGpCode queries
				// the database on each call.
				strClosePath = Utility.getRTDASPath() + "DWS_" + getGpCode()
						+ "_" + strDWSFileName + "_" + layerCode + "_c" + ".jpg";
				System.out.println("Close_Path ::: " + strClosePath);
				File file = new File(strClosePath);
				String filePath = file.getAbsolutePath();
				// Takes the parent folder from the text before the last "/" and creates it if it
				// is missing before the file is opened.
				String dirPath = filePath.substring(0,
						filePath.lastIndexOf("/"));
				File dir = new File(dirPath);

				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fileOutPutStream = new FileOutputStream(
						file);
				fileOutPutStream.write(bao.toByteArray());
				fileOutPutStream.flush();
				fileOutPutStream.close();
				booClose = false;

			}
			if (booLong == true) {

				// The long file name also carries the captured point, the live fix, "NULL" and the
				// object name. "/" in the name becomes "-", since a slash would be read as a
				// folder separator.
				strLongPath = Utility.getRTDASPath() + "DWS_" + getGpCode()
						+ "_" + strDWSFileName + "_" + layerCode + "_l"+"_"+AppContext.CAP_LATITUDE+"_"+AppContext.CAP_LONGITUDE+"_" + latitudeField.getText().toString() + "_"
						+ longitudeField.getText().toString() + "_NULL_"
						+ edtAddPn.getText().toString().trim().replace("/", "-") + ".jpg";

				System.out.println("Long_Path ::: " + strLongPath);
				File file = new File(strLongPath);

				String filePath = file.getAbsolutePath();
				String dirPath = filePath.substring(0,
						filePath.lastIndexOf("/"));
				File dir = new File(dirPath);

				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fileOutPutStream = new FileOutputStream(
						file);
				fileOutPutStream.write(bao.toByteArray());
				fileOutPutStream.flush();
				fileOutPutStream.close();
				booLong = false;

			}

			// Proceed is enabled only once both paths are set, whichever shot came last.
			if (!strClosePath.equalsIgnoreCase("")
					&& !strLongPath.equalsIgnoreCase("")) {
				btnProcceed.setEnabled(true);
				btnProcceed.setBackground(getResources().getDrawable(R.drawable.btn1_style));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The parameter shadows the field. The camera must have written "<base>_real.jpg"; decodeFile
	 * returns null when it cannot read the file. Scaling matches compressImageDWS, at most 400x300
	 * with the aspect ratio kept.
	 */
	private void compressImage(String stratTime) {
		if (stratTime == null) {
			stratTime = AppContext.FILE_NAME;
		}
		Bitmap bm = BitmapFactory.decodeFile(Utility.getRTDASPath() + stratTime
				+ "_real.jpg");
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		int width = bm.getWidth();
		int height = bm.getHeight();

		int newWidth = 400;
		int newHeight = 300;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		float scale = Math.min(scaleWidth, scaleHeight);

		Matrix matrix = new Matrix();

		matrix.postScale(scale, scale);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

		File file;
		try {
			file = new File(Utility.getRTDASPath() + stratTime + ".jpg");
			FileOutputStream fileOutPutStream = new FileOutputStream(file);
			fileOutPutStream.write(bao.toByteArray());
			fileOutPutStream.flush();
			fileOutPutStream.close();

			// The full-size original is deleted only after the scaled copy is written, so an
			// IOException leaves the original in place.
			new File(Utility.getRTDASPath() + stratTime + "_real.jpg").delete();

		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	private void createTextFile() {
		// The "latlong" extra is written into the record as it is, with no parsing.
		String strLatLong = getIntent().getExtras().getString("latlong");
		String strCurrentLatLong = AppContext.CAP_LATITUDE + "|"+AppContext.CAP_LONGITUDE;

		String strTime = stratTime;
		String strFileName;

		if (strTime != null) {
			strFileName = strTime;
		} else {
			strTime = AppContext.FILE_NAME;
			strFileName = AppContext.FILE_NAME;
		}

		// File name layout: <imei>_<date>_<time>^<layer>_PN
		String strImeiNo = strTime.substring(0, strTime.indexOf("_"));
		// With strTime "A_D_T^L_PN", this gives IMEI "A", date "D", time "T" and table name
		// "A_D_T". Neither time pattern contains "_", so the split holds only if the IMEI has no
		// "_" either.
		String strDateTime = strTime.substring(strTime.indexOf("_") + 1,
				strTime.length());
		String strClickDate = strDateTime.substring(0, strDateTime.indexOf("_"));
		String strTimePart = strDateTime.substring(
				strDateTime.indexOf("_") + 1, strDateTime.length());
		String strClickTime = strTimePart.substring(0, strTimePart.indexOf("^"));
		String strBasemapTableName = strFileName.substring(0,
				strFileName.indexOf("^"));
		try {
			FileWriter fstream = new FileWriter(Utility.getRTDASPath()
					+ strFileName + ".txt");
			BufferedWriter out1 = new BufferedWriter(fstream);

			// This writes one pipe-separated record: IMEI, table name, captured latitude, captured
			// longitude, the "latlong" extra, layer code, object name, gp_code, date, time and the
			// fixed "PN|A|N/A". strCurrentLatLong already contains a "|", so latitude and
			// longitude take separate fields. Fields are joined by position only, so their order
			// is the record's format. Tabs, line breaks and "|" in the name become spaces so the
			// record stays on one line and keeps its fields.
			out1.write(strImeiNo + "|" + strBasemapTableName + "|" + strCurrentLatLong + "|" + strLatLong + "|" + getIntent().getExtras()
					.getString("lyrCode") + "|" + edtAddPn.getText().toString().replaceAll("[\\t\\n\\r|]+", " ") + "|" + getGpCode() + "|"
					+ strClickDate + "|" + strClickTime + "|PN|A|N/A");

			// Logs the same record that was written to the file.
			Log.d("BASEMAP_PN_DATA : " ,strImeiNo + "|" + strBasemapTableName + "|" + strCurrentLatLong + "|" + strLatLong + "|" + getIntent().getExtras()
					.getString("lyrCode") + "|" + edtAddPn.getText().toString().replaceAll("[\\t\\n\\r|]+", " ") + "|" + getGpCode() + "|"
					+ strClickDate + "|" + strClickTime + "|PN|A|N/A");
			out1.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After the default Back handling, it deletes any saved DWS photos so unsent shots do not stay
	 * on storage. Files from the single-photo mode are left alone.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (!strClosePath.equalsIgnoreCase("")) {
			File file1 = new File(strClosePath);
			if (file1.exists()) {
				file1.delete();
			}
			strClosePath = "";
		}
		if (!strLongPath.equalsIgnoreCase("")) {
			File file1 = new File(strLongPath);
			if (file1.exists()) {
				file1.delete();
			}
			strLongPath = "";
		}
	}

	/**
	 * Reads every gp_code row from userlogin and returns the first. With no rows the array has
	 * length zero and myData[0] throws ArrayIndexOutOfBoundsException. The database is opened and
	 * closed on every call.
	 */
	private String getGpCode() {
		String[][] myData = null;
		UserDataHelper dbHelper = new UserDataHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String myQuery = "select gp_code from userlogin";

		Cursor cursor = db.rawQuery(myQuery, null);
		int cursorCount = cursor.getCount();

		myData = new String[cursorCount][1];
		if (cursor.moveToFirst()) {
			int i = 0;
			do {
				String rsGpCode = cursor.getString(0);

				myData[i][0] = rsGpCode;

				i++;
			} while (cursor.moveToNext());

		}
		cursor.close();
		db.close();

		return myData[0][0];

	}

	/**
	 * Returns "<imei>_<yyyy-MM-dd_HH-mm-ss>^<lyrCode>_PN". The "^" and "_" separators are what
	 * createTextFile splits on. The time comes from one Calendar, so every format call gives the
	 * same second. fileId and dateImei keep the same value without the suffix.
	 */
	private String getFileName() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String formattedDate = null;

		AppContext.IMEI_NO = Utility.getImeiNo(this);
		String strImeiNo = AppContext.IMEI_NO;
		fileId = strImeiNo + "_" + df.format(c.getTime());
		dateImei = strImeiNo + "_" + df.format(c.getTime());

		if (strImeiNo != null && strImeiNo != "") {
			formattedDate = strImeiNo + "_" + df.format(c.getTime()) + "^"
					+ getIntent().getExtras().getString("lyrCode") + "_PN";
		} else {

			AppContext.IMEI_NO = Utility.getImeiNo(this);
			formattedDate = AppContext.IMEI_NO + "_" + df.format(c.getTime())
					+ "^" + getIntent().getExtras().getString("lyrCode")
					+ "_PN";
		}

		return formattedDate;
	}

	/**
	 * Returns the imei_no of the last row in userlogin, or null when the table is empty.
	 */
	private String getImeiNo() {

		UserDataHelper dbHelper = new UserDataHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String myQuery = "select imei_no from userlogin";
		String rsImeiNo = null;

		Cursor cursor = db.rawQuery(myQuery, null);
		if (cursor.moveToFirst()) {
			do {
				rsImeiNo = cursor.getString(0);
			} while (cursor.moveToNext());

		}
		cursor.close();
		db.close();

		return rsImeiNo;

	}

	/**
	 * Creates the RTDAS folder when it is missing. If it cannot be written, it shows a toast and
	 * finishes the activity.
	 */
	private void createDirForFiles() {
		try {

			File file = new File(Utility.getRTDASPath());
			if (!file.exists())
				file.mkdirs();

			File file1 = new File(Utility.getRTDASPath());
			if (!file1.exists())
				file1.mkdirs();

			if (!(file.canWrite() && file1.canWrite())) {
				Toast.makeText(getApplicationContext(), "No SD Card Found",
						Toast.LENGTH_LONG).show();
				finish();
			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "No SD Card Found",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * File names and the text record take their time from the device clock, so captures are
	 * refused while automatic time is off. Android 4.2 and later read Settings.Global; older
	 * versions read Settings.System; a missing value counts as off. It returns false as soon as
	 * the dialog is shown, so the user must press the button again after turning automatic time
	 * on.
	 */
	private boolean checkAutoDateTime() {
		System.out.println("here....................................................");
		int currentapiVersion = Build.VERSION.SDK_INT;

		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			System.out.println("here...................................................."+ currentapiVersion);
			if (Settings.Global.getInt(getContentResolver(),
					Settings.Global.AUTO_TIME, 0) == 0) {

				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();

				alertDialog.setTitle("Error");

				alertDialog
						.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");

				alertDialog.setButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivityForResult(
										new Intent(Settings.ACTION_DATE_SETTINGS),
										0);
								dialog.cancel();
							}
						});

				alertDialog.setButton2("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				alertDialog.setCancelable(false);
				alertDialog.show();
				return false;
			}
		} else {
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.AUTO_TIME, 0) == 0) {

				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();

				alertDialog.setTitle("Error");

				alertDialog
						.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");

				alertDialog.setButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivityForResult(
										new Intent(Settings.ACTION_DATE_SETTINGS),
										0);
								dialog.cancel();
							}
						});

				alertDialog.setButton2("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				alertDialog.setCancelable(false);
				alertDialog.show();
				return false;
			}
		}
		return true;

	}

}
