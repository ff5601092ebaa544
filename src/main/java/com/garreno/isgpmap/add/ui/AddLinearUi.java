/*
 * Records a line feature, such as a drain, canal, wall or irrigation line, as a series of GPS
 * points plus one photo, then hands both to RemarksAddUi. A GPS service sends fixes over a local
 * broadcast, and the receiver keeps the latest fix and, while capture is on, appends each one to
 * lstLatLong. The start button toggles capture: the first press clears the points and builds a
 * base file name, and the second checks the names and point count, joins the points, then either
 * opens the camera or moves on if the photo already exists. The camera result is scaled down and
 * saved under the same base name, and the next screen opens once capture has stopped.
 */
package com.garreno.isgpmap.add.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddLinearUi extends Activity implements View.OnClickListener, Runnable {

	Button btnStart, btnFc, btnCapPic;
	EditText edtObjNm, edtObjToNm;
	/**
	 * True from the first press of the start button until a stop with enough points or a back
	 * press; the receiver reads it on each broadcast to decide whether to record the fix.
	 */
	volatile Boolean booCheckStart = false;

	/**
	 * Captured points, each stored as "latitude~longitude".
	 */
	List<String> lstLatLong = new ArrayList<String>();
	/**
	 * The points joined with "^" when capture stops; passed on as the latLong extra and stored in
	 * AppContext.latLong.
	 */
	String latLong = "";

	/**
	 * stratTime holds the base file name from getFileName(), shared by the photo and the text file
	 * of one capture.
	 */
	String lstItemLat, lstItemLong, stratTime;

	/**
	 * Latest fix as strings; both stay empty until the first broadcast with a location, and the
	 * button handlers check for that before adding a point.
	 */
	String latitude = "", longitude = "";
	
	private Intent gpsServiceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_linear);
		init();
		
		// The intent is kept in a field so startService() can run again after a permission grant.
		gpsServiceIntent = new Intent(getApplicationContext(), GPSService.class);
		startService();

		// Ask the user to turn GPS on if it is off
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!LocationUtil.isLocationEnabled(AddLinearUi.this)) {

					Utility.showSettings(AddLinearUi.this);

				}
			}
		});

		// Every read of lyrCode assumes the launching intent carries extras with that key; the
		// layer code drives the button label, the file name and the extra passed to the next
		// screen.
		System.out.println("AddLinearUi : Layer code through Intent :::: "
				+ getIntent().getExtras().getString("lyrCode"));
	}
	
	/**
	 * Without location permission nothing starts here; onRequestPermissionsResult calls this again
	 * once permission is granted. The inner call is the Context.startService(Intent) overload, not
	 * this method.
	 */
	private void startService() {
		if (PermissionUtils.checkPermissionForLocation(this)) {
			startService(gpsServiceIntent);
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdates"));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the location request is handled. A grant starts the service and registers the receiver.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the flag stops any later broadcast from being recorded as a point.
		this.booCheckStart = false;
	}

	private void init() {
		btnStart = (Button) findViewById(R.id.btnStartLatLong_new);

		// Button label depends on the layer type.
		if (getIntent().getExtras().getString("lyrCode")
				.equalsIgnoreCase("KD")
				|| getIntent().getExtras().getString("lyrCode")
				.equalsIgnoreCase("PD") || getIntent().getExtras()
				.getString("lyrCode").equalsIgnoreCase("CNL")) {
			btnStart.setText("Start Capturing Drain/Canal");
		} else if (getIntent().getExtras().getString("lyrCode")
				.equalsIgnoreCase("GPW")) {
			btnStart.setText("Start Capturing Boundary Wall");
		} else if (getIntent().getExtras().getString("lyrCode")
				.equalsIgnoreCase("IC")) {
			btnStart.setText("Start Capturing Irrigation");
		}

		btnFc = (Button) findViewById(R.id.btnFc);
		btnCapPic = (Button) findViewById(R.id.btnCapture);

		btnStart.setOnClickListener(this);
		btnFc.setOnClickListener(this);
		btnCapPic.setOnClickListener(this);

		edtObjNm = (EditText) findViewById(R.id.edtObjNmLn);
		edtObjToNm = (EditText) findViewById(R.id.edtObjToNm);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btnStartLatLong_new) {

				// The first press starts a capture; the second press tries to finish it.
				if (this.booCheckStart == false) {

					this.booCheckStart = true;
					// A new capture starts from no points.
					lstLatLong.clear();
					latLong = "";

					// The base file name is fixed at start, so its timestamp marks when capture
					// began.
					this.stratTime = getFileName();

					btnStart.setText("Stop");
					btnFc.setVisibility(View.INVISIBLE);
					btnCapPic.setVisibility(View.VISIBLE);
					
					// Add into list
					// No point is taken before the first fix.
					if (!latitude.equals("") && !lstLatLong.contains(latitude+"~"+longitude)) {
						Toast.makeText(getApplicationContext(), latitude+"~"+longitude, Toast.LENGTH_LONG).show();
						lstLatLong.add(latitude+"~"+longitude);
					}

				} else if (this.booCheckStart == true) {

					// An empty form name returns here with a message; an empty to name shows a
					// message and, being part of the same else-if chain, also skips the rest.
					if (edtObjNm.getText().toString().trim()
							.equalsIgnoreCase("")) {
						Toast.makeText(getApplicationContext(),	"Please Enter Form Name...", Toast.LENGTH_LONG).show();
						return;

					} else if (edtObjToNm
							.getText().toString().trim()
							.equalsIgnoreCase("")) {
						Toast.makeText(getApplicationContext(),	"Please Enter To Name...", Toast.LENGTH_LONG).show();

					} else if (lstLatLong.size() > 2) {

						this.booCheckStart = false;

						
						for (int i = 0; i < lstLatLong.size(); i++) {
							// Example: points "1~2", "3~4" and "5~6" give "1~2^3~4^5~6^", and the
							// substring below drops the trailing "^".
							latLong += lstLatLong.get(i) + "^";
						}

						// Objects Latitude, Longitude etc
						latLong = latLong.substring(0, latLong.length() - 1);
						
						AppContext.latLong = latLong;

						// Falls back to the name saved in AppContext.FILE_NAME by openCamera()
						// when the field is null.
						String stratTime = this.stratTime;
						if (stratTime == null) {
							stratTime = AppContext.FILE_NAME;
						}

						File f = new File(Utility.getRTDASPath() + stratTime
								+ ".jpg");

						// With no scaled photo yet, capture is already off, so onActivityResult
						// opens the next screen once the photo is saved.
						if (!f.exists()) {
							// take the photo first
							openCamera();

						} else {
							Log.d("LatLong: ", latLong);

							Intent in = new Intent();
							in.setClass(getApplicationContext(), RemarksAddUi.class);
							in.putExtra("FileName", Utility.getRTDASPath()+ stratTime);
							in.putExtra("hasImage", true);
							in.putExtra("from", edtObjNm.getText().toString()
									.trim());
							in.putExtra("to", edtObjToNm
									.getText().toString().trim());
							in.putExtra("latLong", latLong);
							in.putExtra("lyrCode", getIntent().getExtras().getString("lyrCode"));
							startActivity(in);

							finish();
						}

					} else {
						Toast.makeText(getApplicationContext(),	"Please capture Latitudes, Longitiude again", Toast.LENGTH_LONG).show();
					}
				}

		} else if (id == R.id.btnCapture) {
				openCamera();

		} else if (id == R.id.btnFc) {
				if (booCheckStart == true) {

					// Add into list
					// No point is taken before the first fix.
					if (!latitude.equals("") && !lstLatLong.contains(latitude+"~"+longitude)) {
						Toast.makeText(getApplicationContext(), latitude+"~"+longitude, Toast.LENGTH_LONG).show();
						lstLatLong.add(latitude+"~"+longitude);
					}
				}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2500 is the request code used by openCamera(); a camera result other than RESULT_OK
		// leaves the screen unchanged.
		if (requestCode == 2500 && resultCode == RESULT_OK) {

			if (this.stratTime == null) {
				stratTime = AppContext.FILE_NAME;
			}
			compressImage(stratTime);

			System.out.println("booCheckStart....................."
					+ this.booCheckStart);
			// A photo taken through the capture button while capture is still on keeps the user
			// here; the next screen opens only when the photo was taken for a stopped capture.
			if (this.booCheckStart == false) {
				Intent in = new Intent();
				in.setClass(getApplicationContext(), RemarksAddUi.class);
				in.putExtra("FileName", Utility.getRTDASPath() + stratTime);
				in.putExtra("hasImage", true);
				in.putExtra("from", edtObjNm.getText().toString().trim());
				in.putExtra("to", edtObjToNm.getText().toString().trim());
				in.putExtra("latLong", latLong);
				in.putExtra("lyrCode", getIntent().getExtras().getString("lyrCode"));
				startActivity(in);

				finish();
			}
		}
	}

	/**
	 * Turns the full-size camera file <name>_real.jpg into <name>.jpg scaled to fit inside
	 * 400x300, then removes the full-size file.
	 */
	private void compressImage(String fileName) {

		if (fileName == null) {
			fileName = AppContext.FILE_NAME;
		}

		Bitmap bitmap, newBitmap;
		bitmap = BitmapFactory.decodeFile(Utility.getRTDASPath() + fileName + "_real.jpg");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = (float) 400 / width;
		float scaleHeight = (float) 300 / height;
		// One factor for both axes keeps the aspect ratio. Example: 4000x3000 gives 0.1 and 0.1,
		// so 400x300; 3000x4000 gives 0.133 and 0.075, so 0.075 and 225x300.
		scaleHeight = Math.min(scaleWidth, scaleHeight);
		scaleWidth = scaleHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		newBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, width, height, matrix, false);

		// JPEG at quality 100, so the drop in size comes from scaling alone.
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		try {

			File f = new File(Utility.getRTDASPath() + fileName + ".jpg");

			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bos.toByteArray());
			fos.flush();
			fos.close();

			// Delete REAL Image
			File file = new File(Utility.getRTDASPath() + fileName + "_real.jpg");
			// Reached only after the scaled file was written, so an IOException keeps the
			// full-size file.
			file.delete();

		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Makes sure the capture folder exists and is writable, closing the screen with a message
	 * otherwise, then starts the camera writing to <stratTime>_real.jpg.
	 */
	private void openCamera() {

		try {

			File file = new File(Utility.getRTDASPath());
			if (!file.exists())
				file.mkdirs();

			file = new File(Utility.getRTDASPath());
			if (!file.exists())
				file.mkdirs();

			if (!file.canWrite()) {

				Toast.makeText(getApplicationContext(), "No SD Card Found",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (Exception ex) {

			Toast.makeText(getApplicationContext(), "No SD Card Found",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Stored globally so onActivityResult and the stop branch can still find the name when
		// stratTime is null.
		AppContext.FILE_NAME = stratTime;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Utility.getRTDASPath() + stratTime + "_real.jpg");
		// The camera app gets a content URI through the FileProvider
		Uri outputFileUri = FileProvider.getUriForFile(AddLinearUi.this,
				getApplicationContext().getPackageName() + ".provider",
				file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The result comes back to onActivityResult with request code 2500.
		startActivityForResult(intent, 2500);
	}

	private String getFileName() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

		String fileName = "";
		// fileName: IMEI_yyyy-MM-dd_HH-mm-ss^LayerCode_OP

		String strIMEINo = getImeiNo();

		// Both branches build the same IMEI_yyyy-MM-dd_HH-mm-ss^lyrCode_OP pattern; the first also
		// stores a fresh read of the IMEI in AppContext.IMEI_NO.
		if (strIMEINo == null || strIMEINo == "") {
			AppContext.IMEI_NO = getImeiNo();

			fileName = AppContext.IMEI_NO
					+ "_"
					+ sdf.format(cal.getTime())
					+ "^"
					+ getIntent().getExtras().getString("lyrCode")
					+ "_OP";
			return fileName;

		} else {
			fileName = strIMEINo + "_" + sdf.format(cal.getTime()) + "^"
					+ getIntent().getExtras().getString("lyrCode") + "_OP";
			return fileName;

		}
	}

	// IMEI NO
	private String getImeiNo() {

		// Every userlogin row is read and the last row's imei_no is kept; with no rows the result
		// is an empty string.
		UserDataHelper udh = new UserDataHelper(AddLinearUi.this);
		SQLiteDatabase db = udh.getReadableDatabase();

		String qry = "select imei_no from " + "userlogin";

		Cursor cur = db.rawQuery(qry, null);
		String imei = "";

		if (cur.moveToFirst()) {
			do {

				imei = cur.getString(0);

			} while (cur.moveToNext());
		}

		cur.close();
		db.close();

		return imei;
	}

	/**
	 * Writes <base name>.txt holding one pipe-separated record. The base name is split at its
	 * first two "_" and at "^": for IMEI_D_T^KD_OP the IMEI is IMEI, the date D and the time T,
	 * and the FID part is everything before "^".
	 */
	private void createTextFile(String distance) {

		String stratTime, strFileName;

		if (this.stratTime == null) {
			stratTime = AppContext.FILE_NAME;
			strFileName = AppContext.FILE_NAME;
		} else {
			stratTime = this.stratTime;
			strFileName = this.stratTime;
		}

		String tmpStratTime = stratTime;

		String strIMEINo = tmpStratTime.substring(0, tmpStratTime.indexOf("_"));
		tmpStratTime = tmpStratTime.substring(tmpStratTime.indexOf("_") + 1, tmpStratTime.length());

		String strDate = tmpStratTime.substring(0, tmpStratTime.indexOf("_"));
		tmpStratTime = tmpStratTime.substring(tmpStratTime.indexOf("_") + 1, tmpStratTime.length());

		String strTime = tmpStratTime.substring(0, tmpStratTime.indexOf("^"));
		String strRecType = getIntent().getExtras().getString("lyrCode");
		// The record always carries file type OP and record flag A, matching the _OP suffix of the
		// base name.
		String strFLTYPE = "OP";
		String strRECFLAG = "A";

		String strFidFileName = strFileName.substring(0, strFileName.indexOf("^"));

		try {

			FileWriter fstream = new FileWriter(Utility.getRTDASPath()
					+ strFileName + ".txt");
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(strIMEINo + "|" + strFidFileName + "|" + distance + "|"
					+ strRecType + "|" + edtObjNm.getText().toString() + "|"
					+ getGpCode() + "|" + strDate + "|" + strTime + "|"
					+ strFLTYPE + "|" + strRECFLAG + "|" + "N/A");
			out.close();

		} catch (Exception e) {

		}

	}

	private String getGpCode() {

		// Returns the gp_code of the first userlogin row, so the table must hold at least one row.
		UserDataHelper udh = new UserDataHelper(AddLinearUi.this);
		SQLiteDatabase db = udh.getReadableDatabase();

		String qry = "select gp_code from " + "userlogin";

		Cursor cur = db.rawQuery(qry, null);
		String gpCode[][];

		gpCode = new String[cur.getCount()][1];

		if (cur.moveToFirst()) {
			int k = 0;
			do {
				gpCode[k][0] = cur.getString(0);
				k++;
			} while (cur.moveToNext());
		}

		cur.close();
		db.close();

		return gpCode[0][0];
	}

	/**
	 * Takes the Location parcelable from the "Location" bundle of each "GPSLocationUpdates"
	 * broadcast. While capture is on, every fix is appended, with no duplicate check, unlike the
	 * two button paths.
	 */
	private BroadcastReceiver locationReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getBundleExtra("Location");
			if (b != null) {
				Location lastKnownLocation = b.getParcelable("Location");
				Log.v("location",String.valueOf(lastKnownLocation));
				if (lastKnownLocation != null) {
					latitude =  String.valueOf(lastKnownLocation.getLatitude());
					longitude = String.valueOf(lastKnownLocation.getLongitude());
					if (booCheckStart) {
						lstLatLong.add(latitude + "~" + longitude);
					}
				}
			}
		}
	};
	
	@Override
	public void run() {
	}
}
