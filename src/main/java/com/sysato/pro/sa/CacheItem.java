/*
 * Holds the mutable state of one cached URI. A new item has an empty path, is not saved, has
 * status NONE and has progress 0.
 */
package com.sysato.pro.sa;

/**
 * One entry of the cache: where its file is, whether the file is saved, its status and its
 * download progress.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public String filePath = "";
	public boolean saved;
	public Status status = Status.NONE;
	public int progress;

	/** What the cache answers for a URI it does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
