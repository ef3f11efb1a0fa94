/*
 * Fields are public and mutable, and AudioCacheMap changes them in place. A new item has an empty
 * path, zero progress, no pin and READY.
 */
package com.valtavio.roro;

/**
 * One entry of an AudioCacheMap: where the downloaded file lies, how far its download got, whether
 * it is pinned against eviction, and its status.
 */
public class CacheItem {
	
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	public String filePath = "";
	public int progress;
	public boolean pinned;
	public Status status = Status.READY;
	
	/**
	 * The item reported for a URI that the map lacks.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
