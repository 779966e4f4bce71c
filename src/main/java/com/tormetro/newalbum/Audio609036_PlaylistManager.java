/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step as a PlaylistStatus, both in the status field and in a private SharedPreferences entry, so
 * that static methods can query progress from other components. LOAD reads a file through
 * Playlist.PlaylistFile and stores the result in the static currentPlaylist. EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources and can then save it. SAVE writes
 * currentPlaylist, so both EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist.
 * Results go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread, where
 * it flags the loader and expander that are running.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609036_PlaylistManager extends IntentService
{

    /**
     * Returns the static playlist, which is null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A run is a LOAD, SAVE or EXPAND that has not finished.
     */
    static boolean isRunning(ContextWrapper contextwrapper)
    {
        // Because the status is read from preferences, this reports the last value any instance
        // wrote, not whether a service is alive.
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.SAVING
                || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
        {
            return true;
        } else
        {
            return false;
        }
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns null on cancel, when the loader reports FAILED, when the playlist is too old, when
     * the file is missing and on read errors. On cancel or FAILED the status stays as the caller
     * set it, LOADING. A maxAge of 0 turns off the age check. For example, with one day
     * (86,400,000 ms) and a timestamp two days old, the age is 172,800,000, so the result is
     * STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // towards the age.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED)
                {
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    long age = startTime - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist and broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the catch blocks reach this line, since every path through the try returns.
            setStatus(playliststatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        // The preference file and key must match the ones setStatus writes.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.tormetro.newalbum.Audio609036.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            if (sharedpreferences.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant; the default passed to getString is never used, because contains was
                // checked first.
                return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } else
            {
                return playliststatus;
            }
        } else
        {
            return playliststatus;
        }
    }

    /**
     * A null or empty name goes straight to ERROR_SAVING. On success, the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so CANCEL and onDestroy now act on this save's
            // PlaylistFile; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                Playlist.PlaylistFile playlistfile = loader;
                // State is set by hand here, because write is called directly rather than through
                // load.
                playlistfile.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream dataoutputstream = null;
                try
                {
                    // openFileOutput in MODE_PRIVATE writes to the app's private storage and
                    // replaces any existing file of that name.
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    playlistfile.write(dataoutputstream);
                    playlistfile.state = Playlist.PlaylistFile.State.FINISHED;
                }
                catch (IOException ioexception)
                {
                    playlistfile.state = Playlist.PlaylistFile.State.FAILED;
                    // The exception is rethrown so that the outer catch ends in ERROR_SAVING.
                    throw ioexception;
                }
                finally
                {
                    // An IOException from flush or close also reaches the outer catch, so a failed
                    // close is reported as a failed save. The stream is closed even when flush fails.
                    if (dataoutputstream != null)
                    {
                        try
                        {
                            dataoutputstream.flush();
                        }
                        finally
                        {
                            dataoutputstream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // This is reached on invalid arguments and on any IOException during writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getActionPrefix()
    {
        return "com.tormetro.newalbum.Audio609036.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.tormetro.newalbum.Audio609036.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Naming the class makes the intent start this service directly.
        Intent intent = new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.action.LOAD", null, context, Audio609036_PlaylistManager.class);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio609036_PlaylistManager()
    {
        super("Audio609036_PlaylistManager");
        // Starting at UNKNOWN means status.name() has a value even before setStatus is first
        // called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it stays inside the app's process;
        // onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled, unless the status shows a
        // save in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistFile.State.PENDING || loader.state == Playlist.PlaylistFile.State.RUNNING))
        {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null)
        {
            Playlist.PlaylistBuilder playlistbuilder = expander;
            if (playlistbuilder.state == Playlist.PlaylistBuilder.BuilderSource.PENDING
                    || playlistbuilder.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING)
            {
                playlistbuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.tormetro.newalbum.Audio609036.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME");
                // Without the extra a max age of one day applies. createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.tormetro.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // CANCEL can arrive in the middle of a load through onStartCommand, so the
                    // service flag and the flags of both workers are checked after loading.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.tormetro.newalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                            return;
                        }
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader ended FAILED without throwing.
                        broadcast.putExtra("com.tormetro.newalbum.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                        return;
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else
                {
                    // This branch covers a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if ("com.tormetro.newalbum.Audio609036.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy of the static playlist keeps the rest of this branch working
                // on one playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The four array extras must name string-array resources; each defaults to 0,
                // which names none.
                int filesResId = intent.getIntExtra("com.tormetro.newalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.tormetro.newalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.tormetro.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.tormetro.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // "".equals(null) is false, so a missing file name can still turn this on;
                // savePlaylist then rejects the name with ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.tormetro.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                } else
                {
                    saveAfterExpanding = false;
                }
                Playlist expanded;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new builder is stored in the volatile field so that onStartCommand
                        // and onDestroy can cancel it.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistbuilder = expander;
                            playlistbuilder.description = playlist.description;
                            playlistbuilder.album = playlist.album;
                            playlistbuilder.artist = playlist.artist;
                            playlistbuilder.artwork = playlist.artwork;
                            // The four arrays are passed to addTracks side by side as parallel
                            // arrays.
                            expanded = playlistbuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // This catches a CANCEL that arrived while the builder was running.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.tormetro.newalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                    {
                        // The save's own status, SAVED or ERROR_SAVING, replaces EXPANDED.
                        savePlaylist(expanded, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.tormetro.newalbum.Audio609036.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            "com.tormetro.newalbum.Audio609036.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.tormetro.newalbum.Audio609036.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Nothing clears this flag, so it stays set for the rest of this instance's life.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Being static, this is shared by all instances and kept after the service stops.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status;
}
