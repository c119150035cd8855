/*
 * Copies the content behind a Uri into a file, named by the caller, in the app's databases
 * directory, reporting progress and the outcome to a CallBackTask. onPreExecute runs on the UI
 * thread and resolves the target folder, queries the content's size and opens the input stream
 * into fields. doInBackground reads those fields and copies in 1 KB chunks, and onPostExecute
 * reports the target path with a success flag. The context is held weakly, so if it is gone before
 * execution those fields stay unset.
 */
package net.evdario.hmi_modbus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DownloadAsyncTask extends AsyncTask<Uri, Integer,  String> {
	private Uri mUri;
	private Cursor returnCursor;
	private WeakReference<Context> mContext;
	private InputStream inputStream =null;
	private CallBackTask callback;
	private String pathPlusName;
	private String folder;
	private String filename;
	private String errorReason = "";

	DownloadAsyncTask(Uri uri, Context context, CallBackTask callback, String filename) {
		mUri = uri;
		mContext = new WeakReference<>(context);
		this.callback = callback;
		this.filename  = filename;
	}

	@Override
	protected void onPreExecute() {
		final Context context = mContext.get();
		if (context != null) {
			// The folder is derived from the files directory by swapping its last path segment: a
			// files dir of /a/b/files becomes /a/b/databases.
			folder = context.getFilesDir().getPath();
			// remove last name
			folder = folder.substring(0, folder.lastIndexOf("/"));
			// replace last name
			folder = folder+"/databases";
			returnCursor =
				context.getContentResolver().query(mUri, null, null, null, null);
			try {
				inputStream = context.getContentResolver().openInputStream(mUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int percent = values[0];
		callback.onDownloadCloudProgressUpdate(percent);
	}

	@Override
	protected String doInBackground(Uri... uris) {
		File outputFile=null;
		try {
			int filesize = -1;
			try {
				// The size comes from the OpenableColumns.SIZE column of the first row; with no
				// cursor or no row it stays -1. The cursor is closed here whether or not a row was
				// read.
				if (returnCursor != null && returnCursor.moveToFirst()) {
					int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					filesize = (int) returnCursor.getLong(sizeIndex);
				}
			} finally {
				if (returnCursor != null) {
					returnCursor.close();
				}
			}

			pathPlusName = folder+"/"+filename;
			outputFile = new File(folder+"/"+filename);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

			int count;
			byte data[] = new byte[1024];
			long total = 0;
			while ((count = bufferedInputStream.read(data)) != -1) {
				// once cancelled the rest of the stream is read but not written
				if (!isCancelled()) {
					total += count;
					// Progress is published only for a known positive size, which avoids a
					// division by zero; 512000 of 1024000 bytes gives 50.
					if (filesize > 0) {
						publishProgress((int) (total * 100 / filesize));
					}
					fileOutputStream.write(data, 0, count);
				}
			}

			fileOutputStream.flush();
			fileOutputStream.close();
			bufferedInputStream.close();

		} catch (IOException e) {
			Log.e("IOException = ", e.getMessage());
			errorReason = e.getMessage();
			return null;
		}

		return outputFile.getAbsolutePath();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String s) {
		// A null result means an IOException was caught, and errorReason carries its message.
		if ( s==null ){
			callback.onDownloadCloudPostExecute(pathPlusName, false, errorReason);
		}else{
			callback.onDownloadCloudPostExecute(pathPlusName, true, "");
		}
	}
}
