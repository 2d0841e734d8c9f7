/*
 * Shows the playlist held by Audio271328_PlaylistManager and keeps it current from that manager's
 * local broadcasts. onCreate starts the load, and the first broadcast, whatever its kind, starts
 * one expand of the resource arrays. Every broadcast copies the manager's loaded tracks into the
 * list that TrackAdapter reads. A bound AudioCacheService takes download requests from each row's
 * cache button. A title tap goes through TrackMetadataFragment to TrackDetailsCallback and then
 * showTrackInfo, whose posted runnables fill the metadata fields on the main thread and rebuild
 * dialog 2 from them.
 */
package com.elnobex.ac.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: a header image over the track list. The list shows the saved playlist, then
 * the app's arrays expanded over it. A track's button caches it; a tap on its title shows its
 * details (dialog 3 while they load, then dialog 2).
 */
public class Audio271328 extends Activity {

	/**
	 * The same private file name goes to both the load intent and the expand intent, so both work
	 * on one stored playlist.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * Handed to the cache service as its current file as soon as the binding connects.
	 */
	static final String CACHE_FILE = "audio_cache";

	/**
	 * Written only by TrackDetailsCallback.onLoadStatus.
	 */
	String lastFailedUrl;

	/**
	 * These fields are the only input onCreateDialog reads for dialog 2, so every path that shows
	 * it must set all six first.
	 */
	String metadataTitle;
	String metadataArtist;
	String metadataAlbum;
	String metadataComment;
	String metadataNotes;
	String metadataDescription;

	/**
	 * Set to true by both paths that show dialog 2, just before they show it.
	 */
	boolean showingMetadata;

	/**
	 * Null until onServiceConnected and again after a disconnect; TrackHolder checks it, so a
	 * cache tap before binding does nothing.
	 */
	AudioCacheService cacheService;

	/**
	 * Bound to the main looper, so showTrackInfo's posts touch dialogs and fields on the UI thread
	 * whatever thread calls it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Backing list of TrackAdapter; it is refilled in place, never replaced, so the adapter always
	 * holds the current list.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();

	private final TrackAdapter adapter = new TrackAdapter();

	/**
	 * Makes the expand start once per activity instance; later broadcasts, such as
	 * PLAYLIST_EXPANDED, only refresh the list.
	 */
	private boolean expandRequested;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first answer is the load's: the arrays are expanded over the loaded playlist, or
			// over a new one where none loaded, and saved after.
			if (!expandRequested) {
				expandRequested = true;
				// Any first action other than PLAYLIST_LOADED installs an empty playlist from a
				// fresh Loader, whose location, and so id, come from the location setting.
				if (!(Audio271328_PlaylistManager.getPreferencePrefix() + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())) {
					Audio271328_PlaylistManager.setLoadedPlaylist(new Playlist(new Playlist.Loader(), Audio271328.this, (byte) 0));
				}
				// The four resource arrays are parallel: entry i of each describes the same track.
				startService(Audio271328_PlaylistManager.createExpandIntent(Audio271328.this, PLAYLIST_FILE,
						R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
						R.array.playlist_track_types, true));
			}
			// Runs on every broadcast, errors included; with no loaded playlist the list is shown
			// empty.
			tracks.clear();
			if (Audio271328_PlaylistManager.getLoadedPlaylist() != null) {
				tracks.addAll(Audio271328_PlaylistManager.getLoadedPlaylist().tracks);
			}
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Relies on AudioCacheService returning a ServiceBinder from its binding; any other
			// binder fails the cast.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILE, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before the load service starts, so the load's answer cannot
		// arrive before anyone listens.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header));
		RecyclerView list = findViewById(R.id.tracks);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		// All four actions share the manager's preference prefix plus "broadcast.", so they must
		// be built the same way the sender builds them.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(Audio271328_PlaylistManager.getPreferencePrefix() + "broadcast." + name);
		}
		// An intent matches only if the filter lists every category it carries, so broadcasts
		// tagged CATEGORY_DEFAULT need this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate, so the manager and the service no longer
		// hold this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Shows dialog 3 and reads the track in the background; TrackDetailsCallback takes the answer.
	 */
	void showTrackDetails(AudioItem item) {
		// The loading dialog comes up before the read starts, so it is on screen however fast the
		// answer arrives.
		showDialog(3);
		// An existing fragment is reused by tag, so repeated taps do not stack fragments;
		// commitAllowingStateLoss lets the add run even after state was saved.
		TrackMetadataFragment fragment = (TrackMetadataFragment) getFragmentManager().findFragmentByTag(TrackMetadataFragment.TAG);
		if (fragment == null) {
			fragment = new TrackMetadataFragment();
			getFragmentManager().beginTransaction().add(fragment, TrackMetadataFragment.TAG).commitAllowingStateLoss();
		}
		// The callback carries both activity and item, so the answer knows which track's title and
		// description to show.
		fragment.load(item.url, new TrackDetailsCallback(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Non-empty fields are joined with newlines in the order artist, album, comment,
			// notes, description; for example artist "A", album "", comment "C" gives "A\nC".
			StringBuilder text = new StringBuilder();
			for (String line : new String[] { metadataArtist, metadataAlbum, metadataComment, metadataNotes, metadataDescription }) {
				// Each field must be non-null here; blankMissingTagFields guarantees that for
				// artist, album and comment, and both callers set notes to "".
				if (line.length() > 0) {
					text.append(text.length() > 0 ? "\n" : "").append(line);
				}
			}
			return new AlertDialog.Builder(this).setTitle(metadataTitle).setMessage(text)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			// A fresh progress dialog each time, since every finishing path calls removeDialog(3)
			// rather than dismissing it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Turns the track's tag into a TrackMetadata for dialog 2; a track with no tag shows the item's
	 * own details, and one that could not be read a message. All run on the main thread.
	 */
	static void showTrackInfo(Audio271328 outer, AudioItem audioItem, TrackInfo trackInfo) {
		if (trackInfo == null) {
			outer.handler.post(new ReportTrackInfoUnavailable(outer));
		} else if (trackInfo.frames == null) {
			outer.handler.post(new ShowItemDetails(outer, audioItem));
		} else {
			// Frame ids are the ID3v2 ones: TPE1 lead performer, TALB album, COMM comment.
			final TrackMetadata metadata = new TrackMetadata(trackInfo.frames.get("TPE1"), trackInfo.frames.get("TALB"),
					trackInfo.frames.get("COMM"));
			// Both locals are final so that the anonymous Runnable can capture them.
			final InfoCallback callback = new ShowMetadataCallback(outer, audioItem);
			outer.handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMetadataLoaded(metadata);
				}
			});
		}
	}

	/**
	 * Blanks the tag fields that the tag left out, so that dialog 2 shows nothing for them.
	 */
	static void blankMissingTagFields(Audio271328 outer) {
		// Only these three come from the tag; title, notes and description are set by the callers
		// themselves.
		outer.metadataArtist = (outer.metadataArtist != null) ? outer.metadataArtist : "";
		outer.metadataAlbum = (outer.metadataAlbum != null) ? outer.metadataAlbum : "";
		outer.metadataComment = (outer.metadataComment != null) ? outer.metadataComment : "";
	}

	/**
	 * The read is over: its fragment goes.
	 */
	static void removeTrackMetadataFragment(Audio271328 outer) {
		// Looked up by the same tag showTrackDetails used; if none is found, nothing happens.
		Fragment fragment = outer.getFragmentManager().findFragmentByTag(TrackMetadataFragment.TAG);
		if (fragment != null) {
			outer.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Drops the dialog 2 of an earlier track, so that it is made again from the fields.
	 */
	static void removeMetadataDialog(Audio271328 outer) {
		// Activity caches a created dialog by id, so without this showDialog(2) would show the
		// earlier track's text again.
		outer.removeDialog(2);
	}

	/**
	 * Reads the activity's tracks list directly, so any change to it must be followed by a notify
	 * call, as the receiver does.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// Holders are recycled, so the item is rebound on every bind and onClick always acts
			// on the row's current track.
			holder.item = tracks.get(position);
			holder.title.setText(holder.item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/**
	 * One listener serves both views; onClick tells them apart by identity.
	 */
	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final TextView title;

		final View cache;

		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			cache = view.findViewById(R.id.cache);
			title.setOnClickListener(this);
			cache.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Any view other than the cache button is the title.
			if (view != cache) {
				showTrackDetails(item);
			} else if (cacheService != null) {
				// The URL is the key of the download in the cache service.
				cacheService.downloadFile(item.url);
			}
		}
	}

	/**
	 * Callback that hands loaded track info back to {@link Audio271328}.
	 */
	static final class TrackDetailsCallback implements TrackMetadataFragment.TrackCallback {

		final Audio271328 outer;
	
		final AudioItem audioItem;

		TrackDetailsCallback(Audio271328 anOuter, AudioItem anAudioItem) {
			outer = anOuter;
			audioItem = anAudioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// Passes the answer on unchanged; a null trackInfo becomes the "unable to get track
			// info" toast.
			showTrackInfo(outer, audioItem, trackInfo);
		}
	
		@Override
		public final void onLoadStatus(String url, int responseCode) {
			// remember the URL only for these response codes
			switch (responseCode) {
			// Only codes -1 and -3 record the URL in lastFailedUrl. Every other code, success
			// included, leaves the previous value in place.
			case -1:
			case -3:
				outer.lastFailedUrl = url;
				break;
			default:
				break;
			}
		
		}
	}

	/**
	 * Callback that fills in the track metadata of {@link Audio271328} and shows the metadata dialog.
	 */
	static final class ShowMetadataCallback implements InfoCallback {

		final Audio271328 outer;
	
		final AudioItem audioItem;

		ShowMetadataCallback(Audio271328 anOuter, AudioItem anAudioItem) {
			outer = anOuter;
			audioItem = anAudioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Loading dialog and fragment go first, so neither outlives the answer.
			outer.removeDialog(3);
			removeTrackMetadataFragment(outer);
			// The dialog title always comes from the item, never from the tag.
			outer.metadataTitle = audioItem.title;
			// A null metadata blanks artist, album and comment, so values from a previously shown item
			// never carry over.
			if (metadata != null) {
				outer.metadataArtist = metadata.artist;
				outer.metadataAlbum = metadata.album;
				outer.metadataComment = metadata.comment;
			} else {
				outer.metadataArtist = "";
				outer.metadataAlbum = "";
				outer.metadataComment = "";
			}
			// Notes are always cleared. Title and description always come from the item itself.
			outer.metadataNotes = "";
			outer.metadataDescription = audioItem.description;
			// Turns any tag field that came back null into "", which onCreateDialog needs.
			blankMissingTagFields(outer);
			// The flag is set before dialog 2 is requested.
			outer.showingMetadata = true;
			// Must come before showDialog(2), or the cached dialog of the earlier track would be
			// reused.
			removeMetadataDialog(outer);
			outer.showDialog(2);

		}
	}

	/**
	 * Shows the metadata dialog of {@link Audio271328} with only the item's own details.
	 */
	static final class ShowItemDetails implements Runnable {

		final Audio271328 outer;
	
		final AudioItem audioItem;

		ShowItemDetails(Audio271328 anOuter, AudioItem anAudioItem) {
			outer = anOuter;
			audioItem = anAudioItem;
		}

		@Override
		public final void run() {
			// Same cleanup as the metadata path: loading dialog, fragment, then the cached dialog
			// 2.
			outer.removeDialog(3);
			removeTrackMetadataFragment(outer);
			removeMetadataDialog(outer);
			// Unlike the metadata callback, no loaded fields exist here. Only title and description
			// come from the item, and everything else is blanked so nothing from an earlier item is
			// shown.
			outer.metadataTitle = audioItem.title;
			outer.metadataArtist = "";
			outer.metadataAlbum = "";
			outer.metadataComment = "";
			outer.metadataNotes = "";
			outer.metadataDescription = audioItem.description;
			blankMissingTagFields(outer);
			outer.showingMetadata = true;
			outer.showDialog(2);

		}
	}

	/**
	 * Dismisses the loading dialog of {@link Audio271328} and reports that track info is unavailable.
	 */
	static final class ReportTrackInfoUnavailable implements Runnable {

		final Audio271328 outer;
	
		ReportTrackInfoUnavailable(Audio271328 anOuter) {
			outer = anOuter;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			// Dialog 3 is removed first, so it does not stay on screen behind the message.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
		}
	}
}
