/*
 * Downloads files one request intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that carries
 * the caller's extras plus FROM_URI. onHandleIntent reads the source, target and options, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * FileFetcher.fetch with a DownloadProgressListener. A CANCEL intent acts at once on the main
 * thread in onStartCommand, setting the volatile cancelled flag on the service and on the current
 * listener. The listener's onProgress returns that flag to stop the fetch, and onHandleIntent then
 * broadcasts CANCELLED instead of DOWNLOADED. mUri and mTimestamp identify the running download so
 * that a cancel naming a URI stops only a matching one.
 */
package com.elnobex.ac.dc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * broadcastManager is set here, before any intent is handled, because every broadcast method
     * depends on it.
     */
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * If a fetch is still running, its next onProgress call sees the flag and returns true, so the
	 * transfer stops.
	 */
	public void onDestroy() {
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
	 * download is running instead of waiting behind it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null && action.equals("com.elnobex.ac.dc.FileDownloader.action.CANCEL")) {
			final String fromUri = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
			final long timestamp = intent.getLongExtra("com.elnobex.ac.dc.extra.TIMESTAMP", 0);
			boolean valid = true;
			// Example: a cancel stamped 100 arriving while the running download is stamped 200 is
			// older than that download and is ignored. A 0 on either side skips the check.
			if(timestamp != 0 && mTimestamp != 0 && timestamp < mTimestamp) {
				valid = false;
			}
			// A null FROM_URI cancels whatever is running, even if it is stale. An empty one
			// cancels nothing. Any other value must equal mUri and pass the timestamp test.
			if(fromUri == null || (!fromUri.isEmpty() && fromUri.equals(mUri) && valid)) {
				cancelled = true;
				if(progressListener != null) {
					progressListener.cancelled = true;
				}
				// The worker reports CANCELLED once the fetch stops, and goes on with the intents
				// queued after it.
			}
		}
	}

	// Every intent, CANCEL included, is still passed on and queued, and onHandleIntent skips the
	// CANCEL ones.
	return super.onStartCommand(intent, flags, startId);
	}

    protected void onHandleIntent(Intent intent) {

        // A CANCEL was handled in onStartCommand; queued here too, it is no download.
        if ("com.elnobex.ac.dc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // These fields are volatile because they are written here on the worker thread and read by
        // onStartCommand on the main thread. A cancel flagged before this download was for another.
        cancelled = false;
        mUri = intent.getStringExtra("com.elnobex.ac.dc.extra.FROM_URI");
		mTimestamp = intent.getLongExtra("com.elnobex.ac.dc.extra.TIMESTAMP", 0);
        final String target = intent.getStringExtra("com.elnobex.ac.dc.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.elnobex.ac.dc.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elnobex.ac.dc.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.elnobex.ac.dc.extra.OVERWRITE", true);
            
        // Without a source or target nothing is fetched, and the ERROR broadcast may carry a null
        // FROM_URI.
        if(mUri == null || target == null) {
            
            broadcastError(mUri, getString(R.string.error_invalid_parameters), intent);
            return;
            
        }

        // A null result means downloadFile has already broadcast ERROR for an I/O failure.
        final File result = downloadFile(mUri, target, accept, unacceptable, overwrite, intent);

		// Checked before success, so a cancelled download never reports DOWNLOADED even if a file
		// was returned. This is the download's one CANCELLED broadcast.
		if (cancelled) {
			broadcastCancelled(mUri, intent);
			return;
		}

		// With overwrite false and an existing file, this reports the untouched file as
		// DOWNLOADED.
		if (result != null) {
            
            broadcastDownloaded(mUri, result.getAbsolutePath(), intent);
            
        }
        
    }
    
    /**
     * When target is a directory, the file name is guessed from the URL and appended. The method
     * returns the target file, including after an aborted fetch, or null after an I/O error.
     */
    private File downloadFile(String fromUri, final String target, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(fromUri == null || target == null) return null;
        
        File targetFile = new File(target);
        
        if(targetFile.isDirectory()) {
            
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            
            targetFile = new File(targetFile, filename);
            
        }

        // The existing file is returned with no DOWNLOADING broadcast, no lock and no fetch.
        if(!overwrite && targetFile.exists()) {
            
            return targetFile;
            
        }

		
		// The Wi-Fi lock keeps the radio on during the transfer. It is not reference-counted, so
		// one release undoes the acquire. If acquire throws UnsupportedOperationException, the
		// download goes on without the lock.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {

			if(mWifiLock != null) {
				mWifiLock.setReferenceCounted(false);
				try {
					mWifiLock.acquire();
				} catch(UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}
			
			try {
            
				final String pathName = targetFile.getAbsolutePath();
            
				final Intent downloadIntent = new Intent();
				downloadIntent.setAction("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADING");
				downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					// The caller's extras go in first, so the FROM_URI and TO_PATH written next
					// override them. TO_PATH is the resolved absolute path, including any guessed
					// file name.
					downloadIntent.putExtras(intent.getExtras());
				}
            
				downloadIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", pathName);
            
				broadcastManager.sendBroadcast(downloadIntent);
            
				// The listener keeps its own copy of the request intent for its PROGRESS extras.
				// It is stored in the volatile field so onStartCommand can flag it.
				progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
				// A cancel that came before the listener existed stops it too.
				if(cancelled) {
					progressListener.cancelled = true;
				}
            
				FileFetcher.fetch(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            
			} catch(IOException e) {
            
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
            
				return null;
			}

		} finally {
			if(mWifiLock != null) {
				if(mWifiLock != null && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
			}
		}


        
        return targetFile;
    }

    /**
     * Like the other broadcast helpers, this copies the caller's extras before setting its own
     * keys, so FROM_URI and the status extras always win.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.elnobex.ac.dc.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(intent != null) {
			downloadedIntent.putExtras(intent.getExtras());
		}

        downloadedIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.elnobex.ac.dc.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.elnobex.ac.dc.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(intent != null) {
			errorIntent.putExtras(intent.getExtras());
		}

        errorIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.elnobex.ac.dc.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

	private void broadcastCancelled(String fromUri, Intent intent) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.elnobex.ac.dc.FileDownloader.broadcast.CANCELLED");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(intent != null) {
			errorIntent.putExtras(intent.getExtras());
		}

        errorIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
	}

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and hands the cancel flag back to the
     * fetch through the return value of onProgress.
     */
    private final class DownloadProgressListener implements FileFetcher.FetchListener {
        
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
		volatile boolean cancelled;
        
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, with a floor of 2 MiB. A 100 MiB file gives 5,242,880
            // bytes, while a 10 MiB file or an unknown total of 0 gives 2,097,152.
            final int chunkSize = (int) (totalBytes * 0.05);
            return Math.max(chunkSize, 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long sizeInBytes) {
            totalBytes = sizeInBytes;
        }

        // Returns true when the download should be aborted.
        @Override
        public final boolean onProgress(long bytesRetrieved) {

			// Once cancelled, no further PROGRESS broadcasts are sent.
			if(!cancelled) {
				final Intent progressIntent = new Intent();
				progressIntent.setAction("com.elnobex.ac.dc.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if(originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}

				progressIntent.putExtra("com.elnobex.ac.dc.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.elnobex.ac.dc.extra.PROGRESS_BYTES", bytesRetrieved);
				progressIntent.putExtra("com.elnobex.ac.dc.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(progressIntent);
			}

			return cancelled;
        }

    }
    LocalBroadcastManager broadcastManager;
    /**
     * This is written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread.
     */
    volatile DownloadProgressListener progressListener;
	private volatile boolean cancelled;
	private volatile String mUri;
	private volatile long mTimestamp;

}
