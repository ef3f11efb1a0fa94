/*
 * Declares what a bound client does with the audio cache: downloads, deletion, lookups of entries
 * and paths, and setting an entry's progress, pin and status.
 */
package com.valtavio.roro;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may do with the cache.
 */
public interface AudioCacheControl {
	
	/**
	 * AudioCacheMap calls this from setStatus, on the caller's thread, when an entry is new or its
	 * status differs.
	 */
	interface AudioCacheStatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
	
	void setStatusListener(AudioCacheStatusListener listener);
	
	boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);
	
	boolean enqueueDownload(String uri);
	
	boolean deleteCachedFile(String uri);
	
	CacheItem getItem(String uri);
	
	boolean containsItem(String uri);
	
	boolean isSaved(String uri);
	
	String getFileName(String uri);
	
	String getFilePath(String uri);
	
	String getCacheDirectory();
	
	void setItemProgressState(String uri, int progress, CacheItem.Status state);
	
	void setItemProgress(String uri, int progress);
	
	void setItemPinned(String uri, boolean pinned);
	
	void setItemStatus(String uri, CacheItem.Status status);
}
