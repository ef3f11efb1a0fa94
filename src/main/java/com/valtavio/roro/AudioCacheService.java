/*
 * Keeps the in-memory map of cached audio items for the current cache file, starts downloads into
 * it, and hands the reading and writing of cache files to separate loader, saver and updater
 * services. Requests arrive through onStartCommand or the AudioCacheControl methods. startDownload
 * marks an item QUEUED, raises a foreground notification and starts FileDownloader, and
 * FileDownloaderReceiver turns that service's broadcasts into item status changes. The services
 * exchange maps through the static cacheMaps registry, keyed by file name, and their replies reach
 * the three other receivers. savingFilename, loadingFilename and queuedFilename stop a second save
 * or load of the same file while one runs, and hold back a load until a save of that file ends. A
 * change stamp compared with a save stamp decides whether a save is needed when the last counted
 * download ends or the service is destroyed.
 */
package com.valtavio.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by passing each item query and update to cacheMap, the map of the
 * current file. While cacheMap is null, as after onDestroy, queries return empty or false results
 * and updates do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	
	/**
	 * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is sent for saver
	 * and loader errors and for download errors that carry no message, so listeners get no item
	 * URI in those cases.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
    }
	/**
	 * Failure tied to one item: FILE carries the source URI and ERROR_MESSAGE the text, under the
	 * same ERROR action that broadcastError uses.
	 */
	final void broadcastErrorMessage(String from_uri, String error_message) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.ERROR_MESSAGE", error_message);
		intent.putExtra("com.example.roro.extra.FILE", from_uri);
		localBroadcaster.sendBroadcast(intent);
    }
	/**
	 * Sent when startDownload finds the item saved and its file present, so nothing is downloaded
	 * and no foreground notification is raised.
	 */
	private void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.roro.extra.TO_PATH", to_path);
		localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Shared by saver and loader cancellation; FILENAME is a cache file name, not an item URI.
     */
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Sent from both delete paths, the map's DeleteResultListener and the callback in
     * deleteCachedFile, with the item URI and the removed file path.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.roro.extra.TO_PATH", to_path);
		localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Sent once a download is recorded, either in the current map by FileDownloaderReceiver or in
     * another cache file by AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.roro.extra.TO_PATH", to_path);
		localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.roro.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.roro.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
    }
	/**
	 * Each call raises foregroundCount by one, and the receivers lower it once for each counted
	 * download that ends. Because every call uses the same notification id, a second call replaces
	 * the shown notification instead of adding one.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	// Cache maps shared with the saver, loader and updater services, keyed by cache file name
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Creates the concurrent registry on first use. A null map removes the entry, a null or empty
	 * name is ignored, and a second put under the same name replaces the earlier map.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Stores true under "notfound_" plus the file name in the service's private preferences, and
	 * apply writes it without blocking. It is called after a merge-and-delete load deletes its
	 * file, or when such a load finds no file.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private NotificationManager notificationManager;
	/**
	 * Wall-clock time of the latest status change or load, set by mapStatusListener and by the
	 * loader receiver.
	 */
	private long lastChangeTime;
	/**
	 * Copied from saveStartTime only when the saver reports SAVED for savingFilename, so a change
	 * stamped while that save ran still counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File the saver is writing, or empty. startSaver sets it, any saver reply for that name
	 * clears it, and while set it drops a second save and holds back a load of the same name.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the loader is reading, or empty. loadCache skips a name equal to it, and loader replies
	 * for that name clear it.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of downloads that raised the notification and have not yet ended. Each decrement is
	 * clamped at zero.
	 */
	private int foregroundCount;
	/**
	 * URIs of downloads started here or reported as DOWNLOADING that have not yet ended. The set
	 * is null when empty, and isPending treats null as nothing pending.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Passed as the first constructor argument of every AudioCacheMap created by this service.
	 */
	static int defaultCacheSize() { return 1024; }
	LocalBroadcastManager localBroadcaster;
	/**
	 * Cache file the service is working on. It is empty until LOAD_CACHE or switchToFile sets it,
	 * and every download is tagged with it so replies can be matched to the file.
	 */
	String currentFilename = "";
	/**
	 * File whose load waited for a save of the same name. The saver receiver loads it when that
	 * save ends, whatever the outcome.
	 */
	private String queuedFilename = "";
	/**
	 * Given to every map this service creates or adopts, so each delete the map performs is
	 * reported either as DELETED or as an ERROR with a localized message.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public final void onDeleteResult(String from_uri, String to_path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(from_uri, to_path);
			}
			else {
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
			}
		}
	};
	/**
	 * A map exists before onCreate runs; onCreate attaches the status listener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Optional listener set through setStatusListener, called after each STATUS_CHANGE broadcast.
	 */
	private AudioCacheControl.AudioCacheStatusListener externalListener;
	/**
	 * Stamps lastChangeTime first, so every status change keeps hasChangedSinceSave true until a
	 * save started later completes. It then broadcasts STATUS_CHANGE with the status name and URI
	 * and forwards the change to externalListener.
	 */
	private AudioCacheControl.AudioCacheStatusListener mapStatusListener = new AudioCacheControl.AudioCacheStatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.roro.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.roro.extra.STATUS", status.name());
			intent.putExtra("com.example.roro.extra.FILE", uri);
			localBroadcaster.sendBroadcast(intent);
			if (externalListener != null) {
				externalListener.onStatusChanged(uri, status);
			}
		}
	};
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Saves currentFilename only when a change is newer than the last completed save. startSaver
	 * then also ignores an empty name or a save already running for it.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	
	/**
	 * Example: a change at 1000 with lastSaveTime 900 gives true. After a save started at 1100
	 * completes, lastSaveTime is 1100 and the result is false until the next change.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Built once and reused, so a later setContentText or setProgress changes the same builder:
	 * startDownload clears the text and the progress handler overwrites it. The "audio_cache" id
	 * matches the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Registers the map under the file name before starting AudioCacheSaver, because the saver
	 * receives only the name in FILENAME. saveStartTime is taken here, before the saver runs, so
	 * changes made during the save are newer than it. A request for the name already being saved
	 * is dropped.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, cacheMap);
				intent.putExtra("com.example.roro.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				cacheMap = cacheMaps.get(filename);
			}
		}
		return cacheMap;
	}
	
	/**
	 * Creates the set on first use. Adding a URI that is already present keeps one entry, so
	 * repeated DOWNLOADING reports do not grow the set.
	 */
	private void addPendingDownload(String from_uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from_uri);
	}
	
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	
	/**
	 * With no map registered for the file, this starts from a new empty map, registers it and asks
	 * the loader to fill it; the previous map is left as it was. With a registered map, it adopts
	 * that map and attaches this service's listeners. When merge is true, mergeFrom first takes in
	 * the current map, unless both are the same object. currentFilename is set last on both paths.
	 */
	final void switchToFile(String filename, boolean merge) {
		AudioCacheMap fileCacheMap = getCacheMap(filename);
		if (fileCacheMap == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else {
			fileCacheMap.deleteListener = deleteListener;
			fileCacheMap.statusListener = mapStatusListener;
			if (merge && cacheMap != null && fileCacheMap != cacheMap) {
				fileCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = fileCacheMap;
		}
		currentFilename = filename;
	}
	
	/**
	 * Skips a file that is already loading. Clearing queuedFilename here keeps the saver handlers
	 * from loading the same file a second time. A file that is being saved is queued until the save
	 * ends.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// Example: with savingFilename "a", loadCache("a") only sets queuedFilename to "a".
			// The saver receiver calls loadCache("a") again once the save of "a" ends.
			if (filename.equals(savingFilename)) {
				queuedFilename = filename;
			}
			else if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.roro.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}
	
	/**
	 * False for a null URI or an empty set. startDownload uses it to return true at once for a
	 * download that is already running.
	 */
	final boolean isPending(String uri) {
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder that wraps this instance.
		return new LocalBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	/**
	 * Gets the broadcast manager before anything sends a broadcast, and creates the silent,
	 * low-importance notification channel that Android O and later require. It registers each of
	 * the four receivers once; the null checks stop a receiver from being registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// Replaces a missing map or the shared AudioCacheMap.EMPTY with a new map, so the status
		// listener set on the next line is never attached to the shared empty instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.roro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.roro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.roro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.roro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.roro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, filter);
			// The in-flight names start empty whenever their receiver is registered, so an old
			// name cannot block a save or a load.
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Unregisters the receivers first, so no reply is handled after teardown, and then saves the
	 * current file if it changed. That save runs in AudioCacheSaver from the map registered by
	 * startSaver, and its reply is not received here. Detaching the listeners stops the map, which
	 * may still be registered, from calling back into this destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the action; START and SET_ITEM do nothing more than start the service.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start requests are still waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.example.roro.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.example.roro.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaver ignores the empty name.
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED the save runs only when there is a change newer than the last
			// save; without it the file is saved even with no change.
			boolean only_if_changed = intent.getBooleanExtra("com.example.roro.extra.ONLY_IF_CHANGED", false);
			if (!only_if_changed || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.example.roro.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// Switches only to a different, non-empty file, and loadCache runs afterwards in every
			// case. When switchToFile has just started a load of the same file, loadingFilename
			// turns this second call into a no-op.
			if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
				switchToFile(filename, false);
			}
			loadCache(filename);
		}
		else if (action.equals("com.example.roro.AudioCache.action.SET_ITEM")) {
			// ignored
		}
		else if (action.equals("com.example.roro.AudioCache.action.DOWNLOAD")) {
			String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false);
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
			startDownload(from_uri, overwrite, autoplay, autoplay_intent);
		}
		else if (action.equals("com.example.roro.AudioCache.action.DELETE")) {
			String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
			deleteCachedFile(from_uri);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returns true when the download is already pending, when the saved file still exists, or when
	 * a new download starts. In the saved case the status becomes READY and ALREADY_IN_CACHE is
	 * sent. It returns false for a null or empty URI, when there is no map, or when no network is
	 * available. With overwrite false, a saved entry whose file is missing is downloaded again.
	 */
	public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
		if (isPending(from_uri)) {
			return true;
		}
		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			if (!overwrite && cacheMap.isSaved(from_uri)) {
				String to_path = cacheMap.getFilePath(from_uri);
				File f = new File(to_path);
				if (f.exists()) {
					cacheMap.setStatus(from_uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(from_uri, to_path);
					return true;
				}
			}
			// A new download is marked QUEUED, the cache directory is created, and a generated
			// path is stored for the URI. The request is tagged with currentFilename and a
			// timestamp, so replies still match this cache file after a switch.
			if (NetworkChecker.isAvailable()) {
				cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String to_path = cacheMap.generateFileName(from_uri);
				cacheMap.setFilePath(from_uri, to_path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.roro.extra.FROM_URI", from_uri);
				intent.putExtra("com.example.roro.extra.TO_PATH", cacheMap.getFilePath(from_uri));
				intent.putExtra("com.example.roro.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.roro.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.example.roro.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplay_intent != null) {
					intent.putExtra("com.example.roro.extra.AUTOPLAY_INTENT", autoplay_intent);
				}
				intent.putExtra("com.example.roro.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.example.roro.extra.UNACCEPTABLE_MIME_TYPES", list);
				// The notification goes up, and the count rises, only for a download that starts.
				final Notification notification = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(notification);
				startService(intent);
				// Recording the URI makes a repeated request return true at the top, without
				// starting another download or raising the count again.
				addPendingDownload(from_uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * With no map this returns CacheItem.empty() rather than null. The query methods below return
	 * false or an empty string in the same case, and the setters do nothing.
	 */
	public final CacheItem getItem(String uri) {
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}
	
	public final boolean containsItem(String uri) {
		return cacheMap != null && cacheMap.contains(uri);
	}
	
	public final boolean isSaved(String uri) {
		return cacheMap != null && cacheMap.isSaved(uri);
	}
	
	public final String getFileName(String uri) {
		return cacheMap != null ? cacheMap.getFileName(uri) : "";
	}
	
	public final String getFilePath(String uri) {
		return cacheMap != null ? cacheMap.getFilePath(uri) : "";
	}
	
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}
	
	public final void setItemProgressState(String uri, int progress, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setProgressState(uri, progress, state);
		}
	}
	
	public final void setItemProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}
	
	public final void setItemPinned(String uri, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(uri, pinned);
		}
	}
	
	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}
	
	/**
	 * Keeps a single external listener; a new call replaces the previous one, and null removes it.
	 */
	public final void setStatusListener(AudioCacheControl.AudioCacheStatusListener listener) {
		externalListener = listener;
	}
	
	/**
	 * Starts a download with no overwrite and no autoplay.
	 */
	public final boolean enqueueDownload(String uri) {
		return startDownload(uri, false, false, null);
	}
	
	/**
	 * Acts only on a saved item, and only while the network is available. It then returns true
	 * even when the stored path is empty; otherwise it returns false. An existing file is deleted
	 * by a FileDeleteTask, and only a successful delete resets the pin and the READY status. A
	 * missing file has its pin and status reset with no broadcast.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isSaved(uri)) {
			final String filepath = cacheMap.getFilePath(uri);
			if (filepath != null && filepath.length() > 0) {
				File f = new File(filepath);
				if (f.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteComplete(boolean deleted) {
							if (deleted) {
								cacheMap.setPinned(uri, false);
								cacheMap.setStatus(uri, CacheItem.Status.READY);
								broadcastDeleted(uri, filepath);
							}
							else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
							}
						}
					});
					task.execute(filepath);
				}
				else {
					cacheMap.setPinned(uri, false);
					cacheMap.setStatus(uri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Handles a downloader reply only when it is tagged with currentFilename or its URI is already
	 * in the current map. A download that is tagged with the current file or still pending lowers
	 * foregroundCount once when it ends. The last one to end saves any changes and removes the
	 * notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audio_cache_filename = intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFilename was "a" has local_cache false
			// after a switch to "b", and is handled here only if the map for "b" holds its URI.
			final boolean local_cache = audio_cache_filename != null && audio_cache_filename.equals(currentFilename);
			if ("com.example.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (local_cache || cacheMap.contains(from_uri))) {
					String to_path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
					cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
					// Adds the URI even when this service did not queue it, so the matching end
					// reply counts as foreground and lowers foregroundCount.
					addPendingDownload(from_uri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.roro.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.roro.extra.FROM_URI", from_uri);
					broadcast.putExtra("com.example.roro.extra.TO_PATH", to_path);
					localBroadcaster.sendBroadcast(broadcast);
				}
			}
			if ("com.example.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (local_cache || cacheMap.contains(from_uri))) {
					String to_path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
					// A finished download is pinned and marked DOWNLOADED. The autoplay
					// PendingIntent, if present, fires before the completion broadcast, and a
					// cancelled PendingIntent is ignored.
					cacheMap.setPinned(from_uri, true);
					cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException e) {
								
							}
						}
					}
					// foreground is read before the URI leaves pendingDownloads; removing it first
					// would make isPending false.
					boolean foreground = local_cache || isPending(from_uri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(from_uri, to_path);
					// Example: two counted downloads give foregroundCount 2. The first to finish
					// leaves 1 and the notification stays; the second reaches 0, saves changes and
					// calls stopForeground(true), which also removes the notification.
					if (foreground) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// The download belongs to another cache file: let the updater record it there
				if (!local_cache) {
					String to_path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
					if (audio_cache_filename != null && !audio_cache_filename.isEmpty()
						&& from_uri != null && !from_uri.isEmpty()
						&& to_path != null && !to_path.isEmpty()) {
						// The updater gets every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
						// included, plus the target cache file, the URI as KEY and the path as
						// PATH. Its reply returns to AudioCacheUpdaterReceiver. A non-local
						// download whose URI is also in the current map is handled above as well
						// as sent here.
						final Intent intent_to_updater = new Intent("com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						intent_to_updater.putExtras(intent.getExtras());
						intent_to_updater.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
						intent_to_updater.putExtra("com.example.roro.extra.KEY", from_uri);
						intent_to_updater.putExtra("com.example.roro.extra.PATH", to_path);
						ContextCompat.startForegroundService(AudioCacheService.this, intent_to_updater);
					}
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (local_cache || cacheMap.contains(from_uri))) {
					long progress = intent.getLongExtra("com.example.roro.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.roro.extra.TOTAL_BYTES", 0);
					String to_path = intent.getStringExtra("com.example.roro.extra.TO_PATH");
					// The title is the last path segment: "/dir/x.mp3" gives "x.mp3". A path with
					// no forward slash is split at its last backslash, and a path with neither
					// separator is used whole.
					String title = "";
					if (to_path != null) {
						title = to_path;
						int slash = title.lastIndexOf('/');
						if (slash < 0) {
							slash = title.lastIndexOf('\\');
						}
						if (slash >= 0) {
							title = title.substring(slash + 1);
						}
					}
					// The byte counts are cast to int for setProgress. Notifying under the
					// foreground notification's id replaces it in place, and the builder keeps
					// this text for later builds.
					final Notification notification = getNotificationBuilder().setContentText(title)
						.setProgress((int)total, (int)progress, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (local_cache || cacheMap.contains(from_uri))) {
					// The status change is the only report of a cancel; the count falls just as it
					// does for a finished download.
					cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
					boolean foreground = local_cache || isPending(from_uri);
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (local_cache || cacheMap.contains(from_uri))) {
					// ERROR is set before the broadcast. Without a message the generic broadcast
					// goes out, and it carries no URI.
					cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
					String error_message = intent.getStringExtra("com.example.roro.extra.ERROR_MESSAGE");
					if (error_message != null && error_message.length() > 0) {
						// The URI goes in FILE and the message in ERROR_MESSAGE, as for a failed delete.
						broadcastErrorMessage(from_uri, error_message);
					}
					else {
						broadcastError();
					}
					boolean foreground = local_cache || isPending(from_uri);
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on replies for savingFilename, so replies about any other save are ignored. Each
	 * outcome clears savingFilename and then starts a load queued behind the save. queuedFilename
	 * is cleared afterwards, because loadCache clears it only when it actually starts that load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Marks every change stamped before the save started as saved.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.roro.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.roro.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcast);
					// Cleared before loadCache runs; otherwise the queued load of the same name
					// would be queued again instead of started.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * MERGE_AND_DELETE selects the mode. In normal mode the reply finishes a load of the current
	 * file. In merge mode another file's map is folded into the current one and that file is
	 * deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false);
				if (filename != null && filename.length() > 0) {
					if (merge_and_delete) {
						// Merge the loaded map into the current one, then delete its file
						if (!filename.equals(currentFilename)) {
							// With no map registered under the loaded name, nothing further
							// happens.
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = mapStatusListener;
								if (map != cacheMap && cacheMap != null) {
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// The adopted map, after taking in the previous one through
								// mergeFrom, is registered under currentFilename, so later saves
								// and lookups of the current file use it.
								registerCacheMap(currentFilename, cacheMap);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs on a FileDeleteTask whose
								// result is ignored.
								File file = getFileStreamPath(filename);
								final String filepath = file.getAbsolutePath();
								FileDeleteTask task;
								if (file.exists()) {
									task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleteComplete(boolean deleted) {
										}
									});
									task.execute(filepath);
								}
								// The name is flagged in preferences and dropped from the
								// registry, so getCacheMap returns null for it. The new change
								// stamp makes the merged map due for saving.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A load that finishes after the current file has changed is ignored, apart
						// from clearing loadingFilename so a later load of its file can start.
						if (filename.equals(currentFilename)) {
							// switchToFile adopts the map now registered under this name and has
							// it take in the current map through mergeFrom.
							switchToFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							// The change stamp makes the loaded state due for saving at the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.example.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// In merge mode a missing file is only flagged in preferences. In normal mode it
				// is reported as an error only when it answers the load in flight.
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.example.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.roro.extra.FILENAME");
				// Errors from a merge-and-delete load are ignored entirely.
				boolean merge_and_delete = intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false);
				if (!merge_and_delete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies for downloads recorded into another cache file. It matches on the KEY URI
	 * alone and lowers foregroundCount only for a URI that is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {
				
					String to_path = intent.getStringExtra("com.example.roro.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY", false);
					// The autoplay PendingIntent comes back through the extras that were copied to
					// the updater.
					if (autoplay) {
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException e) {
								
							}
						}
					}
					boolean foreground = isPending(from_uri);
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// DOWNLOADED is broadcast on both branches; only a pending URI also lowers
						// the count.
						broadcastDownloaded(from_uri, to_path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(from_uri, to_path);
					}
				}
			}
			else if ("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {
					// Cancel and error replies send no broadcast. They only release a pending
					// download's share of the foreground count.
					boolean foreground = isPending(from_uri);
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {
					boolean foreground = isPending(from_uri);
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
