/*
 * Takes the live map that AudioCacheService registered, not a copy, so the file holds the map as
 * it stood while writeTo held its lock. Saves queued together run one by one on the IntentService
 * worker, in start order.
 */
package com.valtavio.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then broadcasts
 * SAVED or ERROR with FILENAME. It is started with startForegroundService, so it goes to the
 * foreground itself.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * The notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOngoing(true)
			.build();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate happens once per instance, before any intent is handled, as
		// a start through startForegroundService requires soon after.
		startForeground(R.id.audio_save_notification, notification(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// With no map under the name, the file is left as it was and ERROR goes out, still
		// carrying the name.
		if (cacheMap != null) {
			try {
				cacheMap.writeTo(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.roro.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.roro.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
