/*
 * Fetches a photo from a URL into a cache file in the background, then offers it through the
 * system share chooser. onPreExecute shows a loading circle whose cancel stops the task,
 * doInBackground copies the download and sets uri, and onPostExecute dismisses the circle and
 * shares. A failure cancels the task and shows an error toast, and because AsyncTask skips
 * onPostExecute for a cancelled task, no chooser opens then.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a Photo to the Cache Folder and opens the SharePhoto-Dialiog afterwards.
 * 
 */
public class DownloadSharePhotoTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
	private static final Logger LOGGER = new Logger(DownloadSharePhotoTask.class);

	AbstractQeepActivity activity;
	private String downloadUrl;
	private Dialog dialog;
	private Uri uri;

	public DownloadSharePhotoTask(final String downloadUrl, final AbstractQeepActivity activity) {
		this.downloadUrl = downloadUrl;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = DialogFactory.get().create(DialogFactory.Type.LOADING_CIRCLE_DIALOG, activity);
		// This task is the circle's cancel listener, so backing out of the circle cancels the
		// download.
		dialog.setOnCancelListener(this);
	}

	@Override
	protected Void doInBackground(final Void... params) {
		try {
			File photo = downloadPhotoToCache(downloadUrl);
			// A cancelled download, or no photo for want of external storage, leaves uri null.
			if (!isCancelled() && photo != null) {
				uri = Uri.fromFile(photo);
			}
		} catch (Exception e) {
			// Cancelling first makes AsyncTask skip onPostExecute; the toast is posted to the UI
			// thread because this code runs on a worker thread.
			cancel(true);
			LOGGER.error("ERROR: cannot process downloadshare task" + e, e);
			Tools.sendException("cannot process downloadshare task", e, null);
			if (dialog != null) {
				dialog.dismiss();
			}
			showErrorToast();
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}
		share(uri);
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		cancel(true);
	}

	private void showErrorToast() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, R.string.cannot_download_photo, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void share(final Uri uri) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		if (!isCancelled()) {
			activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share)));
		}
	}

	/**
	 * Downloads a photo and puts it into the cache folder<br>
	 * Works only when external storage is mounted<br>
	 * 
	 * @param photoUrl
	 * @return The local photo file; Null if sdcard is not mounted/ready or the task was cancelled
	 * @throws IOException
	 */
	private File downloadPhotoToCache(final String photoUrl) throws IOException {
		InputStream input = null;
		File photoFile = null;
		try {
			URL url = new URL(photoUrl);
			URLConnection connection = url.openConnection();
			input = connection.getInputStream();
			String state = Environment.getExternalStorageState();
			// When storage is not mounted nothing is written, null is returned and the outer
			// finally closes the input.
			if(Environment.MEDIA_MOUNTED.equals(state)){
				photoFile = LocalStorage.get().createCacheElem("sharedphotofile.jpeg");
				OutputStream output = new FileOutputStream(photoFile);
				try {
					byte[] buffer = new byte[1024];
					int read;
					// Copies in chunks of at most 1024 bytes until read returns -1; a 2500-byte
					// body could arrive as 1024, 1024 and 452.
					while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
						// Cancellation is checked once per chunk, so a cancel stops the copy
						// within one buffer and returns null, which leaves uri unset.
						if (isCancelled()) {
							input.close();
							output.close();
							return null;
						}
						output.write(buffer, 0, read);
					}
				} finally {
					output.close();
				}
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return photoFile;
	}
}
