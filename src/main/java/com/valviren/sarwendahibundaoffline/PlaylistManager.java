/*
 * Runs playlist work queued as intents on one worker thread: LOAD reads a file, EXPAND rebuilds
 * the last loaded playlist from string-array resources, and SAVE writes it back. Each step records
 * a PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus and its helpers, and reports its outcome as a local broadcast. The static
 * lastLoadedPlaylist carries the result of one step into the next, so EXPAND and SAVE need a LOAD
 * or setLoadedPlaylist first. CANCEL is handled on the main thread in onStartCommand, flagging the
 * loader and expander that the worker is using.
 */
package com.valviren.sarwendahibundaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread read it and change its state.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand, so once cancelled this service instance reports
	 * every later LOAD as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; onDestroy and the broadcast helpers read it instead
	 * of going back to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVED = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.valviren.sarwendahibundaoffline.Audioplayer_1586941080_0837623f33.PlaylistManager.";
	private static final String EXTRA_KEY_PREFIX = "com.valviren.sarwendahibundaoffline.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), small enough to be computed as an int before
	 * widening to long; used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist lastLoadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads playlist from file.
	 *
	 * @param maxAgeMillis playlist loaded earlier than this age is considered
	 *                     stale and reported in status; 0 or less disables
	 *                     the check
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;

		try {
			long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// If the loader returns without COMPLETED and without throwing, no status is set here,
			// so the caller's LOADING stays in place and the result is null.
			if (!playlistLoader.isCancelled() && playlistLoader.state == Playlist.PlaylistLoader.LoadState.COMPLETED) {
				// A negative age means the recorded load time lies after startTime; that also
				// counts as stale. With a one-day limit, a playlist loaded 90,000,000 ms before
				// startTime is STALE and not returned.
				long age = startTime - playlistLoader.loadedAt;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else { // valid
					result = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the LOADED broadcast goes out from
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		// A stored string that is not a PlaylistStatus constant name makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @return prefix of this manager's action and broadcast names, together
	 *         with trailing dot
	 */
	public static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		lastLoadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return lastLoadedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader to reuse its save logic; the field is reassigned so
		// onDestroy sees this loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Set the field before writing preferences, since broadcastError reads the field for its
		// status extra.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status, so every caller runs setStatus
		// before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and the broadcast helpers run only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// mark a load still in progress as cancelled, unless saving
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING ||
						 playlistLoader.state == Playlist.PlaylistLoader.LoadState.STARTING)) {
			// A loader still starting or running is marked CANCELLED when the service goes down,
			// but not while status is SAVING, so a save is not flagged.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// stop an expansion still in progress
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// sanity checks
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading so a cancel that arrived during the load wins over its
				// result; the expander check uses any expander left from an earlier EXPAND.
				if (cancelled ||
						playlistLoader != null && playlistLoader.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// playlist loaded
					// broadcast loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getLoadedPlaylist get
					// this playlist.
					lastLoadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else { // playlist not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING, or LOADING if none was set.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastLoadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Resource ids default to 0; getStringArray throws Resources.NotFoundException for
				// an id that names no array, so all four must be supplied.
				int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is ruled out here; a null filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.dir);
						String[] fileIds = res.getStringArray(files);
						String[] titlesArray = res.getStringArray(titles);
						String[] descriptionsArray = res.getStringArray(descriptions);
						String[] trackTypesArray = res.getStringArray(trackTypes);
						// Copies the playlist's name, folder, type and tag onto the expander so
						// the rebuilt playlist keeps them.
						playlistExpander.name = playlist.name;
						playlistExpander.folder = playlist.folder;
						playlistExpander.type = playlist.type;
						playlistExpander.tag = playlist.tag;
						expandedPlaylist = playlistExpander.expand(fileIds, titlesArray, descriptionsArray, trackTypesArray)
								.build();
					}
				}
				// A cancel arriving during expand discards its result even though build has
				// already run.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) { // playlist expanded
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist before broadcasting lets receivers and a later
					// SAVE see the expanded version.
					lastLoadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The EXPANDED broadcast is already sent, so the save follows as a separate
					// step with its own SAVED or error broadcast.
					if (saveAfterExpanding) { // save playlist
						savePlaylist(expandedPlaylist, filename);
					}
				} else { // playlist not expanded, broadcast not expanded (error)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success of its checks, or ERROR_SAVING if the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastLoadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes
			// effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// expander still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
