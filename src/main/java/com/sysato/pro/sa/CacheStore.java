/*
 * Declares the URI-keyed cache operations. There are setters for path, saved flag, status and
 * progress, matching getters, and helpers for file names. A Listener registered through
 * setListener is told of status changes.
 */
package com.sysato.pro.sa;

/**
 * The URI-to-file cache as its clients see it. AudioCacheService and AudioCacheMap both implement it.
 */
public interface CacheStore {

	interface Listener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void setListener(Listener listener);

	void setProgress(String uri, int progress);

	void setProgressStatus(String uri, int progress, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	boolean contains(String uri);

	CacheItem getItem(String uri);

	String getCacheDirPath();

	boolean isCached(String uri);

	void setFilePath(String uri, String filePath);

	void setSaved(String uri, boolean saved);

	CacheItem.Status getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	String generateFileName(String uri);
}
