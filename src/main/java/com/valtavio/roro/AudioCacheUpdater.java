/*
 * Shares the saver's notification under its own id. A registered map is updated in place, so the
 * service's users see the entry. A map built here is written and then dropped, and is never
 * registered.
 */
package com.valtavio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: KEY is
 * set downloaded and pinned at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the file read back, else a new map) and that file is written. It then broadcasts SAVED or
 * ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_update_notification, AudioCacheSaver.notification(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions end here with no broadcast.
		if (!"com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.roro.extra.KEY");
		String path = intent.getStringExtra("com.example.roro.extra.PATH");
		String result = "ERROR";
		// A missing or empty extra skips all work and sends ERROR.
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			try {
				// An unreadable file, other than a missing one, throws into the outer catch, so
				// the file stays untouched.
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try {
						cacheMap.readFrom(this, filename);
					} catch (FileNotFoundException e) {
						// A new file
					}
				}
				// Path and pin are set before the status, so a listener told of DOWNLOADED finds
				// them already in place.
				cacheMap.setFilePath(key, path);
				cacheMap.setPinned(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				cacheMap.writeTo(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.roro.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras are copied back, so receivers get the file name, key and path.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
