/*
 * Runs File.delete on the first path passed to execute on a worker thread. It then hands the true
 * or false result to the callback on the main thread.
 */
package com.sysato.pro.sa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result to its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
