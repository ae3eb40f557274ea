/*
 * Runs as an Android service that keeps a map of cached audio items. Reads and writes go to an
 * AudioCacheMap, while downloading files and saving or loading the map are handed to other
 * services by intent, and their result broadcasts are re-sent under this service's own actions.
 * onCreate attaches a listener to the map that broadcasts every status change and forwards it to
 * an outside listener, then registers receivers for the downloader, saver and loader. A load asked
 * for while a save is running waits in pendingFileName and starts once the saver reports saved,
 * cancelled or error. A finished load replaces the whole map, and onDestroy saves the map back to
 * the last loaded file before dropping it.
 */
package com.sysato.pro.sa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	private boolean loading;
	/**
	 * Name of the load in flight, or "" when idle; repeat requests for it are dropped and loader
	 * broadcasts naming another file are ignored.
	 */
	private String loadingFileName;
	private boolean saving;
	/**
	 * Name of the save in flight, or "" when idle; plays the same role for saver broadcasts as
	 * loadingFileName does for loads.
	 */
	private String savingFileName;
	/**
	 * Outside listener, called after each status change has been broadcast as STATUS_CHANGE.
	 */
	private CacheStore.Listener listener;

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Set only when a load completes; onDestroy saves to this name, so while it is still "" that
	 * final save returns early.
	 */
	String lastLoadedFileName = "";
	/**
	 * Latest load asked for while a save was running; each new request overwrites the previous
	 * one.
	 */
	String pendingFileName = "";

	/**
	 * Map every CacheStore method delegates to; it is replaced on each completed load and set to
	 * null in onDestroy, which is why the delegating methods check for null.
	 */
	CacheStore cache = new AudioCacheMap();

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance wrapped in a binder, so they can call download,
		// deleteCachedFile and the CacheStore methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// EMPTY is compared by identity, so a shared empty map is swapped for a fresh one before
		// the listener is attached to it.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The same listener must be attached again whenever the map is replaced, as the loader
		// receiver does; otherwise status changes would stop being broadcast.
		cache.setListener(new CacheStore.Listener(){
			@Override
			public void onStatusChanged(String uri, CacheItem.Status status) {
				broadcastStatus(uri, status);
				if(listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		// Each receiver is registered only if its field is still null, so a second onCreate does
		// not register it twice.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysato.pro.sa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sysato.pro.sa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sysato.pro.sa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sysato.pro.sa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysato.pro.sa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sysato.pro.sa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sysato.pro.sa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save state starts idle when the saver receiver is registered; loading is reset
				// the same way below.
				saving = false;
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysato.pro.sa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sysato.pro.sa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sysato.pro.sa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
	 * apps do not reach it; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only brings the service up through onCreate; any other action is dispatched to the
		// matching method.
		if(!action.equals("com.sysato.pro.sa.AudioCache.action.START")) {
			if(action.equals("com.sysato.pro.sa.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName == null || fileName.length() == 0) {
					// A missing or empty file name falls back to the default cache file; the
					// LOAD_CACHE branch does the same.
					fileName = "com.sysato.pro.sa_cache.dat";
				}
				saveCache(fileName);
			} else if(action.equals("com.sysato.pro.sa.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName == null || fileName.length() == 0) {
					fileName = "com.sysato.pro.sa_cache.dat";
				}
				loadCache(fileName);
			} else if(action.equals("com.sysato.pro.sa.AudioCache.action.SET_ITEM")) {
			} else if(action.equals("com.sysato.pro.sa.AudioCache.action.DOWNLOAD")) {
				String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");
				boolean forceOverwrite = intent.getBooleanExtra("com.sysato.pro.sa.extra.OVERWRITE", false);
				boolean autoPlay = intent.getBooleanExtra("com.sysato.pro.sa.extra.AUTOPLAY", false);
				download(fromURI, forceOverwrite, autoPlay);
			} else if(action.equals("com.sysato.pro.sa.AudioCache.action.DELETE")) {
				String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");
				deleteCachedFile(fromURI);
			}
		}
		// START_NOT_STICKY means the system will not recreate the service to redeliver a command
		// after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Receivers and savingFileName are cleared before this call, so the duplicate-save check
		// cannot block it and the saver's reply is no longer received.
		saveCache(lastLoadedFileName);
		if(cache != null){
			// Detaches the listener so the map no longer calls back into the destroyed service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public void setListener(CacheStore.Listener listener) {
		this.listener = listener;
	}

	/**
	 * This and the following CacheStore methods forward to the map when it exists; otherwise
	 * setters do nothing and getters return false, "", NONE or CacheItem.empty().
	 */
	@Override
	public void setProgress(String uri, int progress) {
		if(cache != null){
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
		if(cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		if(cache != null){
			cache.setStatus(uri, status);
		}
	}

	@Override
	public boolean contains(String uri) {
		return cache != null && cache.contains(uri);
	}

	@Override
	public CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public boolean isCached(String uri) {
		return cache != null && cache.isCached(uri);
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		if(cache != null){
			cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public void setSaved(String uri, boolean saved) {
		if(cache != null){
			cache.setSaved(uri, saved);
		}
	}

	@Override
	public CacheItem.Status getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public String generateFileName(String uri) {
		return cache != null ? cache.generateFileName(uri) : "";
	}

	/**
	 * Returns true when the file is already cached or a download was queued, and false when there
	 * is no map, the URI is empty, or storage is unavailable.
	 */
	public boolean download(String fromURI, boolean forceOverwrite, boolean autoPlay) {
		if(cache == null) return false;
		if(fromURI == null || fromURI.length() <= 0) {
			return false;
		}
		// Unless overwrite is forced, a cached entry whose file still exists is marked READY and
		// reported as ALREADY_IN_CACHE with no download; if the file is gone, a new download
		// starts.
		if(!forceOverwrite && cache.isCached(fromURI)) {
			String filePath = cache.getFilePath(fromURI);
			File f = new File(filePath);

			if(f.exists()) {
				cache.setStatus(fromURI, CacheItem.Status.READY);
				Intent i = new Intent();
				i.setAction("com.sysato.pro.sa.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.sysato.pro.sa.extra.FROM_URI", fromURI);
				i.putExtra("com.sysato.pro.sa.extra.TO_PATH", filePath);
				i.putExtra("com.sysato.pro.sa.extra.AUTOPLAY", autoPlay);
				sendBroadcast(i);
				return true;
			}
		}
		if(Storage.isAvailable()) {
			// The item is QUEUED here; DOWNLOADING, DOWNLOADED, CANCELLED and ERROR are set later
			// by FileDownloaderReceiver.
			cache.setStatus(fromURI, CacheItem.Status.QUEUED);

			// Make sure the cache dir exists
			new File(cache.getCacheDirPath()).mkdirs();
			// A fresh target path is generated and stored on the item, and TO_PATH is then read
			// back from the map.
			String filePath = cache.generateFileName(fromURI);
			cache.setFilePath(fromURI, filePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.sysato.pro.sa.extra.FROM_URI", fromURI);
			intent.putExtra("com.sysato.pro.sa.extra.TO_PATH", cache.getFilePath(fromURI));
			intent.putExtra("com.sysato.pro.sa.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.sysato.pro.sa.extra.AUTOPLAY", autoPlay);
			intent.putExtra("com.sysato.pro.sa.extra.OVERWRITE", false);
			ArrayList<String> list = new ArrayList<String>();
			list.add("text/html");
			intent.putStringArrayListExtra("com.sysato.pro.sa.extra.UNACCEPTABLE_MIME_TYPES", list);
			startService(intent);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Generic failure broadcast with an empty FILE extra; the loader and saver receivers use it,
	 * and so does a download error without a message.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.sysato.pro.sa.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.FILE", "");
		sendBroadcast(i);
	}

	/**
	 * Status travels as the enum constant's name, so a receiver can turn it back with
	 * Status.valueOf.
	 */
	final void broadcastStatus(String fileName, CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction("com.sysato.pro.sa.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.STATUS", status.name());
		i.putExtra("com.sysato.pro.sa.extra.FILE", fileName);
		sendBroadcast(i);
	}

	/**
	 * Skipped for an empty name, a missing map, or a file already being saved; the saving flag is
	 * set before the start so that loads asked for meanwhile are deferred.
	 */
	final void saveCache(String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
			return;
		}
		Intent i  = new Intent(this, AudioCacheSaver.class);
		i.putExtra("com.sysato.pro.sa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(i);
	}

	/**
	 * A repeat of the load in flight is dropped, and during a save the request is parked; for
	 * example, with a save running, load B then load C leaves C pending, and only C runs after
	 * SAVED.
	 */
	final void loadCache(String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
			return;
		}
		if(saving) {
			pendingFileName = fileName;
			return;
		}
		Intent i  = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(i);
		// Clears the parked name when the load just started is the one that was parked.
		if(fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is unavailable, or the URI is
	 * not cached; otherwise it returns true before any asynchronous delete finishes, so true does
	 * not mean deleted.
	 */
	public boolean deleteCachedFile(final String fromURI) {
		if(cache == null || fromURI == null || fromURI.length() <= 0 || !Storage.isAvailable() || !cache.isCached(fromURI)) return false;
		final String path = cache.getFilePath(fromURI);
		if(path != null && path.length() > 0) {
			File f = new File(path);
			// An existing file is deleted by DeleteFileTask with the outcome broadcast as DELETED
			// or ERROR; a missing file only resets the item to unsaved and READY. An empty path
			// changes nothing but still returns true.
			if(f.exists()) {
				(new DeleteFileTask(new DeleteFileTask.Callback() {
					@Override
					public void onResult(boolean success) {
						if(success) {
							// The service's own setters skip the map once onDestroy has nulled it.
							setSaved(fromURI, false);
							setStatus(fromURI, CacheItem.Status.READY);
							Intent i = new Intent();
							i.setAction("com.sysato.pro.sa.AudioCache.broadcast.DELETED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.sysato.pro.sa.extra.FROM_URI", fromURI);
							i.putExtra("com.sysato.pro.sa.extra.TO_PATH", path);
							sendBroadcast(i);
						} else {
							// Unlike broadcastError, this ERROR carries a message built from the
							// path, and its FILE extra holds the URI.
							String errorMsg = getString(R.string.unable_to_delete_file, path);
							Intent i = new Intent();
							i.setAction("com.sysato.pro.sa.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.sysato.pro.sa.extra.ERROR_MESSAGE", errorMsg);
							i.putExtra("com.sysato.pro.sa.extra.FILE", fromURI);
							sendBroadcast(i);
						}
					}
				})).execute(path);
			} else {
				cache.setSaved(fromURI, false);
				cache.setStatus(fromURI, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Shared by the saver and loader receivers; the file name goes in the FILENAME extra.
	 */
	final void broadcastCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("com.sysato.pro.sa.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
		sendBroadcast(i);
	}

    /**
     * Acts only on broadcasts naming savingFileName, so results from an older save are ignored;
     * all three outcomes clear the save state and start any parked load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// saved cache succesfully. Maybe loaded has been
			// requested in the meantime
			if("com.sysato.pro.sa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					Intent i = new Intent();
					i.setAction("com.sysato.pro.sa.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(i);
					// Clearing saving before the replay below matters: loadCache would park the
					// request again while saving is still true.
					saving = false;
					savingFileName = "";
					// Another load request queued up while we were saving?
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// cancelled saving
			else if("com.sysato.pro.sa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					// Another load request queued up while we were saving?
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// error saving
			else if("com.sysato.pro.sa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");

				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					// Another load request queued up while we were saving?
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

	}

    /**
     * Acts only on broadcasts naming loadingFileName, so a finished load that was superseded is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.sysato.pro.sa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					// Remembered so that onDestroy saves the map back to the file it came from.
					lastLoadedFileName = fileName;
					// The map delivered by the loader replaces the current one outright; items
					// held only in the old map are gone from this point.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.sysato.pro.sa.extra.AUDIO_CACHE");

					if(fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// broadcasts status changes and forwards them to the listener
					cache.setListener(new CacheStore.Listener() {
						@Override
						public void onStatusChanged(String uri, CacheItem.Status status) {
							broadcastStatus(uri, status);
							if(listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					Intent i = new Intent();
					i.setAction("com.sysato.pro.sa.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(i);

					loading = false;
					loadingFileName = "";
				}
			} else if("com.sysato.pro.sa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if("com.sysato.pro.sa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");

				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

    /**
     * Events for URIs absent from the current map are ignored, for example after a load has
     * replaced the map during a download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.sysato.pro.sa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");

				if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					final String filePath = intent.getStringExtra("com.sysato.pro.sa.extra.TO_PATH");
					cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

					Intent i = new Intent();
					i.setAction("com.sysato.pro.sa.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.sysato.pro.sa.extra.FROM_URI", fromURI);
					i.putExtra("com.sysato.pro.sa.extra.TO_PATH", filePath);
					AudioCacheService.this.sendBroadcast(i);
				}
			}

			if("com.sysato.pro.sa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");

				if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {

					final String filePath = intent.getStringExtra("com.sysato.pro.sa.extra.TO_PATH");

					cache.setSaved(fromURI, true);
					cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

					// The autoplay flag makes a round trip from the download request through the
					// downloader and back into the DOWNLOADED broadcast.
					boolean playOnDownload = intent.getBooleanExtra("com.sysato.pro.sa.extra.AUTOPLAY", false);

					Intent i = new Intent();
					i.setAction("com.sysato.pro.sa.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.sysato.pro.sa.extra.FROM_URI", fromURI);
					i.putExtra("com.sysato.pro.sa.extra.TO_PATH", filePath);
					i.putExtra("com.sysato.pro.sa.extra.AUTOPLAY", playOnDownload);
					AudioCacheService.this.sendBroadcast(i);
				}

			} else if("com.sysato.pro.sa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					// A cancelled download only changes the item's status; this receiver sends no
					// broadcast of its own for it.
					cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
				}
			} else if("com.sysato.pro.sa.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");

				if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {

					cache.setStatus(fromURI, CacheItem.Status.ERROR);

					String errorMsg = intent.getStringExtra("com.sysato.pro.sa.extra.ERROR_MESSAGE");
					// Without a message, the generic ERROR with an empty FILE extra is sent
					// instead.
					if(errorMsg != null && errorMsg.length() > 0) {
						// the error message is passed on in the FILE extra
						Intent i = new Intent();
						i.setAction("com.sysato.pro.sa.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.sysato.pro.sa.extra.FILE", errorMsg);
						AudioCacheService.this.sendBroadcast(i);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}
}
