/*
 * Each intent is one download, and the IntentService worker runs them one at a time in start
 * order. An HTTP error or a refused type returns before the file is opened, and any exception
 * deletes the partial file. The connection is always disconnected in finally.
 */
package com.valtavio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread. It broadcasts DOWNLOADING,
 * PROGRESS and then DOWNLOADED or ERROR, each with all the extras it was started with, so the
 * receiver gets back the cache file name and the autoplay extras.
 */
public class FileDownloader extends IntentService {
	
	/**
	 * PROGRESS goes out each time the byte count crosses a multiple of this 64 KiB step, plus once
	 * at the end.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	private void broadcast(Intent started, String action, String error_message) {
		Intent intent = new Intent("com.example.roro.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(started);
		if (error_message != null) {
			intent.putExtra("com.example.roro.extra.ERROR_MESSAGE", error_message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
		String to_path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
		broadcast(intent, "DOWNLOADING", null);
		File file = new File(to_path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			String accept = intent.getStringExtra("com.example.roro.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Codes below 400 are read as the body.
			if (code >= 400) {
				broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage() + ": " + from_uri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.example.roro.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type, lower-cased and without parameters, is compared. For example,
			// audio/MPEG; charset=x matches an entry audio/mpeg, so entries must be lower-case.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcast(intent, "ERROR", "Unacceptable content type " + type + ": " + from_uri);
				return;
			}
			// This is minus one when the server sends no length.
			long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					// For example, with done 60000 and n 8192: 68192 / 65536 is 1 and 60000 /
					// 65536 is 0, so progress 68192 is sent.
					if ((done + n) / PROGRESS_STEP > done / PROGRESS_STEP) {
						broadcastProgress(intent, done + n, total);
					}
					done += n;
				}
			}
			// With an unknown total, the last report gives done as the total, so it reads as
			// complete.
			broadcastProgress(intent, done, total < 0 ? done : total);
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException | RuntimeException e) {
			file.delete();
			broadcast(intent, "ERROR", "Download of " + from_uri + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private void broadcastProgress(Intent started, long progress, long total) {
		// A copy, so the progress extras do not stick to the starting intent used for later
		// broadcasts.
		Intent intent = new Intent(started);
		intent.putExtra("com.example.roro.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.example.roro.extra.TOTAL_BYTES", total);
		broadcast(intent, "PROGRESS", null);
	}
}
