/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a saved playlist through a PlaylistLoader
 * and rejects it as STALE when it is older than the allowed age. The result goes into the static
 * currentPlaylist, which EXPAND and SAVE read later and which other code reaches through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND builds a new playlist from string-array
 * resources on top of the current one and can save it afterwards. Every status change is kept in a
 * field and also written to SharedPreferences, so the static status helpers work without a service
 * instance. CANCEL is caught in onStartCommand on the main thread, where it flags the running
 * loader and builder and stops the service.
 */
package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622488_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate; every result, error or success, is sent through it, so broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/** The currently loaded (or expanded) playlist */
	private static Playlist currentPlaylist;

	/** The current status of playlist loading/saving/expanding */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The currently running loader (if any) */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The currently running builder (if any) */
	private volatile Playlist.PlaylistBuilder builder;
	
	/** Set once a cancel request has been received */
	private volatile boolean cancelled;

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist because it only
	 * applies when maxAge > 0, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.LOAD", null, context, Audio622488_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, stale, unreadable, cancelled
	 * or failed. The matching status is set on each null path, except a quiet cancel or failure,
	 * which leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// Load the playlist
		PlaylistStatus s = PlaylistStatus.ERROR_LOADING;
		// Stored in the field instead of a local so that onStartCommand and onDestroy can flag
		// this load as cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before load runs, so the age is measured from the start of the request,
				// not from when reading finishes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 (24h) and a timestamp 25h before now, age is
					// 90,000,000, so the playlist is STALE. A timestamp later than now gives a
					// negative age and is also treated as stale.
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Playlist is too old-- don't use it
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				s = PlaylistStatus.NOT_FOUND;
				setStatus(s);
			}
			catch(IOException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to get NOT_FOUND instead of ERROR_LOADING.
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
				setStatus(s);
			}
		}

		return result;
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. Success returns early with SAVED
	 * and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL that arrives during a save flags this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error so that the client app will see & handle the error
	 * appropriately.
	 * @param filename The filename they attempted to save/load (or null, if we were expanding).
	 * @param playlistId The playlist they attempted to expand (or null, if we were not expanding)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// The status extra is read when the broadcast is built, so callers set the status first.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		// A loader that is writing a save is not flagged as cancelled on teardown. A load in
		// progress is.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				// Cancel the loading operation
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(builder != null && (builder.isRunning() || builder.isPending()))
		{
			// Cancel the builder
			builder.cancel();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		// Runs on the single worker thread, so requests never overlap. Only CANCEL reaches the
		// running work, through onStartCommand.
		if(workIntent != null)
		{
			String action = workIntent.getAction();
			if("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.LOAD".equals(action))
			{
				// Update the status
				setStatus(PlaylistStatus.LOADING);

				// Determine the file to load and the maximum cache age
				String filename = workIntent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME");
				// Falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms only when the extra is absent.
				// createLoadIntent always sends 0.
				long maxAge = workIntent.getLongExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist result = loadPlaylist(filename, maxAge);
                // && binds tighter than ||, so each null check guards only its own isCancelled
                // call. The cancelled flag stays true for the rest of this service instance.
                if(cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
                {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
                }

				// Notify the client that the playlist is loaded
				if(result != null)
				{
					// Yes. Broadcast a PLAYLIST_LOADED message
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make the loaded playlist available globally
					currentPlaylist = result;

					// Attach the filename of the loaded playlist
					intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", result.id);

					// Broadcast it
					broadcastManager.sendBroadcast(intent);
				}
				else
				{
					// No. Broadcast a PLAYLIST_NOT_LOADED message
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Attach the status code
					intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", filename);

					// Broadcast it
					broadcastManager.sendBroadcast(intent);
				}
				return;
			}
			else if("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.EXPAND".equals(action))
			{
				// Set the status
				setStatus(PlaylistStatus.EXPANDING);

				// Determine the needed resources
				Playlist newPlaylist = null;
				// Expanding needs an earlier successful LOAD or a call to setCurrentPlaylist.
				// Otherwise the request ends as ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				if(oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String baseId = oldPlaylist.id;
				// All four ids default to 0 when absent. getStringArray throws
				// Resources.NotFoundException for an id with no matching array.
				int filesId = workIntent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = workIntent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = workIntent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = workIntent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = workIntent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. If the save flag is set,
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& workIntent.getBooleanExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if(cancelled)
                {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
					return;
                }
				else
                {
					if(oldPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// The new playlist keeps the old id and title, and the remaining
							// metadata is copied below, so only the tracks change.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if(builder != null)
							{
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								builder.folder = oldPlaylist.folder;
								builder.subtitle = oldPlaylist.subtitle;
								builder.category = oldPlaylist.category;
								builder.author = oldPlaylist.author;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation is checked before the result, so a build cancelled part way reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if(builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				}
				else if(newPlaylist != null)
				{
					// Update the status
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service about the expanded playlist
					AudioService.onPlaylistExpanded(newPlaylist);

					if(newPlaylist != null)
					{
						// Broadcast that we're finished
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = newPlaylist;
						intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}

					// Runs after the PLAYLIST_EXPANDED broadcast, so clients see the expansion
					// first and then PLAYLIST_SAVED or an error.
					if(saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// Broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
				return;
			}
			else if("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left, and
				// fails with ERROR_SAVING if there is none.
				Playlist playlist = Audio622488_PlaylistManager.currentPlaylist;
				String filename = workIntent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			}
			else if("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued. That lets a cancel reach work
		// already running on the worker thread, and it is why the shared fields are volatile.
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.action.CANCEL".equals(action))
			{
				// User cancelled the current operation
				// Set a flag
				cancelled = true;

				// The IntentService will finish the current operation, then handle any outstanding
				// START_COMMAND messages

				// If we are expanding or loading, cancel the running work
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if(builder != null)
				{
					builder.cancel();
				}

				// Finally, terminate the IntentService, so that we don't process any more requests
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Read the PlaylistManager's status */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read from preferences so callers can check the status from any context, even with no
		// service running. The result is UNKNOWN when the key has never been written.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager", MODE_PRIVATE);
		if(sp != null)
		{
			if(sp.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void saveStatus(String keyName, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager", MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null)
			{
				// Save the status
				editor.putString(keyName, status.name());
				// commit writes synchronously, so the new status is stored before the worker
				// thread goes on to the next step.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Based on the last stored status, which can stay EXPANDING if the process ends mid-expand.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = getStatus(context) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Matches the start of the action, broadcast and preference names used here. The extra keys
	 * use a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app1070169.Audio622488.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Audio622488_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio622488_PlaylistManager");
    }
}
