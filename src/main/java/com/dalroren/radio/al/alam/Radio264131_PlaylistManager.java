/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The result lives in the static currentPlaylist, which
 * other classes read and set through the static accessors. Progress is kept both in the volatile
 * status field and in a SharedPreferences "STATUS" key, so other components can poll it with
 * getStatus. Each outcome is announced by a local broadcast whose action begins with
 * getActionPrefix. A CANCEL intent is handled at once in onStartCommand, which marks the running
 * loader or expander; onHandleIntent then checks for this after the work returns.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264131_PlaylistManager extends IntentService
{
    /**
     * Shared by every caller and service instance. EXPAND reads it as its input and SAVE writes it
     * out. It is replaced only after a successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio264131_PlaylistManager ()
    {
        super ("Radio264131_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because maxAgeMilliSecs <= 0
     * short-circuits the age test, so a file of any age is accepted.
     */
    static Intent loadIntent (Context context, String filename)
    {
        Intent intent = new Intent ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.LOAD", null, context, Radio264131_PlaylistManager.class);
        intent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise it returns the value that
     * setStatus last committed, and valueOf needs the stored string to be an exact PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains ("STATUS"))
            status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));

        return status;
    }

    /**
     * All three checks read the persisted status, so they reflect the last setStatus call even
     * when called from outside the service.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus (contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus (contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix ()
    {
        return "com.dalroren.radio.al.alam.Radio264131.PlaylistManager.";
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        // Every broadcast goes through this manager, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // The loader is left untouched while status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning () || (loader.isPending ())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning () || expander.isPending ()))
            expander.cancel ();

        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach a loader or expander that the worker thread is using now, rather than waiting
        // behind it. The intent is still passed to super, but its branch in onHandleIntent does
        // nothing.
        if (intent != null && "com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel ();

            stopSelf ();
        }

        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. After a
     * cancel the status stays LOADING; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();

        if (loader != null)
        {
            try
            {
                // The time is taken before the file is read. For example, with a max age of
                // 86400000 and a timestamp two days old, age is 172800000, which is over the
                // limit, so the result is STALE. A timestamp later than now gives a negative age,
                // which is also STALE.
                long now = System.currentTimeMillis ();

                loader.load (this, filename);

                if (! loader.isCancelled () && ! loader.hasFailed ())
                {
                    long age = now - loader.timestamp;

                    if (maxAgeMilliSecs <= 0l || (age >= 0l && age <= maxAgeMilliSecs))
                    {
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else
                        setStatus (PlaylistStatus.STALE);
                }
                else if (loader.hasFailed ())
                    setStatus (PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException from
     * save, ends in ERROR_SAVING and an ERROR broadcast that carries the filename but no playlist
     * id. Only a successful save sends PLAYLIST_SAVED.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && ! "".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved. onDestroy skips cancelling it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);

            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    saved = true;
                    setStatus (PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace ();
                }
            }
        }

        if (! saved)
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus first. Every
     * caller in this class does.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (getActionPrefix () + "broadcast.ERROR");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name ());

        if (filename != null)
            broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast (broadcastIntent);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in any component sees the new
     * value.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();

            if (editor != null)
            {
                editor.putString ("STATUS", status.name ());
                editor.commit ();
            }
        }
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();

            if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.LOAD".equals (action))
            {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // The one-day default (86400000 ms) applies only when the extra is missing.
                // loadIntent always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist = null;

                if (filename != null && ! "".equals (filename))
                    playlist = loadPlaylist (filename, maxAgeMilliSecs);
                else
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);

                    return;
                }

                // A cancel takes priority over a playlist that has already loaded. In that case
                // the result is CANCELLED_LOADING and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ()))
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on this success path, so a failed or stale
                        // load keeps the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast (broadcastIntent);
                    }
                }
                else
                {
                    // STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name ());
                    broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.EXPAND".equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
                // must come first. A null playlist gives ERROR_EXPANDING.
                Playlist fatPlaylist = getCurrentPlaylist ();
                final String fatPlaylistId;

                if (fatPlaylist != null)
                    fatPlaylistId = fatPlaylist.id;
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);

                    return;
                }

                // The ids default to 0 when absent. All four must name string-array resources for
                // the getStringArray calls below to succeed.
                final int filesResId = intent.getIntExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // A missing (null) filename passes this test. savePlaylist then rejects it, and
                // the result is ERROR_SAVING.
                final boolean savePlaylist = ! "".equals (filename) && intent.getBooleanExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                // This check happens before any resources are read, so a cancel that arrived
                // earlier skips the expansion entirely.
                if (cancelled)
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, fatPlaylist.id);
                    return;
                }
                else if (fatPlaylist != null)
                {
                    final Resources res = getResources ();

                    if (res != null)
                    {
                        // The expander is stored in the field so that a CANCEL handled on the main
                        // thread can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander (fatPlaylist.id, fatPlaylist.folder);

                        if (expander != null)
                        {
                            final String[] files = res.getStringArray (filesResId), titles = res.getStringArray (titlesResId),
                                    descriptions = res.getStringArray (descriptionsResId), trackTypes = res.getStringArray (trackTypesResId);

                            // Copies the playback state so the expanded playlist keeps the same
                            // shuffle and repeat modes.
                            expander.shuffleMode = fatPlaylist.shuffleMode;
                            expander.repeatMode = fatPlaylist.repeatMode;
                            // expand uses the four parallel arrays of files, titles, descriptions
                            // and track types, and build then produces the new playlist.
                            expandedPlaylist = expander.expand (files, titles, descriptions, trackTypes).build ();
                        }
                    }
                }

                // As with loading, a cancel seen after the work has finished takes priority over a
                // built playlist.
                if (expander != null && expander.isCancelled ())
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, fatPlaylistId);

                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus (PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded (expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        fatPlaylist = expandedPlaylist;
                        // After this, a later SAVE or EXPAND works on the expanded playlist, and
                        // the broadcast carries its id.
                        currentPlaylist = fatPlaylist;
                        broadcastIntent.putExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", fatPlaylist.id);
                        broadcastManager.sendBroadcast (broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and finally to SAVED or ERROR_SAVING.
                    if (savePlaylist)
                        savePlaylist (expandedPlaylist, filename);
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, fatPlaylistId);
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.SAVE".equals (action))
            {
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                savePlaylist (currentPlaylist, intent.getStringExtra ("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.CANCEL".equals (action))
            {
                // handled in onStartCommand
            }
        }
    }
}
