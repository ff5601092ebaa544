/*
 * Shows how many pending records remain in two upload folders and sends them to the server. init
 * starts a background thread that queues an upload for every file in both folders, then polls the
 * count every half second and posts it to the label. Each uploadCompleted callback deletes the
 * finished file and rescans the first folder. The started set stops a path in that folder from
 * being queued twice.
 */
package com.garreno.android.isgpmap.data.upload;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garreno.android.isgpmap.rtdas.eventlistener.UploadActionTaker;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.util.DataUploader;
import com.garreno.isgpmap.data.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadingStatus extends Activity implements UploadActionTaker {

	private TextView uploadStatus = null;
	int filesCount;
	// Paths whose upload has started, so a rescan does not send them again.
	private final Set<String> started = Collections.synchronizedSet(new HashSet<String>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.upload_status);
		init();
	}

	private void init() {
		uploadStatus = (TextView) findViewById(R.id.uploadStatus);
		filesCount = getFileCounter();
		new Thread(new Runnable() {

			public void run() {
				// Both folders are queued once before polling starts; only paths from the first
				// folder are recorded in started.
				uploadPrevFiles();
				uploadPrevFilesEdit();
				// Polls every half second until both folders are empty or the screen is closed.
				// Each completed upload deletes its file, which lowers the count.
				while (!isDestroyed() && getFileCounter() > 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A TextView may only be changed on the UI thread, so the new text is posted
					// to the view instead of set from this background thread.
					uploadStatus.post(new Runnable() {

						public void run() {
							uploadStatus.setText("Remaining Files : " + getFileCounter());
						}

					});
				}
			}

		}).start();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Counts the distinct base names (without extension) in both pending folders.
	private int getFileCounter() {
		// Names are compared without their extension, so a.txt and a.jpg count as one record; the
		// list spans both folders, so the same base name in each also counts once.
		List<String> filsNamelist = new ArrayList<String>();
		// A missing folder makes listFiles return null and the loop throw; the empty catch then
		// lets that folder add nothing. A name without a dot also makes substring throw, which
		// ends that folder's count with the names gathered so far.
		try {
			File files[] = new File(Utility.getRTDASPath()).listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!filsNamelist.contains(files[i].getName().substring(0, files[i].getName().lastIndexOf(".")))) {
					filsNamelist.add(files[i].getName().substring(0, files[i].getName().lastIndexOf(".")));
				}
			}
		} catch (Exception e) {
		}
		try {
			File files[] = new File(Utility.getRTDASPathEdit()).listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!filsNamelist.contains(files[i].getName().substring(0, files[i].getName().lastIndexOf(".")))) {
					filsNamelist.add(files[i].getName().substring(0, files[i].getName().lastIndexOf(".")));
				}
			}
		} catch (Exception e) {
		}

		return filsNamelist.size();
	}

	private void uploadPrevFiles() {
		try {
			File files[] = new File(Utility.getRTDASPath()).listFiles();
			for (int i = 0; i < files.length; i++) {
				// Any file whose full path contains raw is deleted instead of uploaded.
				if ((Utility.getRTDASPath() + files[i].getName()).contains("raw")) {
					files[i].delete();
					continue;
				}
				// add returns false for a path already queued, so a rescan from uploadCompleted
				// skips uploads already started.
				if (!started.add(Utility.getRTDASPath() + files[i].getName())) {
					continue;
				}
				DataUploader uploader = new DataUploader(UploadingStatus.this);
				uploader.initValue(Utility.getRTDASPath() + files[i].getName(),
						"https://upload.example/basemap.update");
				uploader.execute();
			}
		} catch (Exception e) {
		}
	}

	private void uploadPrevFilesEdit() {
		try {
			File files[] = new File(Utility.getRTDASPathEdit()).listFiles();
			for (int i = 0; i < files.length; i++) {
				if ((Utility.getRTDASPathEdit() + files[i].getName()).contains("raw")) {
					files[i].delete();
					continue;
				}
				DataUploader uploader = new DataUploader(UploadingStatus.this);
				uploader.initValue(Utility.getRTDASPathEdit() + files[i].getName(),
						"https://upload.example/basemapLinear.update");
				uploader.execute();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After deleting the finished file, this starts an upload for every file that has appeared in
	 * the first folder since. The edit folder is not rescanned.
	 */
	public void uploadCompleted(String uploadedFile) {
		try {
			// Deleting the file lowers the count read by the polling loop, which is how that loop
			// learns the upload finished.
			new File(uploadedFile).delete();
		} catch (Exception e) {
		}
		uploadPrevFiles();
	}

	public void testData() {
	}

	public void uploadInterrupted() {
	}
}
