package com.elnobex.ac.dc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background, reporting
 * its progress through local broadcasts and a persisted status.
 */
public class Audio271328_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Only ever set to true, so it stays set for the life of this service instance. It is written
	 * on the main thread and read on the worker, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Also the name of the SharedPreferences file holding the status.
	 */
	private static final String PACKAGE_NAME = "com.elnobex.ac.dc.Audio271328.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.elnobex.ac.dc.Audio271328.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elnobex.ac.dc.Audio271328.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elnobex.ac.dc.Audio271328.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elnobex.ac.dc.Audio271328.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.elnobex.ac.dc.Audio271328.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.elnobex.ac.dc.Audio271328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.elnobex.ac.dc.Audio271328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.elnobex.ac.dc.Audio271328.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.elnobex.ac.dc.Audio271328.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.elnobex.ac.dc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnobex.ac.dc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elnobex.ac.dc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elnobex.ac.dc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elnobex.ac.dc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnobex.ac.dc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnobex.ac.dc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnobex.ac.dc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnobex.ac.dc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Default maximum age of a loaded playlist: 24 hours.
	 */
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
	
	/**
	 * Current status of the service. This is also persisted to shared preferences. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the prefix shared by this service's names.
	 */
	public static String getPreferencePrefix() {
		return PACKAGE_NAME + '.';
	}
	
	/**
	 * Current {@link Playlist.Loader}.
	 */
	private volatile Playlist.Loader loader;
	
	/**
	 * Current {@link Playlist.Expander}.
	 */
	private volatile Playlist.Expander expander;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio271328_PlaylistManager.ACTION_LOAD, null, 
				context, Audio271328_PlaylistManager.class);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so playlists loaded through this intent are
		// never STALE.
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Asks for the loaded playlist to be expanded over the four string arrays, and saved to the
	 * file after when saveAfterExpanding is set.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(Audio271328_PlaylistManager.ACTION_EXPAND, null, 
				context, Audio271328_PlaylistManager.class);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(Audio271328_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	/**
	 * The most recently loaded or expanded playlist.
	 */
	static private Playlist loadedPlaylist;
	
	public Audio271328_PlaylistManager() {
		super("Audio271328_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				// load a resource pointing to a playlist
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Audio271328_PlaylistManager.EXTRA_FILENAME);
				long maxPlaylistAge = intent.getLongExtra(Audio271328_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						MAX_PLAYLIST_AGE);
				// Both null and empty names end with ERROR_LOADING and an error broadcast.
				if (filename == null || "".equals(filename)) {
					// the filename should not be blank
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// attempt to load the requested file
				// note - this may be cancelled part-way through
				Playlist pl = loadPlaylist(filename, maxPlaylistAge);
				
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio271328_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// notify listeners that the playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio271328_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so receivers calling
					// getLoadedPlaylist() see the new one.
					setLoadedPlaylist(pl);
					broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the loaded playlist; this may be cancelled part-way through
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = loadedPlaylist;

				boolean savePlaylist = false;
				if (playlist != null) {
					String playlistId = playlist.id;
		    		// Callers must supply all four array ids. With the default 0, getStringArray
		    		// throws Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename disables saving. A null filename passes here but is
		    		// rejected later by savePlaylist with ERROR_SAVING.
		    		savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
			    	} else if (playlist != null) {
				    	Resources res = this.getResources();
				    	if (res != null) {
					    	expander = new Playlist.Expander(playlist.id, playlist.location);
					    	if (expander != null) {
					    	   	String[] files = res.getStringArray(filesResId);
				    	   		String[] titles = res.getStringArray(titlesResId);
				    	   		String[] descriptions = res.getStringArray(descriptionsResId);

				    	   		String[] trackTypes = res.getStringArray(trackTypesResId);
				    	   		// carry the playlist's cached values over to the expander
				    	   		expander.fileTypeCache = playlist.fileTypeCache;
				    	   		expander.descriptionCache = playlist.descriptionCache;
				    	   		expander.titleCache = playlist.titleCache;
				    	   		expander.trackTypeCache = playlist.trackTypeCache;
				    	   		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    	   	}
				    	}
		    		} 
		    		
			    	// A cancelled expansion reports CANCELLED_EXPANDING even if expand() returned
			    	// a playlist.
			    	if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
				   		AudioService.onPlaylistExpanded(expandedPlaylist);
				   		
						// notify listeners that the playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio271328_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						
						// The save runs on the same worker after the EXPANDED broadcast, so
						// receivers may see EXPANDED before the status moves to SAVING.
						if (savePlaylist) {
							// save the expanded playlist for future use
							savePlaylist(expandedPlaylist, filename);
						}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
				} else {
		    		// With nothing loaded, the error broadcast carries neither a filename nor a
		    		// playlist id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getLoadedPlaylist();
				String filename = intent.getStringExtra(Audio271328_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is currently stored. A null one ends with ERROR_SAVING.
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here - cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		
		// A new loader is created for each load. onStartCommand and onDestroy cancel whichever one
		// this field holds.
		loader = new Playlist.Loader();
		if (loader != null) {
			// attempt to read the requested file
			try {
				// The time is taken before loading, so a slow load does not add to the age.
				long gmt = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or FAILED loader that threw nothing returns null and leaves the
				// status at LOADING.
				if (!loader.isCancelled() && loader.state != Playlist.Loader.LoadState.FAILED) {
					long age = gmt - loader.lastModified;
					// Example: with maxAge 86,400,000 and lastModified 25 hours ago, age is
					// 90,000,000, so the playlist is STALE and null is returned. A negative age
					// (modified in the future) is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// the stored copy is too old to be used
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = new Playlist(loader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException ex) {
				pl = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				pl = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

	/**
	 * Saves a playlist to a private file and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null ||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the expand path calls this with the status still at EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone. A CANCEL intent still
		// marks it cancelled.
		loader = new Playlist.Loader(pl);
		if (loader == null) {
			// failed to prepare loader instance
			return;
		}
		try {
			// write the playlist to the requested file
			loader.state = Playlist.Loader.LoadState.SAVING;
			DataOutputStream os = null;
			try {
				os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 
						MODE_PRIVATE)));
				loader.write(os);
				loader.state = Playlist.Loader.LoadState.SAVED;
			} catch (IOException ioex) {
				// The exception is rethrown so the outer catch sets ERROR_SAVING. The finally
				// block still flushes and closes the stream, and an exception there also ends in
				// ERROR_SAVING.
				loader.state = Playlist.Loader.LoadState.FAILED;
				throw ioex;
			} finally {
				if (os != null) {
					try {
						os.flush();
					} finally {
						os.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			// Skips the error status below, which only an IOException reaches.
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
        super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is LOADING or SAVING is marked cancelled, and never while the status
		// is SAVING.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Loader.LoadState.LOADING || loader.state == Playlist.Loader.LoadState.SAVING)) {
			// cancel loading or saving
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Expander.ExpandState.STARTED || expander.state == Playlist.Expander.ExpandState.RUNNING)) {
			// cancel expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier intent. The CANCEL intent is then queued as usual
		// and does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// stop expansion or load immediately
			cancelled = true;
			if (loader != null) {
				// mark the loader as cancelled
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
			if (expander != null) {
				// mark the expander as cancelled
				expander.cancel();
			}
			// stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Current status of the playlist, which may be stored as a preference to share
     * with the user interface.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus, so any component can read what the worker is doing.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored string must be a PlaylistStatus name, since valueOf throws for any other
			// value.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save the status as a persistent preference as well, so other components can check
		// on what the service is doing
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously on the worker, so the status is persisted before
				// any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio271328_PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation, missing files and other errors apart by this status name.
		broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio271328_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the most recently loaded or expanded playlist.
	 * 
	 * @return the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio271328_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
     * Returns true if the persisted status shows that a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Returns true if the persisted status shows that a playlist is being loaded or expanded.
     */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Returns true if the persisted status shows that a playlist is being saved or expanded.
     */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
