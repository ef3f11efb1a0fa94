/*
 * Counts a path as done when delete succeeds or the file is absent, so a path that never existed
 * passes. One failure makes the result false, yet the remaining paths are still tried.
 */
package com.valtavio.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells its callback, on the main thread,
 * whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onDeleteComplete(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}
	
	@Override
	protected void onPostExecute(Boolean deleted) {
		// With no callback, the deletions run unreported.
		if (callback != null) {
			callback.onDeleteComplete(deleted);
		}
	}
}
