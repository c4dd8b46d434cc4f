/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job by the intent action, and reports each result through local broadcasts. Progress
 * is kept both in the volatile status field and in private SharedPreferences, so the static
 * helpers can read it from other components without a service instance. The static currentPlaylist
 * is shared state: LOAD and EXPAND replace it, EXPAND reads it as its source, and SAVE writes it
 * out. A CANCEL intent is handled in onStartCommand on the main thread, flagging the running store
 * or expander instead of waiting in the queue.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587370_PlaylistManager extends IntentService {
	/** The current playlist */
	private static Playlist currentPlaylist;
	/** Local broadcast manager */
	private LocalBroadcastManager broadcaster;
	/** The current store worker for loading or saving a playlist */
	private volatile Playlist.PlaylistStore store;
	/** The current expander worker for expanding a playlist */
	private volatile Playlist.PlaylistBuilder expander;
	/** The operation has been cancelled */
	private volatile boolean cancelled;
	/** The current playlist manager operation status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name passed to super labels the IntentService worker thread.
	 */
	public Audio587370_PlaylistManager() {
		super("Audio587370_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, since every result path sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut off mid-write; a load is only
		// flagged cancelled through the store's state field.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//generate the intent for loading the playlist
	static Intent createLoadIntent(final Context context, final String filename) {
		// The max-age extra is 0, which turns off the staleness test in loadPlaylist; an intent
		// without this extra would get the 86,400,000 ms (24 hour) default from onHandleIntent
		// instead.
		Intent i = new Intent("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.LOAD", null, context, Audio587370_PlaylistManager.class);
		i.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	//get the current operation status
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus commits, so it works from any component using this preferences
		// name; with no STATUS key yet, UNKNOWN is returned.
		SharedPreferences preferences = context.getSharedPreferences("com.midatec.djsalahapamp3.Audio587370.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	//get the action prefix
	public static String getActionPrefix() {
		return "com.midatec.djsalahapamp3.Audio587370.PlaylistManager.";
	}
	
	//get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//get the current expanding status
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	//get the current playlist load/expand status
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	//get the current playlist save/expand status
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//load the given playlist
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns null on every failure path; it sets STALE, NOT_FOUND or ERROR_LOADING, but on a
		// cancelled or failed open it leaves the status at LOADING for onHandleIntent to sort out.
		Playlist result = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		// Kept in the field rather than a local so onStartCommand and onDestroy can flag this
		// store cancelled from the main thread.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// now is taken before the file is opened, so the age is measured from when the
				// load started.
				long now = System.currentTimeMillis();
				store.openFile(this, filename);
				if (store.isCancelled() || store.isFailed()) {
					return result;
				}
				long fileAge = now - store.timestamp;
				// Example: with maxAge 86,400,000 and a file written 90,000,000 ms ago, fileAge
				// exceeds maxAge and the load stops as STALE; a negative age, a timestamp after
				// now, is stale too. A maxAge of 0 skips this test.
				if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = store.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent assigns currentPlaylist and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}
	
	//save the given playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an ERROR broadcast; an EXPAND
		// intent with no FILENAME extra but the save flag set ends here this way.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so onDestroy leaves this store running.
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		try {
			store.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent in = new Intent();
			in.setAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_SAVED");
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(in);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when writePlaylist throws; the success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//set/save status
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance's error broadcasts and onDestroy check; the preference
		// copy serves the static getStatus.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.midatec.djsalahapamp3.Audio587370.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit finishes writing before it returns, so the stored status is in place by
				// the time the next step runs.
				editor.commit();
			}
		}
	}

	//send an error broadcast
	private void broadcastError(final String filename, final String playlistId) {
		// The STATUS extra is read from the status field, so callers must call setStatus first;
		// each caller in this class does.
		Intent in = new Intent();
		in.setAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(in);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; any action other than LOAD, EXPAND and
		// SAVE, CANCEL included, falls through with no effect.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME");
				// Without the extra the max age defaults to 86,400,000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load, so a cancel set by onStartCommand during loading
				// overrides any result; the expander test also catches an expander cancelled
				// earlier in this instance.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent in = new Intent();
						in.setAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_LOADED");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; //set the current playlist variable
						in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", filename);
						in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(in);
					}
					return;
				}
				// A null playlist that was not cancelled ends here; STATUS then holds STALE,
				// NOT_FOUND, ERROR_LOADING, or LOADING when the open failed without an exception.
				Intent in = new Intent();
				in.setAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.STATUS", status.name());
				in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(in);
				return;
			}
			if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole expansion uses one source even if currentPlaylist
				// is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist playlist;
					int fileResId = intent.getIntExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeResId = intent.getIntExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, since only the empty string is
					// checked; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveToFile = !"".equals(filename)
							&& intent.getBooleanExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL arriving during addTracks can reach
							// it through onStartCommand.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] fileArray = resources.getStringArray(fileResId);
								String[] titleArray = resources.getStringArray(titleResId);
								String[] descArray = resources.getStringArray(descResId);
								String[] typeArray = resources.getStringArray(typeResId);
								expander.description = sourcePlaylist.description;
								expander.artworkUrl = sourcePlaylist.artworkUrl;
								expander.author = sourcePlaylist.author;
								expander.tags = sourcePlaylist.tags;
								expander.sourceClass = sourcePlaylist.sourceClass;
								// The builder starts from the source's id and title plus the
								// copied metadata, and the four resource arrays are handed to
								// addTracks together before build makes the new playlist.
								playlist = expander.addTracks(fileArray, titleArray, descArray, typeArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked even when build returned a playlist, so a cancel during expansion
					// discards the result without replacing currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; //set the current playlist variable
							in.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(in);
						}
						// The save runs afterward in the same intent, so the final stored status
						// is SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveToFile) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// There was no current playlist to expand, so the error carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds when the intent is handled, not when
				// it was sent.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// CANCEL is taken here on the main thread because, queued in the IntentService, it
			// would only run after the job it is meant to stop.
			if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the store unless it is saving, and
				// cancels the expander.
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, but onHandleIntent has no branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
