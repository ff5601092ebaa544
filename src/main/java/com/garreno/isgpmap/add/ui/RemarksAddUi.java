/*
 * Lets the user add two measurements, a maintaining office and remarks to an image, then writes
 * them as one pipe-separated text record and hands over to UploadingUI. onCreate builds the views
 * in init, which reads the FileName, lyrCode, latLong, from and to intent extras, and then fills
 * the office spinner from the local tab_maintain_by table. The upload button checks the two
 * measurement fields, then checkAutoDateTime, and only then calls createTxtFile. For KD, PD and
 * CNL layers the fields only need to be non-blank; other layers go through the range checks in
 * validate. Backing out, or confirming the missing-location dialog, deletes the .jpg and .mp3
 * files named after FileName.
 */
package com.garreno.isgpmap.add.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.UserDataHelper;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RemarksAddUi extends Activity
{
	/**
	 * Today's day of month, zero-based month and year, read once in init.
	 */
	private int date;
	private int month;
	private int yearPick;
	
	private ImageView imgPrev;
	private TextView latitudeField=null;
	private TextView longitudeField=null;
	private String strToday="";
	private String strExpdate="";
	private EditText edtRemarks;
	private Button btnUpload;
	/**
	 * Last path segment of the FileName extra. init sets it and onBackPressed uses it to find the
	 * _real.jpg file; createTxtFile works from its own local copy instead.
	 */
	private String fileid="";
	private String expdate="";
	
	/**
	 * Text of the selected office. It stays null until the spinner reports a selection, and string
	 * concatenation writes a null here into the record as the text null.
	 */
	String spnValueMain;
	private Spinner spnMaintain;
	private EditText edtWidth;
	private EditText edtCar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remarks_add_lin);
		init();
		selectMainTain();
	}
	
	/**
	 * Copies every offc_name row into a one-column array sized by the cursor count, so an empty
	 * table gives an empty spinner. Cursor and database are both closed before the spinner is
	 * filled.
	 */
	private void selectMainTain() 
	{
		int index = 0;
		SQLiteDatabase myDb = new UserDataHelper(this).getReadableDatabase();
		Cursor c = myDb.rawQuery("select offc_name from " + "tab_maintain_by", null);
		String msgResult[][] = new String[c.getCount()][1];
		if (c.moveToFirst()) 
		{
			do
			{
				msgResult[index][0] = c.getString(0);
				index++;
			} while (c.moveToNext());
		}
		c.close();
		myDb.close();
		addDataToMaintainSpn(msgResult);
	}
	
	private void addDataToMaintainSpn(String msgResult[][])
	{
		String[] items = new String[msgResult.length];
		int index = 0;
		for (int i = 0; i < items.length; i++)
		{
			items[index] = msgResult[i][0];
			index++;
		}
		// A Spinner selects its first item when laid out, which fires onItemSelected, so
		// spnValueMain is set without user action whenever the list has items.
		spnMaintain.setAdapter(new MyAdapter(RemarksAddUi.this, R.layout.custom, items));
		spnMaintain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position,long arg3)
			{
				spnValueMain = spnMaintain.getItemAtPosition(position).toString();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
	}
	
	/**
	 * Draws both the closed spinner and its drop-down rows with the custom layout, taking the text
	 * from the array passed in.
	 */
	public class MyAdapter extends ArrayAdapter<String>
	{
		String[] dataArray;
		
		public MyAdapter(Context context, int view, String[] items)
		{
			super(context, view, items);
			dataArray = items;
		}
		
		/**
		 * Inflates a new row on each call rather than reusing convertView. The blue colour is
		 * replaced by the black set right after it, so rows show black text at size 20 sp.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.custom, parent, false);
			TextView label = (TextView) row.findViewById(R.id.tvLanguage);
			label.setText(dataArray[position]);
			label.setTextColor(Color.rgb(75, 180, 225));
			label.setTextSize(20);
			label.setTextColor(Color.BLACK);
			return row;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) 
		{
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}
	}
	
	private void init()
	{
		// Keeps only what follows the last slash: a/b/name gives name. With no slash, lastIndexOf
		// returns -1 and the whole string is kept.
		fileid=getIntent().getExtras().getString("FileName").substring((getIntent().getExtras().getString("FileName").lastIndexOf("/"))+1, getIntent().getExtras().getString("FileName").length());
		
		imgPrev=(ImageView) findViewById(R.id.imgPrevM);
		
		edtWidth=(EditText) findViewById(R.id.edtWidth);
		edtCar=(EditText) findViewById(R.id.edtCar);
		
		edtRemarks=(EditText) findViewById(R.id.edtremarksacti);
		spnMaintain=(Spinner) findViewById(R.id.spnMaintain);
		
		// The image is expected at the FileName path plus .jpg. decodeFile returns null if the
		// file cannot be read, which leaves the preview empty.
		String fname=getIntent().getExtras().getString("FileName")+".jpg";
		System.out.println("File path : "+getIntent().getExtras().getString("FileName"));

		Bitmap bmp = BitmapFactory.decodeFile(fname);
		imgPrev.setImageBitmap(bmp);

		latitudeField = (TextView) findViewById(R.id.txtLatactirem);
		longitudeField =(TextView) findViewById(R.id.txtLongactirem);

		Calendar c1 = Calendar.getInstance();
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		strToday = sdf1.format(c1.getTime());
		
		btnUpload=(Button) findViewById(R.id.btnActivityupload);
		final Calendar c3 = Calendar.getInstance();
		date=c3.get(Calendar.DAY_OF_MONTH);
		month=c3.get(Calendar.MONTH);
		yearPick=c3.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1. Day and month are not zero-padded.
		strExpdate=date+"-"+(month+1)+"-"+yearPick;

		btnUpload.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// These three layer codes, compared ignoring case, skip validate and only need
				// both fields non-blank, so the numeric limits apply only to other layers. Every
				// path here needs the lyrCode extra to be present.
				if(getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL"))
				{
					if(edtWidth.getText().toString().trim().equalsIgnoreCase(""))
					{
						edtWidth.requestFocus();
						Toast.makeText(getApplicationContext(), "Please Enter Valid Depth (in meter) Before Proceeding", Toast.LENGTH_LONG).show();
					}
					else if(edtCar.getText().toString().trim().equalsIgnoreCase(""))
					{
						edtCar.requestFocus();
						if(getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL"))
						{
							Toast.makeText(getApplicationContext(), "Please Enter Valid Width (in meter) Before Proceeding", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Please Enter Valid Inner Width (in meter) Before Proceeding", Toast.LENGTH_LONG).show();
						}
					}
					else if(checkAutoDateTime())
					{
						// The record is written only once auto time is on. Otherwise
						// checkAutoDateTime has shown its dialog, and the user must press the
						// button again.
						createTxtFile();
					}
				}
				else
				{
					// validate returns the literal Done when all checks pass; any other string is
					// the message to show.
					String msg = validate();
					if (msg.equalsIgnoreCase("Done"))
					{
						if(checkAutoDateTime())
						{
							createTxtFile();
						}
					}
					else
					{
						showException(msg);
					}
				}
			}
		});

		// Relabels the fields for the same three layer codes: edtWidth reads as Depth, and edtCar
		// as Width or Inner Width. Other layers keep the layout's own labels.
		if(getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("KD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("PD") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL"))
		{
			TextView txt=(TextView) findViewById(R.id.txtWidth);
			txt.setText("Depth (in meter)* : ");
			
			if(getIntent().getExtras().getString("lyrCode").equalsIgnoreCase("CNL"))
			{
				TextView txtIn=(TextView) findViewById(R.id.txtCar);
				txtIn.setText("Width (in meter)* : ");
			}
			else
			{
				TextView txtIn=(TextView) findViewById(R.id.txtCar);
				txtIn.setText("Inner Width (in meter)* : ");
			}
		}
	}
	
	/**
	 * Modal error dialog that can only be closed with its Ok button.
	 */
	private void showException(String msg) 
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(msg);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	/**
	 * Checks run in a fixed order, the first failure wins and focus moves to that field. The order
	 * is: formation width (edtCar) blank, pavement width (edtWidth) blank, either one above 100,
	 * then formation narrower than pavement. Text that is not a number makes parseDouble throw,
	 * and the catch turns that into the matching valid-data message.
	 */
	private String validate() 
	{
		
		try {
			if(edtCar.getText().toString().trim().length()<=0)
			{
				edtCar.requestFocus();
				return "Plese Enter Valid Data for Formation Width";
			}
		} catch (Exception e) {
			edtCar.requestFocus();
			return "Plese Enter Valid Data for Formation Width";
		}
		try 
		{
			if(edtWidth.getText().toString().trim().length()<=0){
				edtWidth.requestFocus();
				return "Plese Enter Valid Data for pavement width ";
			}
		} catch (Exception e) {
			edtWidth.requestFocus();
			return "Plese Enter Valid Data for pavement width ";
		}
		
		try {
			// The limit is exclusive: 100 passes and 100.5 fails.
			if(edtCar.getText().toString().trim().length()>0 && (Double.parseDouble(edtCar.getText().toString().trim())) >100){
				edtCar.requestFocus();
				return "Formation Width can not be more than 100 ";
			}
		} catch (Exception e) {
			edtCar.requestFocus();
			return "Plese Enter Valid Data for Formation Width";
		}
		
		try 
		{
			if(edtWidth.getText().toString().trim().length()>0 && (Double.parseDouble(edtWidth.getText().toString().trim())) >100){
				edtWidth.requestFocus();
				return "Pavement width can not be more than 100 ";
			}
		} catch (Exception e) {
			edtWidth.requestFocus();
			return "Plese Enter Valid Data for pavement width ";
		}
		
		try {
			// Example: formation 12 with pavement 15 fails because 12 < 15; equal values such as
			// 15 and 15 pass.
			if(edtWidth.getText().toString().trim().length()>0 && edtCar.getText().toString().trim().length()>0 && (Double.parseDouble(edtCar.getText().toString().trim())) < (Double.parseDouble(edtWidth.getText().toString().trim()))){
				edtWidth.requestFocus();
				return "Pavement width is not more than Formation Width";
			}
		} catch (Exception e) {
			edtWidth.requestFocus();
			return "Plese Enter Valid Data for Pavement width ";
		}
		return "Done";
	}

	private void createTxtFile()
	{
		// Both locals hold the same last path segment of FileName and shadow the fileid field.
		String fileid=getIntent().getExtras().getString("FileName").substring((getIntent().getExtras().getString("FileName").lastIndexOf("/"))+1, getIntent().getExtras().getString("FileName").length());
		String fileName=getIntent().getExtras().getString("FileName").substring((getIntent().getExtras().getString("FileName").lastIndexOf("/"))+1, getIntent().getExtras().getString("FileName").length());				

		if(fileid==null || fileName==null)
		{
			fileid=AppContext.FILE_NAME;
			fileName=AppContext.FILE_NAME;
		}

		// The last path segment must hold two underscores and then a caret, or these substring
		// calls throw before the try below. For "D1_T2_G3^x" this gives strIMEINo "D1", strDate
		// "T2" and strTime "G3", and precode is "D1_T2_G3".
		String strIMEINo=fileid.substring(0, fileid.indexOf("_"));
		String strDateTime=fileid.substring(fileid.indexOf("_")+1,fileid.length());
		String strDate=strDateTime.substring(0, strDateTime.indexOf("_"));
		String strTimePart=strDateTime.substring(strDateTime.indexOf("_")+1,strDateTime.length());
		String strTime=strTimePart.substring(0, strTimePart.indexOf("^"));

		String precode=fileName.substring(0, fileName.indexOf("^"));
		String latlong=getIntent().getExtras().getString("latLong");

		// An empty latLong extra falls back to the shared AppContext.latLong value; the extra
		// itself must not be null.
		if(latlong.equalsIgnoreCase(""))
		{
			latlong=AppContext.latLong;
		}

		try
		{
			// With no location or layer code, no record is written. Confirming the dialog deletes
			// the .mp3 and .jpg beside FileName and closes the screen, and any failure there is
			// ignored.
			if(latlong.equalsIgnoreCase("") || getIntent().getExtras().getString("lyrCode").equalsIgnoreCase(""))
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Information");
				alertDialog.setMessage("Location Information Not Available.\nPlease Upload data again");
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
						try
						{
							File fil=new File(getIntent().getExtras().getString("FileName")+".mp3");
							fil.delete();
							fil=new File(getIntent().getExtras().getString("FileName")+".jpg");
							fil.delete();
							finish();
						}
						catch (Exception e) 
						{

						}
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
			else
			{
				// The record file is the FileName segment plus .txt, inside the directory from
				// Utility.getRTDASPath. FileWriter replaces any earlier file of that name.
				FileWriter fw = new FileWriter(Utility.getRTDASPath()+ fileName + ".txt");
				BufferedWriter txtwrite = new BufferedWriter(fw);

				String remrk;
				// Runs of tabs and line breaks become one space so the record stays on one line.
				// Remarks that are blank after that become N/A, while other remarks are kept
				// untrimmed.
				if(edtRemarks.getText().toString().replaceAll("[\\t\\n\\r]+"," ").trim().equalsIgnoreCase(""))
				{
					remrk="N/A";
				}
				else
				{
					remrk=edtRemarks.getText().toString().replaceAll("[\\t\\n\\r]+"," ");
				}

				// Writes 21 pipe-separated fields with no line ending, in this order: strIMEINo,
				// precode, four N/A, layer code, N/A, gp code, date, time, OP, A, N/A, from, to,
				// location, edtWidth text, edtCar text, office, remarks. Inserting a field
				// anywhere shifts the position of every field after it.
				txtwrite.write(
						strIMEINo+"|"+
								precode+"|"+
								"N/A|"+
								"N/A|"+
								"N/A|"+
								"N/A|"+
								getIntent().getExtras().getString("lyrCode")+"|"+
								"N/A|"+
								getGpCode()+"|"+	
								strDate+"|"+
								strTime+"|"+
								"OP|"+
								"A|"+							
								"N/A|"+  
								getIntent().getExtras().getString("from")+"|"+
								getIntent().getExtras().getString("to")+"|"+							
								latlong+"|"+
								edtWidth.getText().toString().trim()+"|"+
								edtCar.getText().toString().trim()+"|"+
								""+spnValueMain+"|"+
								""+remrk
						);

				// Closing flushes the buffered text, so the file content is complete only after
				// this call.
				txtwrite.close();
				try {
					// Passes on the full FileName path, not just its last segment, and marks that
					// an image exists. This screen then finishes, so back does not return to it.
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),UploadingUI.class);
					intent.putExtra("FileName", this.getIntent().getExtras().getString("FileName"));
					intent.putExtra("hasImage", true);
					intent.putExtra("TYPE_OBJ_DWS","N/A");
					startActivity(intent);
					finish();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			// Any failure while writing ends here as a toast and leaves the screen open, including
			// getGpCode on an empty userlogin table.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns gp_code from the first userlogin row. With no rows the array has length zero, and
	 * indexing it throws ArrayIndexOutOfBoundsException.
	 */
	private String getGpCode()
	{
		int index=0;
		SQLiteDatabase myDb=new UserDataHelper(this).getReadableDatabase();
		Cursor c=myDb.rawQuery("select gp_code from "+"userlogin", null);
		String msgResult[][]=new String[c.getCount()][1];
		if(c.moveToFirst())
		{
			do
			{
				msgResult[index][0]=c.getString(0);
				index ++;
			}
			while(c.moveToNext());
		}
		c.close();
		myDb.close();
		return msgResult[0][0];
	}

	@SuppressWarnings("unused")
	private String fetchGp()
	{
		int index=0;
		SQLiteDatabase myDb=new UserDataHelper(this).getReadableDatabase();
		Cursor c=myDb.rawQuery("select gp_code from "+"userlogin", null);
		String msgResult[][]=new String[c.getCount()][2];
		if(c.moveToFirst())
		{
			do
			{
				msgResult[index][0]=c.getString(0);
				index ++;
			}
			while(c.moveToNext());

		}
		c.close();
		myDb.close();
		return msgResult[0][0];
	}

	private StringBuilder updateDisplay()
	{
		return new StringBuilder().append(date).append("-").append(month + 1).append("-").append(yearPick);
	}

	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed already finishes the activity, and the cleanup below still runs
		// after it. It deletes the .mp3 and .jpg beside FileName and the fileid_real.jpg copy
		// under the RTDAS path. A missing file only makes delete return false; other failures are
		// swallowed.
		super.onBackPressed();

		try
		{
			File fil=new File(getIntent().getExtras().getString("FileName")+".mp3");
			fil.delete();
			fil=new File(getIntent().getExtras().getString("FileName")+".jpg");
			fil.delete();

			fil=new File(Utility.getRTDASPath()+fileid+"_real.jpg");
			fil.delete();

		} 
		catch (Exception e) 
		{

		}
		finish();		
	}

	/**
	 * Returns true only when the auto_time setting is on, and a missing setting counts as off
	 * through the default 0. When it is off, the method shows a non-cancelable dialog and returns
	 * false at once, without waiting for Settings or Cancel.
	 */
	private boolean checkAutoDateTime()
	{
		System.out.println("here....................................................");  
		int currentapiVersion =Build.VERSION.SDK_INT;

		// From API 17 the flag is read from Settings.Global; earlier versions read it from
		// Settings.System under the same auto_time key string.
		if(currentapiVersion>=Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			System.out.println("here...................................................."+currentapiVersion);  

			if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
				alertDialog.setButton("Settings", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{		    				
						// Opens the system date settings with request code 0. The upload does not
						// resume by itself on return; the button has to be pressed again.
						startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
						dialog.cancel();
					}
				});
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			// Same dialog and result as the newer branch; only the settings table being read
			// differs.
			if (Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
				alertDialog.setButton("Settings", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{		    				
						startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
						dialog.cancel();
					}
				});
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
				return false;
			}
			else
			{
				return true;
			}
		}
	}
}
