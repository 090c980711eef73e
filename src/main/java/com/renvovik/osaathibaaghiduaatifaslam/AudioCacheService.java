package com.renvovik.osaathibaaghiduaatifaslam;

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

/**
 * Service that manages the audio cache. The cache accessors are delegated to
 * an AudioCache instance. Downloading, saving and loading are handed to
 * background services, and the results are reported through broadcasts.
 */
public class AudioCacheService extends Service implements AudioCache {
	
	/** Name of the last loaded cache file */
	String cacheFileName = "";
	
	/** Name of the cache file to load pending save of previous cache */
	String pendingLoadFileName = "";

	/**
	 * Maps audio file urls to their corresponding cache items. Null after the
	 * service has been destroyed.
	 */
	AudioCache cache = new AudioCacheMap();

	/**
	 * After onDestroy the cache is null. This and the other delegating methods then return empty
	 * defaults or do nothing.
	 */
	@Override
	public final CacheItem getItem(String audioFileUrl) {
		return cache != null ? cache.getItem(audioFileUrl) : CacheItem.empty();
	}

	/**
	 * Returns the directory where the cached audio files are saved.
	 * 
	 * @return the directory where cached files are stored, or an empty
	 *         string if there is no cache
	 */
	@Override
	public final String getAudioCacheDir() {
		return cache != null ? cache.getAudioCacheDir() : "";
	}

	/**
	 * Sets the status change listener.
	 * 
	 * @param listener
	 *            the class that will handle onStatusChanged events
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Only one external listener is kept. Setting a new one replaces the old, and null removes it.
	 */
	private CacheListener listener;

	/**
	 * Updates the downloaded size of the item.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to change
	 * @param downloadedSize
	 *            the downloaded size for the item
	 */
	@Override
	public final void setItemProgress(String audioFileUrl, int downloadedSize) {
		if (cache != null)
			cache.setItemProgress(audioFileUrl, downloadedSize);
	}

	/**
	 * Sets the downloaded size and the status of the item.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to change the status of
	 * @param downloadedSize
	 *            the downloaded size for the item
	 * @param status
	 *            the new status of the item
	 */
	@Override
	public final void setItemStatusWithProgress(String audioFileUrl,
			int downloadedSize, CacheItem.Status status) {
		if (cache != null)
			cache.setItemStatusWithProgress(audioFileUrl, downloadedSize,
					status);
	}

	/**
	 * Sets the status of an item.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the CacheItem with status to set
	 * @param status
	 *            one of the status values
	 */
	@Override
	public final void setItemStatus(String audioFileUrl,
			CacheItem.Status status) {
		if (cache != null)
			cache.setItemStatus(audioFileUrl, status);
	}

	/**
	 * Sets the file path of the item.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to change
	 * @param filePath
	 *            the file path of the item
	 */
	@Override
	public final void setItemFilePath(String audioFileUrl, String filePath) {
		if (cache != null)
			cache.setItemFilePath(audioFileUrl, filePath);
	}

	/**
	 * Sets whether the file of the item is downloaded.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the CacheItem
	 * @param downloaded
	 *            true if the file is downloaded, or false
	 */
	@Override
	public final void setItemDownloaded(String audioFileUrl, boolean downloaded) {
		if (cache != null)
			cache.setItemDownloaded(audioFileUrl, downloaded);
	}

	/**
	 * Stores the playback position of the item.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the CacheItem
	 * @param milliseconds
	 *            the position to resume playback from
	 */
	@Override
	public final void setPlaybackPosition(String audioFileUrl, int milliseconds)
	{
		if (cache != null)
			cache.setPlaybackPosition(audioFileUrl, milliseconds);
	}

	/**
	 * Downloads (caches) the audio at the given url. A FileDownloader is
	 * started in the background; its events are handled by
	 * {@link FileDownloaderReceiver}.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the audio file to be downloaded
	 * @param overwrite
	 *            true to download the audio file even if it is already in
	 *            cache, false to return immediately if the file is already
	 *            downloaded.
	 * @param autoplay
	 *            passed along with the broadcasts so that receivers can start
	 *            playing when the audio file is available.
	 * @return true if the file was already in cache or the download has
	 *         started, false if the request was ignored.
	 */
	public final boolean downloadAudio(String audioFileUrl,
			boolean overwrite, boolean autoplay) {
		// A null or empty url is rejected with false.
		if (cache != null 
				&& audioFileUrl != null && audioFileUrl.length() > 0) {
			
			// If overwrite is false and the file is already in cache, return
			// immediately
			if (!overwrite && cache.isCached(audioFileUrl)) {
				
				// If the file is downloaded
				String toFilePath = cache.getItemFilePath(audioFileUrl);
				if ((new File(toFilePath)).exists()) {
					// Change the status to READY and return true. Do not
					// download the file since it is already there.
					cache.setItemStatus(audioFileUrl, CacheItem.Status.READY);
					
					// ALREADY_IN_CACHE carries the same FROM_URI, TO_PATH and AUTOPLAY extras as
					// DOWNLOADED, so receivers can play from either.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", audioFileUrl);
			        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", toFilePath);
			        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", autoplay);
			        
			        sendBroadcast(broadcastIntent);
					
					return true;
				}
			}
				
			// Without a network the request returns false and the item's status is left unchanged.
			if (NetworkUtil.isAvailable()) {
				
				// Set status to QUEUED
				cache.setItemStatus(audioFileUrl, 
						CacheItem.Status.QUEUED);
				
				// Create the target directory if it doesn't exist.
				(new File(cache.getAudioCacheDir())).mkdirs();
				
				// Assign a new file path to the item
				String filePath = cache.createFilePath(audioFileUrl);
				// The path must be stored before the intent is built, because TO_PATH is read back
				// from the cache below.
				cache.setItemFilePath(audioFileUrl, filePath);

				// Start the download service
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
				fileDownloaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", 
						audioFileUrl);
				fileDownloaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", 
						cache.getItemFilePath(audioFileUrl));
				fileDownloaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ACCEPT_HEADER", 
						"audio/*");
				fileDownloaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", 
						autoplay);
				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the cache check above is skipped.
				fileDownloaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.OVERWRITE", 
						false);
				
				// A text/html response is listed to the downloader as unacceptable for an audio
				// request.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra(
						"com.renvovik.osaathibaaghiduaatifaslam.extra.UNACCEPTABLE_MIME_TYPES", 
						unacceptableMimeTypes);
				
				startService(fileDownloaderIntent);
				
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * The FILE extra is empty and no ERROR_MESSAGE is sent, so receivers get a generic error.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILE", "");
        sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is sent as the enum constant's name. Receivers must map it back with
	 * CacheItem.Status.valueOf.
	 */
	final void broadcastStatusChange(String audioFileUrl, CacheItem.Status status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILE", audioFileUrl);
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Checks if this item is in cache.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to check for
	 * @return true if this item is in the cache, false if it is not or
	 *         there is no cache
	 */
	@Override
	public final boolean containsItem(String audioFileUrl) {
		return (cache != null ? cache.containsItem(audioFileUrl)
				: false);
	}
	
	/**
	 * Checks if the file of the item is cached.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to check
	 * @return true if this audioFileUrl has a cached item, false if it has
	 *         not or there is no cache
	 */
	@Override
	public final boolean isCached(String audioFileUrl) {
		return (cache != null ? cache.isCached(audioFileUrl)
					: false);
	}

	/**
	 * Gets the status of the CacheItem at the given audioFileUrl.
	 * 
	 * @param audioFileUrl
	 *            audioFileUrl of the item to query
	 * @return the status of the item, or Status.NONE if there is no cache
	 */
	@Override
	public final CacheItem.Status getItemStatus(String audioFileUrl) {
		return (cache != null ? 
				cache.getItemStatus(audioFileUrl)
				: CacheItem.Status.NONE);
	}

	/**
	 * Returns the path to the file of the CacheItem, or an empty string if
	 * there is no cache.
	 * 
	 * @param audioFileUrl
	 *            the audioFileUrl of the cache item
	 * @return the file path of the item identified by the audioFileUrl
	 */
	@Override
	public final String getItemFilePath(String audioFileUrl) {
		return (cache != null ? cache.getItemFilePath(audioFileUrl) 
				: "");
	}

	/**
	 * Returns the name of the CacheItem, or an empty string if there is no
	 * cache.
	 * 
	 * @param audioFileUrl
	 *            the audioFileUrl of the cache item
	 * @return the name of the item identified by the audioFileUrl
	 */
	@Override
	public final String getItemName(String audioFileUrl) {
		return (cache != null ? cache.getItemName(audioFileUrl) 
				: "");
	}
	
	/**
	 * Creates a new file path for an item.
	 * 
	 * @param audioFileUrl
	 *            the audioFileUrl of the item that will be associated with the
	 *            file path being created
	 * @return the file path, or an empty string if there is no cache
	 */
	@Override
	public final String createFilePath(final String audioFileUrl) {
		return (cache != null ? cache.createFilePath(audioFileUrl) 
				: "");
	}
	

    /**
     * savingFileName is "" whenever no save is in progress.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String savingFileName;
    /**
     * Starts an asynchronous save of the current map under cacheFileName. A request for the name
     * already being saved is ignored. A request for a different name replaces savingFileName, so a
     * later result for the earlier name is dropped by AudioCacheSaverReceiver. The cast means this
     * only works when cache is an AudioCacheMap.
     */
    final void saveCache(String cacheFileName) {
		if (cacheFileName != null 
				&& cacheFileName.length() > 0
				&& cache != null
				&& !cacheFileName.equals(savingFileName)) {
			
			Intent audioCacheSaverIntent = new Intent(this, AudioCacheSaver.class);
			audioCacheSaverIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUDIO_CACHE", 
					(AudioCacheMap) cache);
			audioCacheSaverIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", 
					cacheFileName);
			
			saving = true;
			savingFileName = cacheFileName;
			
			startService(audioCacheSaverIntent);
		}
    }
    
    /**
     * loadingFileName is "" whenever no load is in progress.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private String loadingFileName;
    /**
     * Starts an asynchronous load. A request for the name already being loaded is ignored. A
     * different name replaces loadingFileName, so only the newest load's LOADED result replaces
     * the cache.
     */
    final void loadCache(String cacheFileName) {
		if (cacheFileName != null 
				&& cacheFileName.length() > 0
				&& cache != null
				&& !cacheFileName.equals(loadingFileName)) {
			
			Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
			audioCacheLoaderIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", 
					cacheFileName);
			
			loading = true;
			loadingFileName = cacheFileName;
			
			startService(audioCacheLoaderIntent);
			
			// Clears the pending load once it is started, so a save result arriving afterwards
			// does not start the same load again.
			if (cacheFileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
    }
	
	/**
	 * Deletes the cached audio file of an item.
	 * 
	 * @param audioFileUrl
	 *            the audioFileUrl of the cached item to delete
	 * @return true if the request was accepted, false if the item is not
	 *         cached or the file cannot be deleted now.
	 */
	public final boolean deleteAudio(String audioFileUrl) {
		// Returns false when the url is null or empty, or when the item is not cached.
		if (cache != null 
				&& audioFileUrl != null 
				&& audioFileUrl.length() > 0
				&& cache.isCached(audioFileUrl)) {

			// Get and validate the file name
			final String filePath = cache.getItemFilePath(audioFileUrl);
			// A cached item with no file path counts as accepted, and nothing is changed.
			if (filePath == null || filePath.length() == 0)
				return true;

			// Delete the file
			if ((new File(filePath)).exists()) {
				// The file is deleted in the background. Status and broadcasts are updated only
				// when the result arrives.
				new DeleteFileTask(new DeleteCallback() {

					@Override
					public final void onResult(boolean deleted) {
						if (deleted) {
							// Successful delete. Set status to ready and
							// set downloaded to false. The service's own setters are used, since
							// they do nothing once onDestroy has released the cache.
							setItemDownloaded(audioFileUrl, false);
							setItemStatus(audioFileUrl, CacheItem.Status.READY);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.DELETED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", audioFileUrl);
							broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", filePath);
							sendBroadcast(broadcastIntent);
						} else {
							// Unsuccessful delete. Report the error.
							String message = getString(R.string.unable_to_delete_file, 
									filePath);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The delete failure sends its text in ERROR_MESSAGE and the url in
							// FILE.
							broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", message);
							broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILE", audioFileUrl);
							sendBroadcast(broadcastIntent);
						}
					}
				}).execute(filePath);
				
			} else {
				// No file to delete. Just set downloaded to false and 
				// change the status back to READY.
				cache.setItemDownloaded(audioFileUrl, false);
				cache.setItemStatus(audioFileUrl, CacheItem.Status.READY);
			}
				
			return true;
		}
		return false;
	}
	
	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
	}
	
    private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}
	

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		// A fresh map replaces a missing cache or the shared EMPTY instance, so onCreate always
		// works on its own map.
		if (cache == null || AudioCacheMap.EMPTY == cache)
			cache = new AudioCacheMap();
		
		// Every status change in the map is broadcast and also passed to the single external
		// listener. The same wiring is repeated when a loaded map replaces this one.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String audioFileUrl, final CacheItem.Status status) {
				broadcastStatusChange(audioFileUrl, status);
				if (listener != null)
					listener.onStatusChanged(audioFileUrl, status);
			}
		});
		
		// Register for the events coming from the file downloader service
		if (downloaderReceiver == null) {
			IntentFilter downloaderServiceEventsFilter = new IntentFilter(
					"com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADED");
			downloaderServiceEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADING");
			downloaderServiceEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.CANCELLED");
			downloaderServiceEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.ERROR");
			downloaderServiceEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderServiceEventsFilter);
		}
		
		if (saverReceiver == null) {
			// Register to receive messages from the Audio Cache Saver
			IntentFilter audioCacheSaverEventsFilter = new IntentFilter(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.SAVED");
			audioCacheSaverEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.CANCELLED");
			audioCacheSaverEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.ERROR");
			audioCacheSaverEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, audioCacheSaverEventsFilter);
				// No save or load is in progress on a newly registered receiver.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			// Register to receive messages from the Audio Cache Loader
			IntentFilter audioCacheLoaderEventsFilter = new IntentFilter(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.LOADED");
			audioCacheLoaderEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.CANCELLED");
			audioCacheLoaderEventsFilter.addAction(
					"com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.ERROR");
			audioCacheLoaderEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, audioCacheLoaderEventsFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later a receiver must declare whether it is exported. These receivers only
		// need this app's own broadcasts, so they are registered as not exported. Older versions
		// have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// The saver receiver is unregistered and savingFileName reset before the final save below.
		// The reset keeps the same-name guard in saveCache from skipping that save. Because the
		// receiver is gone, its SAVED, CANCELLED or ERROR result is never handled here.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Save the cache to disk before it is released.
		saveCache(cacheFileName);
		
		// The listener is detached and the cache released only after the final save has been
		// started. From here on every accessor returns its empty default. No save starts when
		// cacheFileName is still "", which is its value until a LOADED result has been handled.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START and SET_ITEM only ensure the service is running. Unknown actions are ignored.
		if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.SAVE_CACHE")) {
			
			// Save the cache to the file name given in the parameters
			// or to the default file
			String cacheFileName = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
			
			// Without a file name, the default cache file is used. The LOAD_CACHE branch uses the
			// same default, so a save and a later load match.
			if (cacheFileName == null 
					|| cacheFileName.length() == 0)
				cacheFileName = "com.renvovik.osaathibaaghiduaatifaslam_cache.dat";
			
			saveCache(cacheFileName);
			
		} else if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.LOAD_CACHE")) {
			
			// Load the cache from the file name given in the parameters
			// or from the default file
			String cacheFileName = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
			
			if (cacheFileName == null 
					|| cacheFileName.length() == 0)
				cacheFileName = "com.renvovik.osaathibaaghiduaatifaslam_cache.dat";
			
			loadCache(cacheFileName);
			
		} else if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.DOWNLOAD")) {
			
			final String audioFileUrl = 
					intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
			final boolean overwrite = 
					intent.getBooleanExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.OVERWRITE", false);
			final boolean autoplay = 
					intent.getBooleanExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", false);
			
			downloadAudio(audioFileUrl, overwrite, autoplay);
			
		} else if (action.equals("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.DELETE")) {
			// Get the audio file url value
			final String audioFileUrl = 
					intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
			
			deleteAudio(audioFileUrl);
		}
		
    	// The service is not restarted with a null intent after being killed.
    	return Service.START_NOT_STICKY;
	}
	
	
	///////////////////////////////////
	///////////////////////////////////
	// FileDownloader events handler
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Events for urls the cache does not contain are ignored. This also drops events that
            // arrive after a load has replaced the map.
            if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String audioFileUrl = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
            	
            	// Return if audioFileUrl is invalid
            	if (audioFileUrl == null 
            			|| audioFileUrl.length() <= 0
            			|| !cache.containsItem(audioFileUrl))
            		return;
            	
            	final String audioFilePath = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH");
            	
            	cache.setItemStatus(audioFileUrl, CacheItem.Status.DOWNLOADING);
            	
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.DOWNLOADING");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", audioFileUrl);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", audioFilePath);
            	sendBroadcast(broadcastIntent);
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	final String audioFileUrl = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
            	
            	// Return if audioFileUrl is invalid
            	if (audioFileUrl == null 
            			|| audioFileUrl.length() <= 0
            			|| !cache.containsItem(audioFileUrl))
            		return;
            	
            	final String audioFilePath = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH");
            	
				// The downloaded flag is set before the status, so listeners notified of
				// DOWNLOADED already see the file as downloaded.
				cache.setItemDownloaded(audioFileUrl, true);
            	cache.setItemStatus(audioFileUrl, CacheItem.Status.DOWNLOADED);
            	
            	final boolean autoplay = 
            			intent.getBooleanExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY",
            					false);
            	
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.DOWNLOADED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", audioFileUrl);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", audioFilePath);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", autoplay);
            	sendBroadcast(broadcastIntent);
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String audioFileUrl = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
            	
            	// Return if audioFileUrl is invalid
            	if (audioFileUrl == null 
            			|| audioFileUrl.length() <= 0
            			|| !cache.containsItem(audioFileUrl))
            		return;
            	
            	cache.setItemStatus(audioFileUrl, CacheItem.Status.CANCELLED);
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String audioFileUrl = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
            	
            	// Return if audioFileUrl is invalid
            	if (audioFileUrl == null 
            			|| audioFileUrl.length() <= 0
            			|| !cache.containsItem(audioFileUrl))
            		return;
            	
            	cache.setItemStatus(audioFileUrl, CacheItem.Status.ERROR);
            	
            	final String messageFromDownloaderService = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE");
        		
            	if (messageFromDownloaderService != null
            			&& messageFromDownloaderService.length() > 0) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.ERROR");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// As for a delete failure, the text goes in ERROR_MESSAGE and the url in FILE.
            		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", messageFromDownloaderService);
            		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILE", audioFileUrl);
            		sendBroadcast(broadcastIntent);
            	} else
            		broadcastError();
            }
        }
	};
	
	private FileDownloaderReceiver downloaderReceiver;
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Only the result for the file currently being loaded is accepted. Results from
            // superseded loads are dropped.
            if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being loaded
            	if (fileName == null 
            			|| !fileName.equals(loadingFileName))
            		return;
            	
            	// Remembered so that onDestroy saves back to the file that was loaded.
            	cacheFileName = fileName;
            	
            	// The whole map is replaced by the loaded one. The listener must be attached again
            	// below, because the new map has none.
            	cache = (AudioCacheMap) intent.getParcelableExtra(
            			"com.renvovik.osaathibaaghiduaatifaslam.extra.AUDIO_CACHE");
            	
            	if (fileName.equals(pendingLoadFileName))
            		pendingLoadFileName = "";
        		
            	cache.setListener(new CacheListener() {
            		@Override
            		public final void onStatusChanged(String audioFileUrl,
            				CacheItem.Status status) {
            			broadcastStatusChange(audioFileUrl, status);
            			if (listener != null)
            				listener.onStatusChanged(audioFileUrl, status);
            		}
            	});
            	
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.LOADED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", fileName);
            	sendBroadcast(broadcastIntent);
            	loading = false;
            	loadingFileName = "";
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being loaded
            	if (fileName == null 
            			|| !fileName.equals(loadingFileName))
            		return;
            	
        		broadcastCancelled(fileName);
            	loading = false;
            	loadingFileName = "";
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being loaded
            	if (fileName == null 
            			|| !fileName.equals(loadingFileName))
            		return;
            	
        		broadcastError();
            	loading = false;
            	loadingFileName = "";
            }
        }
	};
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Whether the save succeeds, is cancelled or fails, the flags are reset and any
            // pending load is then started. A load waiting on a save is never left stuck.
            if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being saved
            	if (fileName == null 
            			|| !fileName.equals(savingFileName))
            		return;
            	
            	// Broadcast the new status to listeners
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCache.broadcast.SAVED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", fileName);
            	sendBroadcast(broadcastIntent);
            	
            	saving = false;
            	savingFileName = "";
            	
            	if (pendingLoadFileName != null 
            			&& pendingLoadFileName.length() > 0) {
            		loadCache(pendingLoadFileName);
            		pendingLoadFileName = "";
            	}
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being saved
            	if (fileName == null 
            			|| !fileName.equals(savingFileName))
            		return;
            	
            	// Broadcast the new status to listeners
        		broadcastCancelled(fileName);
        		
            	saving = false;
            	savingFileName = "";
            	
            	if (pendingLoadFileName != null 
            			&& pendingLoadFileName.length() > 0) {
            		loadCache(pendingLoadFileName);
            		pendingLoadFileName = "";
            	}
            } else if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	final String fileName = 
            			intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
            	
            	// Return if this is not the file being saved
            	if (fileName == null 
            			|| !fileName.equals(savingFileName))
            		return;
            	
        		broadcastError();
        		
            	saving = false;
            	savingFileName = "";
            	
            	if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            		loadCache(pendingLoadFileName);
            		pendingLoadFileName = "";
            	}
            }
        }
	};

}
