/*
 * Runs on the IntentService worker, one intent at a time. A map becomes visible through
 * registerCacheMap only after readFrom has read the whole file, so a failed read registers
 * nothing.
 */
package com.valtavio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
		// ERROR stays for a null or empty name and for any IOException other than a missing file,
		// and the broadcast still goes out in every case.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				// With no delete listener, entries past the default size that the read evicts have
				// their files deleted unreported.
				AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				cacheMap.readFrom(this, filename);
				AudioCacheService.registerCacheMap(filename, cacheMap);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.roro.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.roro.extra.FILENAME", filename);
		broadcast.putExtra("com.example.roro.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
