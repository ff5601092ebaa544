/*
 * Uploads one captured record, made of a text file, photos or both as chosen by the intent extras,
 * and tells the user the result. onCreate picks the endpoint and either starts the uploads under a
 * progress dialog or, when offline, goes straight back to SetLevel. Each upload callback sets a
 * per-file flag in uploadCompleted. Once every file expected for the record type has arrived, the
 * local files are deleted and a success dialog leads back to SetLevel. uploadInterrupted shows a
 * connection message with the same exit and leaves the files on disk.
 */
package com.garreno.android.isgpmap.data.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garreno.android.isgpmap.rtdas.eventlistener.UploadActionTaker;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.DataUploader;
import com.garreno.isgpmap.data.util.Utility;

import java.io.File;

public class UploadingUI extends Activity implements UploadActionTaker {

    private String fileName = "";
    /**
     * Compared to DWS ignoring case: a DWS record uploads the two photo paths exactly as given,
     * while any other record uploads fileName plus .jpg and .txt.
     */
    private String TYPE_OBJ_DWS = "";
    /**
     * Full paths of the two DWS photos, used both to start their uploads and to match them in
     * uploadCompleted.
     */
    private String fileNameClose = "";
    private String fileNameLong = "";
    /**
     * Decides whether photos must also arrive before the record counts as complete.
     */
    private boolean hasImage = false;
    private ProgressDialog progressDialog = null;
    /**
     * Completion flags set by uploadCompleted; each group is reset once its record is finished.
     */
    private boolean imageUploaded = false;
    private boolean dataUploaded = false;
    private boolean imageUploadedClose = false;
    private boolean imageUploadedLong = false;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.uploading);

        Bundle extras = getIntent().getExtras();
        fileName = extras.getString("FileName");
        TYPE_OBJ_DWS = getIntent().getStringExtra("TYPE_OBJ_DWS");
        fileNameClose = extras.getString("FileNameClose");
        fileNameLong = extras.getString("FileNameLong");
        hasImage = extras.getBoolean("hasImage");

        // DWS always uses the Tubewell endpoint. Otherwise the type extra decides: absent gives
        // basemap.update, and any value gives basemapLinear.update. For example, TYPE_OBJ_DWS of
        // OBJ with type set to line gives basemapLinear.update.
        if (extras.getString("type") == null) {
            if (TYPE_OBJ_DWS.equalsIgnoreCase("DWS")) {
                url = "https://upload.example/Tubewell.Update";
            } else {
                url = "https://upload.example/basemap.update";
            }
        } else {
            if (TYPE_OBJ_DWS.equalsIgnoreCase("DWS")) {
                url = "https://upload.example/Tubewell.Update";
            } else {
                url = "https://upload.example/basemapLinear.update";
            }

        }
        // When offline no upload starts, so the record's files stay where they are.
        if (Utility.isOnline(this)) {
            uploadFiles();
        } else {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            navigateToSetLevel();
        }
    }

    private void uploadFiles() {
        // Clears the shared location fields in AppContext before the uploads begin.
        AppContext.latLong = "";
        AppContext.CAP_LONGITUDE = "";
        AppContext.CAP_LATITUDE = "";
        progressDialog = ProgressDialog.show(UploadingUI.this, "", "Uploading, Please wait...", true);
        if (hasImage) {


            // A DWS record sends its close and long photos as two separate uploads, using the
            // paths without adding any extension.
            if (TYPE_OBJ_DWS.equalsIgnoreCase("DWS")) {
                DataUploader uploader1 = new DataUploader(UploadingUI.this);
                uploader1.initValue(fileNameClose, url);
                uploader1.execute();
                uploader1 = new DataUploader(UploadingUI.this);
                uploader1.initValue(fileNameLong, url);
                uploader1.execute();

            } else {
                DataUploader uploader = new DataUploader(UploadingUI.this);
                System.out.println("Other ::::::: fileNameLong -- " + fileName);
                // For other records the photo path is built by appending .jpg to fileName.
                uploader.initValue(fileName + ".jpg", url);
                uploader.execute();

            }
        }


        // The text file is sent only for records that are not DWS, so a DWS record completes on
        // its two photos alone.
        if (!(TYPE_OBJ_DWS.equalsIgnoreCase("DWS"))) {

            DataUploader uploader = new DataUploader(UploadingUI.this);
            uploader.initValue(fileName + ".txt", url);
            uploader.execute();
        }

        // Cancelling the progress dialog returns to SetLevel at once, without waiting for the
        // upload callbacks.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                try {
                    navigateToSetLevel();
                } catch (Exception e) {

                }
            }
        });
    }


    private void navigateToSetLevel() {
        Toast.makeText(getApplicationContext(), "Saving Files To SD Card..", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        // NEW_TASK together with CLEAR_TASK clears the current task before SetLevel starts, so
        // this screen is removed even though finish is not called.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(getApplicationContext(), SetLevel.class);
        startActivity(intent);

    }


    /**
     * Matches each reported path against the files this record expects and shows the success
     * dialog only once all of them have been reported, so the order of callbacks does not matter.
     */
    public void uploadCompleted(String uploadedFile) {
        if (hasImage) {
            if (TYPE_OBJ_DWS.equalsIgnoreCase("DWS")) {
                // A photo counts only if the path ends in .jpg and equals the stored path ignoring
                // case; for example, /x/a_close.jpg matches a callback for /X/A_CLOSE.JPG.
                if (uploadedFile.endsWith(".jpg") && uploadedFile.equalsIgnoreCase(fileNameClose)) {
                    imageUploadedClose = true;
                } else if (uploadedFile.endsWith(".jpg") && uploadedFile.equalsIgnoreCase(fileNameLong)) {
                    imageUploadedLong = true;
                }

                // The flags are reset before the success path runs, so another callback afterwards
                // must again report both photos before anything happens.
                if (imageUploadedClose && imageUploadedLong) {
                    imageUploadedClose = false;
                    imageUploadedLong = false;
                    try {
                        new File(fileNameClose).delete();
                        new File(fileNameLong).delete();
                    } catch (Exception e) {
                    }
                    progressDialog.dismiss();
                    // runOnUiThread builds and shows the dialog on the UI thread, whichever thread
                    // delivered the callback.
                    runOnUiThread(new Runnable() {

                        public void run() {
                            try {

                                AlertDialog alertDialog = new AlertDialog.Builder(UploadingUI.this).create();
                                // The dialog cannot be dismissed by touching outside it or by
                                // back, so Ok is its only exit.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("Files Successfully Uploaded In the Server.");
                                alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), SetLevel.class);

                                        startActivity(intent);
                                        finish();
                                    }
                                });

                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } else {
                // With fileName /r/p1, the record completes only after callbacks for /r/p1.jpg and
                // /r/p1.txt, in either order.
                if (uploadedFile.endsWith(".jpg") && uploadedFile.equalsIgnoreCase(fileName + ".jpg")) {
                    imageUploaded = true;
                } else if (uploadedFile.endsWith("txt") && uploadedFile.equalsIgnoreCase(fileName + ".txt")) {
                    dataUploaded = true;
                }

                if (imageUploaded && dataUploaded) {
                    // hasImage is cleared as well, so any later callback for this activity goes
                    // through the text-only branch below.
                    hasImage = false;
                    imageUploaded = false;
                    dataUploaded = false;
                    try {
                        new File(fileName + ".txt").delete();
                        new File(fileName + ".jpg").delete();
                    } catch (Exception e) {
                    }
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {

                        public void run() {
                            try {

                                AlertDialog alertDialog = new AlertDialog.Builder(UploadingUI.this).create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setTitle("Information");
                                alertDialog.setMessage("Files Successfully Uploaded In the Server.");
                                alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), SetLevel.class);

                                        startActivity(intent);
                                        finish();
                                    }
                                });

                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        } else {
            // With no photo, only fileName plus .txt is expected.
            if (uploadedFile.endsWith("txt") && uploadedFile.equalsIgnoreCase(fileName + ".txt")) {
                dataUploaded = true;
            }
            // dataUploaded is set and tested in the same call, so the first matching callback
            // finishes the record and any other path does nothing.
            if (dataUploaded) {
                hasImage = false;
                imageUploaded = false;
                dataUploaded = false;
                try {
                    // Only the text file is deleted, since no photo path was uploaded for this
                    // record.
                    new File(fileName + ".txt").delete();
                } catch (Exception e) {
                }
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {

                    public void run() {
                        try {

                            AlertDialog alertDialog = new AlertDialog.Builder(UploadingUI.this).create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setTitle("Information");
                            alertDialog.setMessage("Files Successfully Uploaded In the Server.");
                            alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), SetLevel.class);

                                    startActivity(intent);
                                    finish();
                                }
                            });

                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }

    }

    /**
     * Unlike the success paths, no local file is deleted here, so the record's files remain on
     * disk.
     */
    public void uploadInterrupted() {
        progressDialog.dismiss();
        runOnUiThread(new Runnable() {

            public void run() {
                try {

                    AlertDialog alertDialog = new AlertDialog.Builder(UploadingUI.this).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle("Information");
                    alertDialog.setMessage("Internet Connection Is Not Available....\nSaving Files To SD Card....");
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), SetLevel.class);

                            startActivity(intent);
                            finish();
                        }
                    });

                    // Not cancelable, so Ok, which returns to SetLevel, is the only way to close
                    // this message.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void testData() {


    }
}
