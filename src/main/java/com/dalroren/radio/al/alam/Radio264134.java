package com.dalroren.radio.al.alam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; updatePlaylistView passes
 * this for each of those three roles when it creates the AudioListAdapter, so adapter callbacks
 * land in onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Radio264134 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener {

	/** Static members **/

    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean enabled = true;


    /** This class is used to execute a background task of synchronizing the audio cache. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute is called: doInBackground and onPostExecute both
         * dereference it with no null check, and they read its playlist, audioService,
         * cacheService and recyclerView fields directly.
         */
        Radio264134 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Compares each playlist item's cache entry with the disk and with the player's state on a
         * worker thread, and returns Boolean true when any entry was changed, so that
         * onPostExecute knows whether the list must be redrawn. If either playlist or cacheService
         * is null, no work is done and the result is false.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {

            // Becomes true whenever a cache entry's status is changed below; queueing a download
            // alone leaves it false.
            boolean doUpdate = false;

            if ( activity.playlist != null && activity.cacheService != null ) {

                boolean fileExists;
                boolean networkAvailable;

                // fileExists holds NetworkState.isWifi(), and every fileValid test below is ANDed
                // with it. When it is false, every entry marked cached is unmarked and every
                // DOWNLOADED entry is set to NONE, even if its file is on disk.
                fileExists = NetworkState.isWifi();
                // Only gates the start of QUEUED downloads; the file checks above do not depend on
                // it.
                networkAvailable = NetworkState.isDownloadAllowed();

                // With the audio service bound, the loop also reconciles PLAYING, STREAMING and
                // PAUSED states. Without it, the else branch only checks the files.
                if ( activity.audioService != null ) {

                    // The audio service is available.
                    boolean matchingPlaylist;
                    AudioItem serviceItem;

                    // matchingPlaylist is true when the service is playing this same playlist.
                    // Otherwise serviceItem is AudioItem.empty(), so isSameAs compares against an
                    // empty item instead of null and no row is treated as current.
                    matchingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    serviceItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel(true) in onStop ends the
                    // scan early. Changes already made to earlier items remain in place.
                    for ( int i = 0; i < playlistLength && !isCancelled(); i++ ) {

                        AudioItem item = activity.playlist.getItem( i );
                        // A null slot is skipped, and so is its current-item status update.
                        if ( item != null ) {

                            boolean isCurrentItem;
                            String srcUrl = item.uri;

                            // Computed before the cache lookup because it is also used below for
                            // items that have no cache entry.
                            isCurrentItem = item.isSameAs( serviceItem );

                            // Does this item exist in the audio cache?
                            if ( activity.cacheService.containsItem( srcUrl ) ) {

                                // Item exists in the cache, so get the current status.
                                CacheItem cacheItem = activity.cacheService.getItem( srcUrl );
                                // An entry flagged as cached keeps that flag only if its file name
                                // is non-empty and the file still exists under
                                // cacheService.getFilePath.
                                if ( cacheItem.cached ) {

                                    // It is marked as cached, make sure it still exists on disk.
                                    boolean fileValid;

                                    // The conditions short-circuit left to right, so a null or
                                    // empty fileName is rejected before a File is built from the
                                    // path.
                                    fileValid = fileExists && ( activity.cacheService != null &&
                                                                cacheItem.fileName != null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    // A missing file clears the cached flag and requests a redraw;
                                    // a valid file leaves the entry untouched and doUpdate
                                    // unchanged.
                                    if ( !fileValid ) {

                                        // Mark it as not cached.
                                        activity.cacheService.markCached( srcUrl, false );
                                        doUpdate = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                    // It is marked as downloaded but not cached.
                                    // Update it to (a) cached or (b) none, depending on file validity.
                                    boolean fileValid;
                                    // Same validity test as for cached entries. Here both outcomes
                                    // change the entry: a valid file promotes it to cached, and
                                    // anything else resets it to NONE.
                                    fileValid = fileExists && ( activity.cacheService != null &&
                                                                cacheItem.fileName != null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() );

                                    if ( fileValid ) {

                                        // Mark as cached.
                                        activity.cacheService.markCached( srcUrl, true );
                                    }
                                    else {

                                        // Not cached, set status to "none".
                                        activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.NONE );
                                    }

                                    // Always set on the DOWNLOADED path, because that state is
                                    // always replaced by one of the two outcomes above.
                                    doUpdate = true;
                                }

                                // Read from the cacheItem object fetched before the updates above,
                                // so the decision below uses that object's state field as it
                                // stands now.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry starts downloading only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams. Others stay queued for a later sync.
                                if ( networkAvailable && state == CacheItem.CacheState.QUEUED ) {

                                    // If an item has been queued, and a connection exists, start downloading.
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {

                                        // Queue an asynchronous download request.
                                        activity.cacheService.queueDownload( item.uri );
                                    }
                                }
                                else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is set to STOPPED. For
                                    // example, after the service moves from track 2 to track 3,
                                    // track 2's leftover PLAYING state becomes STOPPED.
                                    if ( !matchingPlaylist || !isCurrentItem ) {

                                        // Not the current item, so it is no longer playing.
                                        activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.STOPPED );
                                        doUpdate = true;
                                    }
                                }
                            }

                            // Runs whether or not the cache already has an entry for srcUrl, so
                            // the current item's status is written through setItemStatus in either
                            // case.
                            if ( matchingPlaylist && isCurrentItem ) {

                                // This is the current item, update if it is playing or paused.
                                if ( activity.audioService.isPlaying() ) {

                                    // Set status based on whether we are streaming or playing cached audio.
                                    if ( activity.audioService.isStreaming() ) {

                                        activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.STREAMING );
                                    }
                                    else {

                                        activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.PLAYING );
                                    }

                                    doUpdate = true;
                                }
                                else if ( activity.audioService.isPaused() ) {

                                    // Set status as "Paused".
                                    activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.PAUSED );
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // NO service. Loop through all items, if cached make sure the file still exists.
                    int playlistLength = activity.playlist.size();
                    // Without the audio service, no item can be current, so only the cached and
                    // downloaded file checks are repeated. Queued downloads are not started from
                    // this branch.
                    for ( int i = 0; i < playlistLength && !isCancelled(); i++ ) {

                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {

                            String srcUrl = item.uri;

                            if ( activity.cacheService.containsItem( srcUrl ) ) {

                                CacheItem cacheItem = activity.cacheService.getItem( srcUrl );
                                if ( cacheItem.cached ) {

                                    boolean fileValid;

                                    fileValid = fileExists && ( activity.cacheService != null &&
                                                                cacheItem.fileName != null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( !fileValid ) {

                                        // Item is not cached.
                                        activity.cacheService.markCached( srcUrl, false );
                                        doUpdate = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                    boolean fileValid;

                                    fileValid = fileExists && ( activity.cacheService != null &&
                                                                cacheItem.fileName != null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( fileValid ) {

                                        // Item is cached, update it.
                                        activity.cacheService.markCached( srcUrl, true );
                                    }
                                    else {

                                        activity.cacheService.setItemStatus( srcUrl, CacheItem.CacheState.NONE );
                                    }

                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {

                AudioCacheService service = activity.cacheService;
            }

            // The task is raw-typed, so the flag is boxed as an Object and unboxed again by
            // onPostExecute.
            return new  Boolean( doUpdate );
        }

        /**
         * Runs on the UI thread after doInBackground and redraws only when the task was not
         * cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute( Object updated ) {

            if ( !isCancelled() && ((Boolean) updated).booleanValue() == true ) {

                // recyclerView is checked because the task can finish after onStop or before the
                // list exists.
                if ( activity.recyclerView != null ) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {

                        // Force a redraw of the views.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Station id used for the share text. */
    int stationId = -1;


    /**
     * Builds the share text for one item. It uses "Title (Artist, Album, Year)" with only the
     * parts that exist, appends the URL for remote items, and falls back to the bare URL when
     * there is no title. For example, title "Song", no artist, album "LP", year "1999" gives "Song
     * (LP, 1999)". The result always goes through the listening_to format, even when the inner
     * text is empty.
     */
    private String describeNowPlaying( AudioItem currentItem ) {

        // Stays empty for a null item, or for an item with neither title nor URL; it is still
        // wrapped by listening_to at the end.
        String nowPlaying = "";

        // Get AudioItem that is playing and generate message like the notification does.
        if ( currentItem != null && currentItem.title != null && currentItem.title.length() > 0 ) {

            // We know the exact track playing. Build the string.
            String title = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, so a bare title never gets "()" after it.
            if ( haveArtist || haveAlbum || haveYear ) {

                // Format:  Title (Artist, Album, Year)
                nowPlaying += title + " (";
                // A comma is added only before a part that follows another present part. For
                // example, artist "A" and year "Y" with no album give "Title (A, Y)".
                if ( haveArtist ) {

                    nowPlaying += artist;
                    if ( haveAlbum ) {

                        nowPlaying += ", " + album;
                    }

                    if ( haveYear ) {

                        nowPlaying += ", " + year;
                    }
                }
                else {

                    if ( haveAlbum ) {

                        nowPlaying += album;
                        if ( haveYear ) {

                            nowPlaying += ", " + year;
                        }
                    }
                    else {

                        if ( haveYear ) {

                            nowPlaying += year;
                        }
                    }
                }

                nowPlaying += ")";
            }
            else {

                // Just the track title.
                nowPlaying += title;
            }

            // Remote items get their URI after a single space, so a remote "Song" becomes "Song "
            // followed by the URI.
            if ( currentItem.isRemote() ) {

                // Append the track's url.
                if ( nowPlaying.length() > 0 ) {

                    nowPlaying += " ";
                }

                nowPlaying += currentItem.uri;
            }
        }
        else if ( currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0 ) {

            // Just show the url.
            nowPlaying = currentItem.uri;
        }

        // Formats the text into the listening_to resource string. Because of this, callers never
        // receive an empty string from this method.
        nowPlaying = getString( R.string.listening_to, nowPlaying );
        return nowPlaying;
    }

 /** the following is for handling onRequestPermissionsResult(). */
    /** Request code being handled by the permission requester. */
    private int pendingRequestCode = -1;
    /** Selected track being used by the permission requester. */
    private int pendingTrackIndex = -1;

    /**
     * requestCode 1, 2 and 3 select the ringtone, notification and alarm types, as the switch
     * below shows. The code and track index are stored first because the permission answer arrives
     * later, in onRequestPermissionsResult or a dialog callback, which read them back from these
     * fields.
     */
    private void setRingtoneWithPermission( int requestCode, int trackIndex ) {

        // Remember the request, then check the WRITE_EXTERNAL_STORAGE permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE, the work is left to the permission flow, and
        // setAsRingtone is reached only through onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

            // We don't have permission. Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                // When the platform advises a rationale, the request is made only after OK.
                // Cancel, the back key or any other button clear the pending fields so a later
                // callback does nothing.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                                      new DialogInterface.OnClickListener() {

                                          @Override
                                          public void onClick( DialogInterface dialog, int id ) {

                                              switch( id ) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Uses pendingRequestCode, not requestCode, so the
                                                  // code passed to the system is whatever is pending
                                                  // when OK is pressed.
                                                  ActivityCompat.requestPermissions( Radio264134.this,
                                                                                     new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                     pendingRequestCode );
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;

                                              // Any button other than positive or negative is
                                              // treated like a refusal.
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {

                                          @Override
                                          public void onCancel( DialogInterface dialog ) {

                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                          }
                                      });
            }
            else {

                // No rationale is needed, so the system dialog is requested at once and its answer
                // comes back in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions( this,
                                                   new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                   requestCode );
            }
        }
        else {

            // Already have permission. Continue.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            // With permission already held, the code is mapped to a RingtoneManager type at once.
            // Unknown codes fall through to default, and the pending fields are cleared without
            // any action.
            switch( requestCode ) {
            case 1:
                setAsRingtone( trackIndex, ringtoneType );
                break;

            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone( trackIndex, ringtoneType );
                break;

            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone( trackIndex, ringtoneType );
                break;

            default:
                break;
            }

            // Cleared after a direct call so a later onActivityResult or permission result cannot
            // repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service with a LOAD action, the playlist file name and a maximum
     * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist( long maxAge ) {

        // Load the playlist.
        Intent loadIntent = new Intent( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.action.LOAD", null, this, Radio264134_PlaylistManager.class );
        loadIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264134_playlist.json" );
        loadIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( loadIntent );
    }

    /**
     * The trackInfo fields feed dialog 2. showTrackInfo fills them, onPrepareDialog copies them
     * into views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. The track-info context action sets it, preparing
     * dialog 3 reads it, and it is saved under "GettingTrackInfo" so a recreated activity can show
     * the info again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask pendingTask;

    /** Last URL whose stream info could not be loaded. */
    volatile String lastBadHtml;

    /**
     * Shows the track info dialog for the item and its stream info. This method can be invoked
     * from a worker thread; the dialog is shown on the UI thread.
     */
    void showTrackInfo( final AudioItem  item, final StreamInfo streamInfo ) {

        // The pending fields are cleared first, so once the info has arrived, onSaveInstanceState
        // no longer stores an item to fetch again.
        pendingTask = null;
        pendingItem = null;
        if ( handler != null ) {


            // Update the track info fields and show the dialog.
            handler.post( new Runnable() {

                // The handler was created with the activity on its main thread, so this body runs
                // on the UI thread even when showTrackInfo was called from a task callback.
                @Override
                public void run() {

                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog( 3 );
                    // A null result and the shared empty instance are treated the same, so only
                    // the item's own title is shown and the stream summary is blanked.
                    if ( streamInfo == null || streamInfo == StreamInfo.empty() ) {

                        // Can't find StreamInfo. Just show what we know about the item.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {

                        // Generate Shoutcast metadata summary.
                        String newline = System.getProperty( "line.separator" );
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title. For example, "Station" and "Artist - Song"
                        // appear as two paragraphs.
                        if ( streamInfo.getSongTitle().length() > 0 ) {

                            // Include both the track title AND the stream summary.
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        }
                        else {

                            // Just show the track title.
                            trackInfoTitle = item.title;
                        }

                        // Build shoutcast info string.
                        trackInfoShoutcast = getString( streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline;
                        // The summary has five lines: online or offline (status nonzero means
                        // online), current and unique listeners, peak, maximum, and bitrate. Each
                        // line ends with the platform line separator except the last.
                        trackInfoShoutcast += getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + newline;
                        trackInfoShoutcast += getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + newline;
                        trackInfoShoutcast += getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + newline;
                        trackInfoShoutcast += getString( R.string.metadata_bitrate, streamInfo.bitrate );
                    }

                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three rows. Only the title, stream summary and description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset to the top for new content, and showingTrackInfo is set
                    // because onPrepareDialog fills the views only while that flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog; onPrepareDialog
                    // then runs on every show and copies the fields set above.
                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            });
        }
    }

    /**
     * For the given URL, determines whether it previously resolved to bad/unavailable content. If
     * it is the same as before, the track info dialog is shown from the item alone.
     */
    private boolean isNewHtml( String url ) {

        // Compare the url with lastBadHtml.
        if ( url != null && !url.equals( lastBadHtml ) ) {

            // Returns true only for a non-null URL that differs from lastBadHtml, so a null URL
            // counts as already known. For example, with lastBadHtml null, any non-null URL
            // returns true.
            return true;
        }

        return false;
    }

    // Variables for the Track Info dialog.
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it, it is saved
     * with the instance state, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * One listener serves both buttons, and it tells them apart by the button id it receives. The
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {

        // Show dialog.
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder( this ).
            setMessage( message ).
            setPositiveButton( android.R.string.ok, listener ).
            setNegativeButton( android.R.string.cancel, listener ).
            setOnCancelListener( cancelListener ).
            create();
        alertDialog.show();
    }

    /** Shows or hides the play/pause buttons based on whether play is in progress. */
    private void updatePlayPauseButtons( boolean isPlaying ) {

        // If the current playlist is loaded, isPlaying is honored. Otherwise assume false.
        if ( isPlaying && isPlayingCurrentPlaylist() ) {

            // A true argument is kept only when the service is playing this activity's playlist.
            // Playback of another playlist therefore still shows the play button here.
            isPlaying = true;
        }
        else {

            isPlaying = false;
        }

        // The buttons are looked up lazily and cached; a missing view is tolerated at each step.
        if ( playButton == null ) {

            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {

            // Exactly one of play and pause is visible at a time, whenever both views exist.
            if ( isPlaying ) {

                playButton.setVisibility( View.GONE );
            }
            else {

                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {

            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {

            if ( isPlaying ) {

                pauseButton.setVisibility( View.VISIBLE );
            }
            else {

                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist (which
     * may be the same object), then persists it under PLAYLIST_MODE, which getPlaylistOrder reads
     * before anything else.
     */
    private void setPlaylistOrder( Playlist.ShuffleMode mode, String msg ) {

        // Set shuffle mode.
        if ( playlist != null ) {

            playlist.shuffleMode = mode;
        }

        if ( audioService != null ) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {

                servicePlaylist.shuffleMode = mode;
            }
        }

        // Save in preferences.
        SharedPreferences sp = getPreferencesStore();
        if ( sp != null ) {

            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {

                // The enum name is stored so that getPlaylistOrder can read it back with valueOf;
                // commit writes synchronously before the toast.
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Display toast notification.
        if ( msg != null && msg.length() > 0 ) {

            // The menu paths pass null, so only the shuffle toggle button shows a toast.
            showToast( msg );
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to this playlist's field, and is
     * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String msg ) {

        // Set mode in playlist and service.
        if ( audioService != null ) {

            audioService.setRepeatMode( mode );
        }

        if ( playlist != null ) {

            playlist.repeatMode = mode;
        }

        // Save in preferences.
        SharedPreferences sp = getPreferencesStore();
        if ( sp != null ) {

            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {

                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        // Show toast notification.
        if ( msg != null && msg.length() > 0 ) {

            showToast( msg );
        }
    }

    /**
     * Central gate for the screen: player UI updates, service broadcasts and the prev/next buttons
     * act on the service only when it is bound and holds a playlist that isSamePlaylist accepts as
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {

        if ( audioService != null && playlist != null ) {

            if ( playlist.isSamePlaylist( audioService.getPlaylist() ) ) {

                return true;
            }
        }

        return false;
    }

    /** This flag is used determine whether the user has allowed the audio activity to set the ringtone. */
    private boolean ringtoneAllowed = false;

    /** This flag is used determine whether the user has allowed the audio activity to set notification sound. */
    private boolean notificationAllowed = false;

    /** This flag is used determine whether the user has allowed the audio activity to set alarm sounds. */
    private boolean alarmAllowed = false;

    /** This flag used to see whethere the user has allowed the audio activity to share track info. */
    private boolean shareAllowed = true;

    /** This flag is used to show the share action in the options menu. */
    private boolean shareVisible = true;

    /**
     * Asks for the system WRITE_SETTINGS grant. OK opens this app's settings page with request
     * code 50, and onActivityResult re-checks canWriteSettings and then resumes with the stored
     * code and track index.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // We don't have the WRITE_SETTINGS permission. Should we ask the user for this?
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                              new DialogInterface.OnClickListener() {

                                  @Override
                                  public void onClick( DialogInterface dialog, int id ) {

                                      switch( id ) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          {

                                              // Open the WRITE_SETTINGS page.
                                              Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                              // The package URI points the settings page at this
                                              // application's own entry.
                                              intent.setData( Uri.parse( "package:com.dalroren.radio.al.alam" ) );
                                              // 50 is the request code that onActivityResult tests
                                              // for to resume the pending ringtone action.
                                              startActivityForResult( intent, 50 );
                                          }
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;

                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener() {

                                  @Override
                                  public void onCancel( DialogInterface dialog ) {

                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                  }
                              });
    }

    /**
     * A single toast instance is reused by showToast.
     */
    private Toast toast = null;

    /**
     * Display a message to the user in the form of a toast popup.
     * @param message The message.
     */
    private void showToast( String message ) {

        if ( message != null && message.length() > 0 ) {

            // Show the message.
            if ( toast == null ) {

                // The toast is created once with empty text. Later calls only replace its text and
                // show it again, so a new message replaces the one on screen instead of queuing
                // behind it.
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {

                toast.setText( message );
                toast.show();
            }
        }
    }

 /** These members are used for theming. */
    private int primaryColor = 0xdfffffff;
    /**
     * accentColor is derived from the toolbar theme in applyToolbarColor and falls back to
     * primaryColor. Both start at 0xdfffffff until a theme or swatch color is applied.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Set from the toolbar swatch's text color and used as the controls' background.
     */
    private int swatchColor;

    /**
     * -1 means no color was supplied, so the toolbar theme's primary color is used; if there is no
     * toolbar theme, primaryColor keeps its previous value. That color then tints the play, pause
     * and stop icons (SRC_IN keeps their shape) and colors the track title and current-time text.
     */
    private void applyToolbarColor( int newColor ) {

        // Find the toolbar color.
        if ( newColor == -1 ) {

            // Use the primary color of the toolbar theme, if there is one.
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            // A theme id of 0 means the attribute is not set, so neither the primary nor the
            // accent lookup is done against a theme.
            if ( toolbarTheme != 0 ) {

                newColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                primaryColor = newColor;
            }
        }
        else {

            primaryColor = newColor;
        }

        // Now find the swatch accent color.
        accentColor = primaryColor;
        // The theme id is looked up again because the branch above resolves it only when newColor
        // is -1.
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {

            // Start with the toolbar theme colors, and apply the corresponding accent color.
            accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );
        }

        // Apply primary color to icons.
        ImageView icon = (ImageView) findViewById( R.id.play );
        if ( icon != null ) {

            // Set color filter.
            icon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        icon = (ImageView) findViewById( R.id.pause );
        if ( icon != null ) {

            // Set color filter.
            icon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null ) {

            textView.setTextColor( primaryColor );
        }

        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null ) {

            textView.setTextColor( primaryColor );
        }

        icon = (ImageView) findViewById( R.id.stop );
        if ( icon != null ) {

            // Set color filter.
            icon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, index valid, not a live
     * stream, and, for the ringtone type only, a telephony-capable device. Each failure shows a
     * long toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * type, and it answers with broadcasts caught by SetRingtoneReceiver.
     */
    private void setAsRingtone( int trackIndex, int ringtoneType ) {

        // Get external storage state.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {

            if ( playlist != null ) {

                // isValidIndex guards stale or -1 indexes, such as a cleared pendingTrackIndex,
                // and turns them into the "could not get selected item" toast.
                AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( item != null ) {

                    // A live stream can't be used as a ringtone.
                    if ( item.type.isLiveStream() ) {

                        // Show "ringtone for streaming" error message.
                        String error = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) );
                        Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
                    }
                    else {

                        // Only the ringtone type needs a phone; notification and alarm sounds can
                        // be set on devices where hasPhone is false.
                        if ( !hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {

                            // Device is a WiFi-only tablet- show "cannot set ringtone" message.
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                        else {

                            // Start service to set ringtone.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            // The AudioItem is put in as an extra, so it must be serializable in a
                            // form Intent accepts; it is also restored with getParcelable in
                            // onCreate.
                            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                }
                else {

                    // Show "null audio item" error.
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {

                // Show "no playlist" error.
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {

            // Can't read or write to external storage.
            String error = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) );
            Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for anything else. Every call in this activity passes one of those three constants.
     */
    private String getRingtoneTypeName( int ringtoneType ) {

        int stringId;

        // Get the type name.
        switch( ringtoneType ) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( stringId );
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Assets expansion/refresh progress view.
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
     * checks it, and it is carried across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded from resources.
     */
    private boolean needRefresh;

    /**
     * True when the track resources allow expansion. onRestart and onStop use it to decide whether
     * to reload or save the playlist file.
     */
    private boolean playlistExpandable;

 /** These fields support rotating the audio screen. */
    private boolean autoPlayOnStart;
    private int rotation = -1;
    private boolean retainingInstance;

    /**
     * The manager receives a playlist shell built here (path, stored shuffle order, repeat off,
     * class-name id) before the EXPAND intent carries the four track resource arrays and the file
     * name. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and refresh progress
     * is shown meanwhile.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264134_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio264134/radio_playlist_1041433_437239_264134";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // Registered before startService so that the manager's expansion has this shell as its
        // current playlist.
        Radio264134_PlaylistManager.setCurrentPlaylist( expander.build() );

        // Expand the playlist from the track resources.
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264134_track_files );
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264134_track_titles );
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264134_track_descriptions );
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264134_track_types );
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264134_playlist.json" );
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        expandIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );

        // Show refresh progress.
        showRefreshProgress();
    }

    protected RecyclerView recyclerView;
    protected  LinearLayoutManager layoutManager;

    /**
     * The adapter is created the first time and later only given the new playlist. The list is
     * then scrolled to the position saved by saveListPosition. With the service bound, it also
     * handles auto-start: a requested track first, otherwise track 0 when autoPlayOnStart is set.
     * onServiceConnected repeats the same logic for when binding finishes later.
     */
    private void updatePlaylistView() {

        // Update the playlist view.
        if ( recyclerView == null ) {

            return;
        }

        if ( recyclerView.getAdapter() == null ) {

            // Create adapter with the current playlist.
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio264134 ) );
        }
        else {

            // Update the adapter's playlist.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {

                adapter.setPlaylist( playlist );
            }
        }

        // Set list index to the most recent position.
        SharedPreferences sp = getPreferences( MODE_PRIVATE );
        if ( sp != null ) {

            // listIndex lives in the activity's own getPreferences file, not in the shared
            // PREFERENCES store; 0 when nothing was saved.
            int listIndex = sp.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {

                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Do we need to auto-start playback upon startup?
        if ( playlist != null && audioService != null ) {

            if ( autoPlayTrack >= 0 ) {

                // We're resuming playback of a specific track index.
                boolean playingCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. A pause on this same playlist is left alone, so returning to the
                // screen does not override it.
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !playingCurrentPlaylist ) ) {

                    playTrack( autoPlayTrack );
                }

                // The requested track is consumed once, whether or not playback actually started.
                autoPlayTrack = -1;
            }

            else {

                // Automatically start playback at the beginning of the playlist.
                if ( !autoPlayOnStart ) {

                    // Without a fresh-start request, nothing is auto-played and the method ends
                    // here.
                    return;
                }

                boolean playingCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !playingCurrentPlaylist ) ) {

                    playTrack( 0 );
                }
            }

            // Cleared after one attempt so later updatePlaylistView calls, for example after a
            // PLAYLIST_LOADED broadcast, do not restart playback.
            autoPlayOnStart = false;
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
     * prevents double registration.
     */
    private AudioServiceReceiver audioReceiver;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * The shared preferences file name used for the shuffle and repeat modes.
     */
    private static final String PREFERENCES = "com.dalroren.radio.al.alam.AudioActivity";

    private SharedPreferences getPreferencesStore() {

        return getSharedPreferences( PREFERENCES, MODE_PRIVATE );
    }

    /**
     * The shuffle order is chosen by priority: the value saved in preferences, then this
     * playlist's mode, then the service's mode, else SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {

        // Saved playlist order, if any.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPreferencesStore();
        String savedMode = sp != null ? sp.getString( "PLAYLIST_MODE", null ) : null;
        if ( savedMode != null ) {

            mode = Playlist.ShuffleMode.valueOf( savedMode );
        }

        if ( mode == null ) {

            // Get the setting from the playlist or the service.
            if ( playlist != null ) {

                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {

                mode = audioService.getShuffleMode();
            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListPosition() {

        // Save list position to preferences, if possible.
        if ( layoutManager != null ) {

            // -1 means no row is fully visible (empty list or a partial row), so position 0 is
            // saved instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 ) {

                position = 0;
            }

            SharedPreferences sp = getPreferences( MODE_PRIVATE );
            if ( sp != null ) {

                SharedPreferences.Editor ed = sp.edit();
                if ( ed != null ) {

                    ed.putInt( "listIndex", position );
                    if ( playlist != null ) {

                        // Playback state and the current index are stored with the scroll position
                        // only when a playlist exists.
                        ed.putString( "playerState", playlist.playerState.name() );
                        ed.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the manifest permission decides, so this returns true. From API 23 on,
     * Settings.System.canWrite reports the per-app grant the user gives on the system page.
     */
    private boolean canWriteSettings() {

        // This is controlled by the WRITE_SETTINGS permission in the Manifest for
        // APIs < 23, or the CanWriteSettings flag for APIs >= 23.
        boolean canWriteSettings = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            canWriteSettings = Settings.System.canWrite( this );
        }

        return canWriteSettings;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhone() {

        TelephonyManager tm;

        tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        boolean deviceHasPhone = ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

        return deviceHasPhone;
    }

    /**
     * Expanding the refresh item shows its action view as progress. Before the options menu
     * exists, progressPending records the request instead.
     */
    private void showRefreshProgress() {

        if ( refreshItem != null ) {

            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            progressPending = false;
        }
        else {

            // We don't have the item yet, so remember to show it later.
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a request that was never shown is dropped as well.
     */
    private void stopRefreshProgress() {

        if ( refreshItem != null ) {

            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }

        progressPending = false;
    }

    /**
     * Updates the title, elapsed time and buttons only while the service is playing this playlist.
     * The title is written only when trackTitleView is null, which happens after playTrack or
     * onStop clears it. A 1-second progress tick is scheduled while playing.
     */
    private void updateNowPlaying() {

        // Are we active?
        if ( audioService != null ) {

            // Yes. Is the current playlist loaded?
            if ( isPlayingCurrentPlaylist() ) {

                // YES, so update track title and current time.
                if ( audioService.hasTrack() ) {

                    if ( trackTitleView == null ) {

                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00" instead of being
                    // formatted.
                    setCurrentTimeText( currentPosition != -1 ? TimeFormatter.format( currentPosition ) : "0:00" );

                    if ( audioService.isPlaying() && currentTimeView != null ) {

                        // Set up the UI update event.
                        currentTimeView.removeCallbacks( progressRunnable );
                        // Removing the callbacks first keeps a single tick chain alive when this
                        // method runs repeatedly.
                        currentTimeView.postDelayed( progressRunnable, 1000 );
                    }
                }
                else {

                    // We're not playing the loaded track.
                    setCurrentTimeText( "0:00" );
                }

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * The manager's current playlist is set to this object before SAVE is sent, so the service
     * writes this list to the JSON file. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent intent = new Intent( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.action.SAVE", null, this, Radio264134_PlaylistManager.class );
        intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264134_playlist.json" );
        Radio264134_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick( int itemIndex ) {

        // A negative index from the adapter is ignored before any playback or analytics call.
        if ( itemIndex < 0 ) {

            return;
        }

        playTrack( itemIndex );

        // Log the play event.
        getEventName();
        getActivityTitleForAnalytics();
        // Every play path in this activity logs the same category, action and label.
        Analytics.logEvent( "Radio", "Play", "Radio264134" );
    }

    /**
     * A track index requested through the launch intent's AutoPlayTrack extra, read only on a
     * fresh create. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each menu entry uses the row position as its item id and an action group id, and
     * onContextItemSelected reads both back. Invalid positions add nothing. The ringtone entry
     * additionally requires a phone, and each sound entry requires its allow flag.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position ) {

        // Get the corresponding item from the playlist.
        if ( playlist != null ) {

            if ( !playlist.isValidIndex( position ) ) {

                return;
            }

            AudioItem item = playlist.getItem( position );

            if ( item != null ) {

                menu.setHeaderTitle( item.title );
                menu.add( CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
            }
            else {

                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneAllowed && hasPhone() ) {

                menu.add( CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationAllowed ) {

                menu.add( CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmAllowed ) {

                menu.add( CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareAllowed ) {

                menu.add( CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Group ids identify the context action. Codes 1, 2 and 3 also double as the request codes
     * passed to the permission helpers.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    /**
     * Groups 11 to 19 cover the cache and playback actions that onContextItemSelected handles.
     */
    private static final int CONTEXT_GROUP_PLAY = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM_AUDIO = 14;
    private static final int CONTEXT_GROUP_DOWNLOAD_AUDIO = 15;
    private static final int CONTEXT_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_RESUME = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * The item id carries the row position. An id of -1 and unknown groups are passed to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        // Handle the context menu.
        int position = item.getItemId();
        if ( position == -1 ) {

            return super.onContextItemSelected( item );
        }

        switch( item.getGroupId() ) {

        // Opening the track info only stores the item and shows the progress dialog. Preparing
        // dialog 3 then starts the fetch.
        case CONTEXT_GROUP_TRACK_INFO:
            {

                if ( playlist != null ) {

                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {

                        boolean isStream = audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog( 3 );
                    }
                }
            }
            break;

        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            // Sound actions need the system write-settings grant first. Without it, the request is
            // parked and resumed from onActivityResult; with it, the flow goes straight to the
            // storage-permission step.
            if ( notificationAllowed ) {

                if ( canWriteSettings() ) {

                    setRingtoneWithPermission( 2, position );
                }
                else {

                    requestWriteSettingsPermission( 2, position );
                }
            }
            break;

        case CONTEXT_GROUP_ALARM_SOUND:
            if ( alarmAllowed ) {

                if ( canWriteSettings() ) {

                    setRingtoneWithPermission( 3, position );
                }
                else {

                    requestWriteSettingsPermission( 3, position );
                }
            }
            break;

        case CONTEXT_GROUP_RINGTONE:
            if ( ringtoneAllowed ) {

                if ( canWriteSettings() ) {

                    setRingtoneWithPermission( 1, position );
                }
                else {

                    requestWriteSettingsPermission( 1, position );
                }
            }
            break;

        // Shares describeNowPlaying of the selected row as plain text through a chooser-less
        // ACTION_SEND; errors show a toast and fall through to return true.
        case CONTEXT_GROUP_SHARE:
            if ( shareAllowed ) {

                // Share the track/playlist information.
                Intent intent = null;
                String message;

                if ( playlist != null ) {

                    // Get the selected AudioItem.
                    AudioItem playlistItem = playlist.getItem( position );
                    if ( playlistItem != null ) {

                        // Build the string.
                        message = describeNowPlaying( playlistItem );

                        // Because describeNowPlaying always wraps its text, this station-name
                        // fallback applies only if that format resource gives an empty string.
                        if ( message.length() == 0 ) {

                            // No title, show station name instead.
                            message = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
                        }

                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, message );
                    }
                    else {

                        // Show Toast message.
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else {

                    // Show Toast message.
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

                if ( intent != null ) {

                    startActivity( intent );
                    return true;
                }
            }

            break;

        // Only downloadable, non-live items are handled. A PLAY intent for AudioService is wrapped
        // in a PendingIntent, along with a pending playlist load intent, and handed to the cache
        // download so the service can load the list and play once the file arrives.
        case CONTEXT_GROUP_PLAY:
            if ( playlist != null ) {

                AudioItem playItem = playlist.getItem( position );
                if ( playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream() ) {

                    // RequestCodes.next gives each PendingIntent its own request code, so the play
                    // and load intents do not replace one another as they would if both used the
                    // same code.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = playItem.title;

                    // Intent that plays the track once it has been downloaded.
                    Intent playIntent = new Intent( "com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class );
                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", position );
                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );
                    if ( currentPlaylist != null ) {

                        playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id );
                    }

                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264134_PlaylistManager.getActionPrefix() );
                    if ( title != null && !title.isEmpty() ) {

                        playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TITLE", title );
                    }

                    Intent loadIntent = Radio264134_PlaylistManager.createLoadIntent( this, "Radio264134_playlist.json" );
                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                    // If the platform returns null here, a toast is shown and true is still
                    // returned.
                    PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                    if ( autoplayIntent != null ) {

                        // With a connected cache service, the download is requested directly;
                        // otherwise an AudioCacheService DOWNLOAD intent carries the URI, the
                        // autoplay flag and the pending play intent.
                        if ( cacheService != null ) {

                            // Download the track, then play it.
                            cacheService.download( playItem.uri, false, true, autoplayIntent );
                        }
                        else {

                            Intent downloadIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", playItem.uri );
                            downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent );
                            startService( downloadIntent );
                        }

                        // Log the play event.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent( "Radio", "Play", "Radio264134" );
                        return true;
                    }

                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    return true;
                }
            }

            break;

        // Streaming and download-then-play both go through playTrack, which asks the service to
        // play the index.
        case CONTEXT_GROUP_STREAM_AUDIO:
        case CONTEXT_GROUP_DOWNLOAD_AUDIO:
            playTrack( position );

            // Log the play event.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent( "Radio", "Play", "Radio264134" );
            return true;

        case CONTEXT_GROUP_PLAY_PAUSE:
            if ( audioService != null ) {

                // Is the selected item part of the current playlist?
                if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {

                    // Pause the service. Start it, if needed.
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    Intent playIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( playIntent );
                }
            }

            return true;

        case CONTEXT_GROUP_STOP:
            if ( audioService != null ) {

                // Is the selected item part of the current playlist?
                if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {

                    // Stop the service. Start it, if needed.
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    Intent playIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( playIntent );
                }
            }

            return true;

        // A connected cache service queues the download and the case ends through the final return
        // true. Otherwise a DOWNLOAD intent without autoplay is started.
        case CONTEXT_GROUP_QUEUE_DOWNLOAD:
            if ( playlist != null ) {

                AudioItem downloadItem = playlist.getItem( position );
                if ( downloadItem != null ) {

                    if ( downloadItem.isDownloadable() && !downloadItem.type.isLiveStream() ) {

                        if ( cacheService != null ) {

                            // Make the download request.
                            cacheService.queueDownload( downloadItem.uri );
                        }
                        else {

                            // Start the asynchronous download.
                            Intent downloadIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri );
                            downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                            return true;
                        }
                    }
                }
            }

            break;

        case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs a connected cache service; without one the case falls through to
            // return true with no action.
            if ( playlist != null && cacheService != null ) {

                AudioItem downloadItem = playlist.getItem( position );
                if ( downloadItem != null ) {

                    // Cancel the download.
                    cacheService.cancelDownload( downloadItem.uri );
                    return true;
                }
            }

            break;

        case CONTEXT_GROUP_RESET_RESUME:
            if ( audioService != null &&
                 playlist != null ) {

                // For the service's current item, playback is stopped before its saved progress is
                // zeroed. Any other row only has its cached progress reset to 0.
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                     playlist.isCurrentIndex( position ) ) {

                    // Reset the current item of the current playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    audioService.stopPlayback();

                    if ( cacheService != null ) {

                        // Reset the cached playback position.
                        String url = playlist.getUri( position );
                        cacheService.updateProgress( url, 0 );
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {

                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                else if ( cacheService != null ) {

                    // Reset the cached playback position.
                    String url = playlist.getUri( position );
                    cacheService.updateProgress( url, 0 );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {

                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

            break;

        // Deletion goes to the connected cache service, or is sent as a DELETE intent otherwise;
        // both return true.
        case CONTEXT_GROUP_DELETE:
            if ( playlist != null ) {

                AudioItem downloadItem = playlist.getItem( position );
                if ( downloadItem != null ) {

                    // Request that the item be deleted from cache.
                    if ( cacheService != null ) {

                        cacheService.deleteItem( downloadItem.uri );
                        return true;
                    }
                    else {

                        Intent deleteIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri );
                        startService( deleteIntent );
                        return true;
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * The activity playlist's current index is set first and the item is read from the adapter, so
     * recyclerView must already exist. With a bound service, the playlist is handed over and a
     * PLAY intent carries the index. A null item or missing service leaves only the index change.
     */
    private void playTrack( int trackIndex ) {

        AudioItem item = null;

        // Start playing the selected track.
        if ( playlist != null ) {

            // Set new track index in the new playlist.
            playlist.setCurrentIndex( trackIndex );
        }

        // See whether there is a selected item.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {

            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            item = listAdapter.getItem( trackIndex );
        }

        if ( item != null && audioService != null ) {

            // Send to MediaPlayer and start; no need to wait.
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Clearing the cached view makes the next updateNowPlaying look up the title view
            // again and write the service's now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if ( !serviceBound ) {

                // Bind to audio service.
                serviceStarting = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else {

                updateNowPlaying();
            }
        }
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the Stopped and now-playing
     * checks in AudioServiceReceiver.
     */
    private void setTrackTitle( String title ) {

        // Set the track title.
        statusText = title;

        if ( trackTitleView == null ) {

            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null ) {

            trackTitleView.setText( title );
        }
    }

    private void setCurrentTimeText( String currentTimeText ) {

        if ( currentTimeView == null ) {

            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null ) {

            currentTimeView.setText( currentTimeText );
        }
    }

    /**
     * On connection, the service instance is taken from the binder, the UI is refreshed, and the
     * time starts blinking if playback is paused on this playlist. The playlists are then
     * reconciled and the pending auto-start is handled, in the same way as updatePlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {

            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() can yield null, which is why each use below checks
            // audioService first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI.
            updateNowPlaying();

            if ( audioService != null && isPlayingCurrentPlaylist() ) {

                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {

                    // Blink.
                    if ( blinker != null ) {

                        blinker.start();
                    }
                }
            }

            if ( playlist != null && audioService != null ) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list. One
                // holding the same playlist becomes the shared object, so the list and the service
                // see the same index and state. A different playlist is left in place.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {

                    // Service has no playlist, so give it ours.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else {

                    // Is the service using the same playlist?
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {

                        // Switch to the service's playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {

                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
               }

                // Should we auto-start?
                if ( autoPlayTrack >= 0 ) {

                    // Play the requested track.
                    if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) ) {

                        // The requested track is played only if the service is stopped or paused
                        // on another playlist. The request is consumed either way.
                        playTrack( autoPlayTrack );
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }

                else {

                    if ( !autoPlayOnStart ) {

                        // Without a fresh-start request, nothing is auto-played.
                        return;
                    }

                    if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) ) {

                        playTrack( 0 );
                    }
                    // Cleared after one attempt so a later reconnect does not start playback
                    // again.
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {

            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {

            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service is connected, it is told which storage file to use and asked
            // to load the activity's cache file.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load the cache storage file.
            cacheService.selectFile( "audio_cache.dat" );
            cacheService.requestLoad( "Radio264134_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {

            cacheBound = false;
            cacheTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

        }
    }

    /** AudioService Receiver for state changes from the playlist controller. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * STATE_CHANGED drives the title, buttons, seek bar and blinking. POSITION_CHANGED updates
         * the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {

            // The broadcast has come from the audio service, so process event.
            String action = intent.getAction();

            // First, if the current playlist is not loaded, we can ignore all broadcasts from the service.
            if ( !isPlayingCurrentPlaylist() ) {

                return;
            }

            // Now show messages based on current state of the service.
            if ( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals( action ) ) {

                String state = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.STATE" );
                intent.getIntExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0 );
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or an unknown name.
                switch( AudioService.PlaybackState.valueOf( state ) ) {
                // Preparing shows the pause button, stops blinking with the time made visible, and
                // resets progress to zero before audio starts.
                case Preparing:
                    if ( audioService != null ) {

                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    updatePlayPauseButtons( true );
                    if ( blinker != null && currentTimeView != null ) {

                        blinker.stop();
                        currentTimeView.setVisibility( View.VISIBLE );
                    }

                    if ( seekBar != null ) {

                        seekBar.setProgress( 0 );
                    }

                    setCurrentTimeText( "0:00" );
                    break;

                // Stopped resets progress and the time, shows the play button and clears the
                // title, except when the title already shows the no_track text.
                case Stopped:
                    if ( seekBar == null ) {

                        seekBar = (SeekBar) findViewById( R.id.seekbar );
                    }

                    if ( seekBar != null ) {

                        seekBar.setProgress( 0 );
                    }

                    setCurrentTimeText( "0:00" );
                    updatePlayPauseButtons( false );
                    if ( blinker != null && currentTimeView != null ) {

                        blinker.stop();
                        currentTimeView.setVisibility( View.VISIBLE );
                    }

                    // Clear the status text.
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {

                        setTrackTitle( "" );
                    }

                    break;

                // Playing goes through updateNowPlaying, which starts the one-second progress
                // tick.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons( true );

                    if ( blinker != null && currentTimeView != null ) {

                        blinker.stop();
                        currentTimeView.setVisibility( View.VISIBLE );
                    }

                    break;

                // Paused starts the blinking of the elapsed-time view.
                case Paused:
                    updatePlayPauseButtons( false );
                    if ( blinker != null ) {

                        blinker.start();
                    }

                    break;

                default:
                    break;
                }

                // Model could be changed, so repaint recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so row indicators follow the new
                // state.
                if ( adapter != null ) {

                    // Force a redraw of the views.
                    adapter.notifyDataSetChanged();
                }
            }

            else if ( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals( action ) ) {

                if ( seekBar != null ) {

                    // The seek position drives both the bar, when it exists, and the elapsed-time
                    // text.
                    int position = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
                else {

                    int position = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }

            else if ( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {

                // Update the track title field, if possible.
                String newTitle = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT" );
                // An empty or missing text becomes the no_track string. A real title is blanked
                // when the service is stopped and the current title is not no_track.
                if ( newTitle != null && newTitle.length() != 0 ) {

                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {

                        newTitle = "";
                    }
                }
                else {

                    // Show "[no track]".
                    newTitle = getString( R.string.no_track );
                }

                setTrackTitle( newTitle );
            }

            else if ( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals( action ) ) {

                // do nothing.
            }

            else if ( "com.dalroren.radio.al.alam.broadcast.ERROR".equals( action ) ) {

                // A null error message leaves the current title unchanged.
                String errorMsg = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE" );
                if ( errorMsg != null ) {

                    setTrackTitle( errorMsg );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // Nothing is done for either result.
            if ( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals( action ) ) {

            }
            else if ( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals( action ) ) {

            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist and reconcile it
     * with the service; NOT_LOADED falls back to expansion; ERROR with ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            boolean startPlaying = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            // Catch PLAYLIST_LOADED broadcast action to handle the MediaPlayer object when playlists are changed.
            if ( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

                // Check the service's playlist before changing to the new playlist.
                startPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
                // startPlaying was computed above while playlist still held the previous list, so
                // it compares the service against the old one. Repeat is carried over from it.
                repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from preferences through getPlaylistOrder, while repeat is taken
                // over from the previous list.
                shuffleMode = getPlaylistOrder();

                // Get the service's loaded playlist.
                loadedPlaylist = Radio264134_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and views untouched.
                if ( loadedPlaylist != null ) {

                    // Replace existing playlist.
                    playlist = loadedPlaylist;

                    // Apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Is the service playing the prior one of the same type?
                    if ( audioService != null && playlist != null ) {

                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;
                        if ( servicePlaylist != null ) {

                            Playlist.prepare();

                            // Is the service already using this playlist object?
                            boolean sameObject = servicePlaylist.matches( (Object) playlist );
                            // The service's list is replaced when it is the very same object or
                            // the same playlist; a different playlist keeps playing undisturbed.
                            replaceServicePlaylist = sameObject || servicePlaylist.isSamePlaylist( playlist );
                            if ( replaceServicePlaylist ) {

                                if ( !sameObject ) {

                                    // Keep the service's current track selected in the new playlist.
                                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                                    // When the service's own index is missing or points elsewhere,
                                    // its current item is looked up in the new list by equality
                                    // and then by URI. For example, a track at old index 4 that
                                    // sits at index 2 after reloading becomes index 2.
                                    if ( oldTrackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( oldTrackIndex ), audioService.getCurrentItem() ) ) {

                                        AudioItem oldTrack = audioService.getCurrentItem();
                                        if ( oldTrack != null ) {

                                            oldTrackIndex = loadedPlaylist.indexOf( oldTrack );
                                            if ( oldTrackIndex == -1 ) {

                                                // Try by URL.
                                                oldTrackIndex = loadedPlaylist.indexOfUri( oldTrack.uri );
                                            }
                                        }
                                        else {

                                            oldTrackIndex = -1;
                                        }
                                    }

                                    // An index that is still -1 or out of range leaves the loaded
                                    // list's current index as it was.
                                    if ( loadedPlaylist.isValidIndex( oldTrackIndex ) ) {

                                        loadedPlaylist.setCurrentIndex( oldTrackIndex );
                                    }
                                }

                                // Status gets copied.
                                loadedPlaylist.playerState = audioService.getState();
                            }
                        }

                        // A service with no playlist keeps replaceServicePlaylist at true, so it
                        // receives the loaded list.
                        if ( replaceServicePlaylist ) {

                            // Set the replaced playlist.
                            audioService.setPlaylist( loadedPlaylist );
                            audioService.playerType = 3;
                        }
                    }

                    // updatePlaylistView also performs the pending auto-start now that the list
                    // exists.
                    updatePlaylistView();

                    // Save playlist to the PlaylistManager.
                    savePlaylist();

                    // playlist now refers to loadedPlaylist, so this hands the service that object
                    // whenever startPlaying was true, including when its old list matched the
                    // previous playlist; playback is not started.
                    if ( startPlaying ) {

                        // Set the new playlist, but do not start playing.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    // Update the view with new playlist track listing.
                    updateNowPlaying();

                    // Blink if paused.
                    if ( audioService != null && isPlayingCurrentPlaylist() ) {

                        // Blinking resumes if the service is paused on the new list.
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {

                            // Blink.
                            if ( blinker != null ) {

                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

                // Start the playlist expander service.
                expandPlaylist();
            }

            else if ( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                // Check the service's playlist before changing to the new playlist.
                startPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
                // EXPANDED follows the LOADED path except that it neither saves the list nor calls
                // updateNowPlaying, and the refresh progress is stopped even when no playlist
                // arrived.
                repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistOrder();

                // Get the newly-expanded playlist.
                loadedPlaylist = Radio264134_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {

                    // Replace existing playlist.
                    playlist = loadedPlaylist;

                    // Apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Is the service playing the prior one of the same type?
                    if ( audioService != null && playlist != null ) {

                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;
                        if ( servicePlaylist != null ) {

                            Playlist.prepare();

                            // Is the service already using this playlist object?
                            boolean sameObject = servicePlaylist.matches( (Object) playlist );
                            replaceServicePlaylist = sameObject || servicePlaylist.isSamePlaylist( playlist );
                            if ( replaceServicePlaylist ) {

                                if ( !sameObject ) {

                                    // Keep the service's current track selected in the new playlist.
                                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                                    if ( oldTrackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( oldTrackIndex ), audioService.getCurrentItem() ) ) {

                                        AudioItem oldTrack = audioService.getCurrentItem();
                                        if ( oldTrack != null ) {

                                            oldTrackIndex = loadedPlaylist.indexOf( oldTrack );
                                            if ( oldTrackIndex == -1 ) {

                                                // Try by URL.
                                                oldTrackIndex = loadedPlaylist.indexOfUri( oldTrack.uri );
                                            }
                                        }
                                        else {

                                            oldTrackIndex = -1;
                                        }
                                    }

                                    if ( loadedPlaylist.isValidIndex( oldTrackIndex ) ) {

                                        loadedPlaylist.setCurrentIndex( oldTrackIndex );
                                    }
                                }

                                // Status gets copied.
                                loadedPlaylist.playerState = audioService.getState();
                            }
                        }

                        if ( replaceServicePlaylist ) {

                            // Set the replaced playlist.
                            audioService.setPlaylist( loadedPlaylist );
                            audioService.playerType = 3;
                        }
                    }

                    updatePlaylistView();

                    if ( startPlaying ) {

                        // Set the new playlist.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress.
                stopRefreshProgress();
            }

            else if ( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {

                // Do nothing for now.
            }

            else if ( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.ERROR".equals( action ) ) {

                // STATUS carries a PlaylistStatus name; valueOf throws for unknown names. Saving
                // and loading errors change nothing here, and only an expansion error hides the
                // progress.
                String status = intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS" );
                if ( status != null ) {

                    // Get the status code that was sent.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf( status );
                    switch( statusCode ) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:

                        // Do nothing.
                        break;

                    case ERROR_EXPANDING:

                        // Expansion failed, hide the refresh progress.
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list shown on this screen; it can be swapped for the service's object in
     * onServiceConnected or for the manager's object in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while one is pending; onStop resets it only when a
     * binding had completed.
     */
    private boolean serviceStarting = false;

    /**
     * Set only by cacheConnection. Every cache action has an intent fallback for when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheTask;

    private final Handler handler = new Handler();

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The Stopped, Preparing
     * and Playing states stop it and leave the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {

        @Override
        public void run() {

            if ( currentTimeView != null ) {

                currentTimeView.setVisibility( ( blinkVisible ) ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /** Saved status text. */
    private String statusText;

    /** Button controls. */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

 /** AndromoActivity methods are overridden here to provide the desired behavior. */
    @Override
    protected void setContentView() {

        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Request code 50 is the return from the write-settings page. The result code is not used;
     * canWriteSettings is read again, and a grant continues to the storage-permission step with
     * the stored code and track.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Returning from the WRITE_SETTINGS page.
        if ( requestCode == 50 ) {

            // Permission granted, continue.
            if ( canWriteSettings() ) {

                // Repeat operation on the prescribed track.
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {

                    setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else {

                // Failed to acquire permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play starts the service on the current index, and pause and stop go to the service when
     * bound. Prev and next act on the service while it plays this list, and otherwise only move
     * the local selection and redraw. Shuffle toggles the stored order, and repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick( View v ) {

        // Handle button clicks.
        if ( v != null ) {

            Intent intent;
            int id = v.getId();
            if ( id == R.id.play ) {

                if ( audioService != null ) {

                    // Start audio playback.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Without a playlist, track index 0 is sent.
                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );
                    startService( playIntent );

                    // Log the play event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent( "Radio", "Play", "Radio264134" );
                }
            }

            else if ( id == R.id.pause ) {

                if ( audioService != null ) {

                    // Pause audio playback.
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }

            else if ( id == R.id.stop ) {

                // Stop audio playback.
                if ( audioService != null ) {

                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }

            else if ( id == R.id.prev ) {

                // isPlayingCurrentPlaylist being true implies audioService is non-null, so the
                // intent can be built directly.
                if ( isPlayingCurrentPlaylist() ) {

                    // Play previous track.
                    intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( playlist != null ) {

                    // Select previous track.
                    playlist.previous();

                    // Update the recycler view highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {

                        // Force a redraw of the views.
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    // Show "no playlist" error.
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }

            else if ( id == R.id.next ) {

                if ( isPlayingCurrentPlaylist() ) {

                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( playlist != null ) {

                    // Select next track.
                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    // Update the recycler view highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {

                        // Force a redraw of the views.
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    // Show "no playlist" error.
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }

            else if ( id == R.id.indicator_shuffle ) {

                // Toggle shuffle mode.
                if ( getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL ) {

                    // Turn shuffle on and notify user.
                    setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {

                    // Turn shuffle off and notify user.
                    setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }

            else if ( id == R.id.indicator_repeat ) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; the current mode comes
                // from this playlist, with OFF when it is null. For example, ONE_TRACK advances to
                // ALL_TRACKS with the "repeating all songs" toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Advance repeat mode; restart at the no repeat option.
                switch( mode ) {
                case OFF:
                    // Set the ONE_TRACK repeat mode and notify user.
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    // Set the ALL_TRACKS repeat mode and notify user.
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    // Set the OFF repeat mode and notify user.
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
                }
            }
            else {

                return;
            }
        }
    }

    /**
     * The controls, buttons and list are set up, then instance state is restored. The auto-play
     * flags are read next, the playlist is loaded, expanded or built, and finally volume, ad,
     * rotation and colors are applied. Binding is left to onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        // Set the activity title.
        setToolbarTitle( R.string.Radio264134_activity_title );

        // Inflate the bottom-screen playlist controls.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {

            // Replace stub with actual music controls.
            stub.setLayoutResource( R.layout.radio_controls );
            // View.NO_ID keeps the id declared in the inflated layout.
            stub.setInflatedId( View.NO_ID );
            // The stub is replaced by the radio controls layout; if inflation yields nothing, the
            // stub is hidden.
            View view = stub.inflate();
            if ( view == null ) {

                stub.setVisibility( View.GONE );
            }
        }

        // Get the play, pause, and stop buttons.
        if ( playButton == null ) {

            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {

            // Set callback.
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {

            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {

            // Set callback.
            pauseButton.setOnClickListener( this );
        }

        if ( stopButton == null ) {

            stopButton = (ImageButton) findViewById( R.id.stop );
        }

        if ( stopButton != null ) {

            // Set callback.
            stopButton.setOnClickListener( this );
        }

        // Set up the recycler view for the track list.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own
        // dimensions.
        recyclerView.setHasFixedSize( true );

        // Set the layout manager for the list.
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Restore saved state.
        if ( savedInstanceState != null ) {

            // Keys match those written in onSaveInstanceState, including the "LastBad7Html" and
            // "GettingTrackInfo" names.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {

                // Restoring the title through setTrackTitle also refreshes statusText and the
                // view.
                setTrackTitle( statusText );
            }

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Auto-play only when started fresh, not from the notification.
        Intent intent = getIntent();
        boolean resume = false;
        if ( intent != null ) {

            // AutoPlayTrack is honored only on a fresh create; after recreation it is -1 so a
            // rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            resume = intent.getBooleanExtra( "fromNotification", false );
        }

        // Fresh starts auto-play track 0, but not when launched from the playback notification or
        // recreated.
        autoPlayOnStart = savedInstanceState == null && !resume;

        // Build the playlist.
        if ( !Radio264134_PlaylistManager.isLoadingOrExpanding( this ) ) {

            // Check whether the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio264134_track_types, R.array.Radio264134_track_files );
            // With the manager idle, an expandable playlist is loaded from file. Its maximum age
            // is the younger-than-a-day constant, or 0 when track info is being restored. A
            // non-expandable one is built directly from resources below.
            if ( playlistExpandable ) {

                // Show the refresh action.
                needRefresh = true;

                // Load the saved playlist; reload it at once if track info is being restored.
                loadPlaylist( !showingTrackInfo && pendingItem == null ? Radio264134_PlaylistManager.MAX_AGE_YOUNGER_THAN_A_DAY : 0L );
            }
            else {

                // Create the playlist directly.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio264134/radio_playlist_1041433_437239_264134";
                // fromResources fills the expander from the four parallel resource arrays of
                // files, titles, descriptions and types.
                expander = expander.fromResources( this, R.array.Radio264134_track_files, R.array.Radio264134_track_titles, R.array.Radio264134_track_descriptions, R.array.Radio264134_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                // Display the playlist.
                updatePlaylistView();
            }
        }
        else {

            // While the manager is busy, its broadcast will deliver the playlist. Only a fresh
            // create recomputes the refresh flags; after recreation they came from the bundle.
            if ( savedInstanceState == null ) {

                playlistExpandable = Playlist.isExpandable( this, R.array.Radio264134_track_types, R.array.Radio264134_track_files );
                needRefresh = playlistExpandable;
            }


            // An expansion in progress shows the refresh progress now, or marks it pending until
            // the menu exists.
            if ( Radio264134_PlaylistManager.isExpanding( this ) ) {

                // Show refresh progress.
                showRefreshProgress();
            }
        }

        // Set volume control stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Try to initialize and load the ad.
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();

        // Remember the display rotation.
        if ( display != null ) {

            // The rotation is read once at creation.
            rotation = display.getRotation();
        }

        // Set theme.
        applyToolbarColor( -1 );
    }

    /**
     * Dialog 2 inflates the track info view once and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the info task.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dlg = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch( id ) {
        case 2:
            LayoutInflater factory = LayoutInflater.from( this );
            trackInfoView = factory.inflate( R.layout.audio_track_info, null );
            builder = new android.support.v7.app.AlertDialog.Builder( this );
            builder.setTitle( R.string.track_info_dialog_title );
            builder.setView( trackInfoView );
            builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        showingTrackInfo = false;
                    }
                });

            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel( DialogInterface dialog ) {

                    showingTrackInfo = false;
                }
            });

            dlg = builder.create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel( DialogInterface dialog ) {

                    // Cancelling does nothing when no task is pending; otherwise the task is
                    // interrupted and the dialog is discarded so it is rebuilt next time.
                    if ( pendingTask != null ) {

                        // Cancel the task.
                        pendingTask.cancel( true );
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog( 3 );
                    }
                }
            });

            dlg = progressDialog;
            break;

        default:
            dlg = super.onCreateDialog( id );
            break;
        }

        return dlg;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Load the ad.
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * The share item is forced onto the toolbar when shareVisible is set. The refresh item is kept
     * and captured only when needRefresh is set, and a progress request made earlier is applied as
     * soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( shareVisible ) {

            MenuItem shareItem = menu.findItem( R.id.share );

            if ( shareItem != null ) {

                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {

                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {

            menu.removeItem( R.id.share );
        }

        if ( needRefresh ) {

            // Refresh is enabled.
            refreshItem = menu.findItem( R.id.refresh );
            // Shows the refresh progress that was requested before the menu existed.
            if ( progressPending ) {

                showRefreshProgress();
            }
        }
        else {

            // We need no menu option.
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    /**
     * Cancels any info fetch so its callback does not arrive after destruction, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {

        if ( pendingTask != null ) {

            pendingTask.cancel( true );
            pendingTask = null;
        }

        pendingItem = null;

        // Free service references.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true. Shuffle changes set handled to false, like unknown items and
     * repeat changes without a playlist, so the superclass also sees them and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeat;

        boolean handled = true;
        switch( item.getItemId() ) {
        case R.id.stop:
            // Stop audio playback.
            if ( audioService != null ) {

                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }

            break;

        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            // No current track.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            break;

        case R.id.refresh:
            // Expand the local assets.
            saveListPosition();

            expandPlaylist();

            // Log the refresh event.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent( "Radio", "Refresh", "Radio264134" );
            break;

        case R.id.shuffle_mode_off:
            // Set shuffle mode to SEQUENTIAL.
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistOrder( newMode, null );
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            // Set shuffle mode to SHUFFLE.
            newMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistOrder( newMode, null );
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Turn repeat off.
            if ( playlist != null ) {

                newRepeat = Playlist.RepeatMode.OFF;
                setRepeatMode( newRepeat, null );
            }
            else {

                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            // Repeat current track.
            if ( playlist != null ) {

                newRepeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode( newRepeat, null );
            }
            else {

                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            // Repeat all tracks.
            if ( playlist != null ) {

                newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode( newRepeat, null );
            }
            else {

                handled = false;
            }
            break;

        // While the service has a track, the share text is its now-playing text, unless that is
        // no_track, plus the URL of a remote item. Otherwise it describes the playlist's current
        // item, and an empty result falls back to the station name.
        case R.id.share:
            {
                String shareMessage = "";

                if ( audioService != null && audioService.hasTrack() ) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {

                        shareMessage = getString( R.string.listening_to, nowPlaying );
                    }

                    // Get URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() ) {

                        if ( shareMessage.length() > 0 ) {

                            shareMessage += " ";
                        }

                        shareMessage += currentItem.uri;
                    }
                }
                else {

                    // Not playing.
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {

                        // Get AudioItem that will play if the user presses play.
                        AudioItem nextTrack = playlist.getCurrentItem();

                        // Build the string.
                        shareMessage += describeNowPlaying( nextTrack );
                    }
                }

                if ( shareMessage.length() == 0 ) {

                    // No title, show station name instead.
                    shareMessage = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
                }

                // Share the message.
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareMessage );
                startActivity( shareIntent );
            }
            break;

        default:
            handled = false;
        }

        if ( !handled ) {

            if ( !super.onOptionsItemSelected( item ) ) {

                return false;
            }
        }

        return true;
    }

    /**
     * The list position is saved on every pause so that it can be restored after a reload or
     * recreation.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Save list position to preferences, if possible.
        saveListPosition();

        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each row (artist, album, year, stream summary, description) is shown only when
     * its field is non-empty, and its heading, divider and text are hidden together otherwise. For
     * dialog 3, the fetch matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        super.onPrepareDialog( id, dialog );

        if ( id == 2 ) {

            // Nothing is filled unless the dialog is meant to be showing and its view has been
            // inflated.
            if ( !showingTrackInfo || trackInfoView == null ) {

                return;
            }

            // Update title.
            TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
            if ( titleView != null ) {

                // A null or empty title shows the track_has_no_title text instead.
                if ( trackInfoTitle == null || trackInfoTitle.length() <= 0 ) {

                    titleView.setText( getString( R.string.track_has_no_title ) );
                }
                else {

                    titleView.setText( trackInfoTitle );
                }
            }

            // Update artist; hide the row entirely if empty.
            View heading = trackInfoView.findViewById( R.id.artist_heading );
            View line = trackInfoView.findViewById( R.id.artist_line );
            TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {

                // Show artist.
                if ( heading != null ) {

                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {

                    line.setVisibility( View.VISIBLE );
                }

                if ( artistView != null ) {

                    artistView.setText( trackInfoArtist );
                    artistView.setVisibility( View.VISIBLE );
                }
            }
            else {

                // Hide all views, including the artist.
                if ( heading != null ) {

                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {

                    line.setVisibility( View.GONE );
                }

                if ( artistView != null ) {

                    artistView.setVisibility( View.GONE );
                }
            }

            // Update album; hide the row entirely if empty.
            heading = trackInfoView.findViewById( R.id.album_heading );
            line = trackInfoView.findViewById( R.id.album_line );
            TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {

                // Show album.
                if ( heading != null ) {

                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {

                    line.setVisibility( View.VISIBLE );
                }

                if ( albumView != null ) {

                    albumView.setText( trackInfoAlbum );
                    albumView.setVisibility( View.VISIBLE );
                }
            }
            else {

                // Hide all views, including the album.
                if ( heading != null ) {

                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {

                    line.setVisibility( View.GONE );
                }

                if ( albumView != null ) {

                    albumView.setVisibility( View.GONE );
                }
            }

            // Update year; hide the row entirely if empty.
            heading = trackInfoView.findViewById( R.id.year_heading );
            line = trackInfoView.findViewById( R.id.year_line );
            TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {

                // Show year.
                if ( heading != null ) {

                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {

                    line.setVisibility( View.VISIBLE );
                }

                if ( yearView != null ) {

                    yearView.setText( trackInfoYear );
                    yearView.setVisibility( View.VISIBLE );
                }
            }
            else {

                // Hide all views, including the year.
                if ( heading != null ) {

                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {

                    line.setVisibility( View.GONE );
                }

                if ( yearView != null ) {

                    yearView.setVisibility( View.GONE );
                }
            }

            // Update shoutcast description; hide the row entirely if empty.
            heading = trackInfoView.findViewById( R.id.shoutcast_heading );
            line = trackInfoView.findViewById( R.id.shoutcast_line );
            final TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {

                // Show shoutcast info.
                if ( heading != null ) {

                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {

                    line.setVisibility( View.VISIBLE );
                }

                if ( shoutcastView != null ) {

                    shoutcastView.setText( trackInfoShoutcast );
                    shoutcastView.setVisibility( View.VISIBLE );
                }
            }
            else {

                // Hide all views, including the shoutcast info.
                if ( heading != null ) {

                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {

                    line.setVisibility( View.GONE );
                }

                if ( shoutcastView != null ) {

                    shoutcastView.setVisibility( View.GONE );
                }
            }

            // Update description(s); hide the row entirely if empty.
            heading = trackInfoView.findViewById( R.id.description_heading );
            line = trackInfoView.findViewById( R.id.description_line );
            final TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {

                // Show description.
                if ( heading != null ) {

                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {

                    line.setVisibility( View.VISIBLE );
                }

                if ( descriptionView != null ) {

                    descriptionView.setText( trackInfoDescription );
                    descriptionView.setVisibility( View.VISIBLE );

                    // Scroll the view.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                    if ( scrollView != null ) {

                        // The scroll is posted so it runs after layout, when scrollTo can reach
                        // the restored trackInfoScrollY.
                        scrollView.post( new Runnable() {

                            @Override
                            public void run() {

                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
            else {

                // Hide all views, including the description.
                if ( heading != null ) {

                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {

                    line.setVisibility( View.GONE );
                }

                if ( descriptionView != null ) {

                    descriptionView.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 ) {

            // Live streams use StreamInfoTask unless isNewHtml rejects the URL, in which case only
            // the item is shown. Other items use AssetInfoTask for bundled assets or
            // RemoteInfoTask otherwise. Each callback receives this activity and the item.
            AudioItem item = pendingItem;
            if ( item != null ) {

                if ( item.type.isLiveStream() ) {

                    // Is this link already known to be bad?
                    if ( isNewHtml( item.uri ) ) {

                        // Remember the pending item for onSaveInstanceState() since we're going to be async.
                        pendingItem = item;

                        // Create the Shoutcast response handler for the StreamInfoTask.
                        Radio264134StreamInfoCallback callback = new Radio264134StreamInfoCallback( this, item );

                        // Fetch track info for the streaming audio.
                        StreamInfoTask pendingTask = new StreamInfoTask( callback );
                        this.pendingTask = pendingTask;
                        pendingTask.execute( new String[] { item.uri } );

                    }
                    else {

                        // Show the dialog based on item alone.
                        showTrackInfo( item, StreamInfo.empty() );
                    }
                }
                else {

                    // Remember the pending item for onSaveInstanceState() since we're going to be async.
                    pendingItem = item;

                    // Create the response handler for the RemoteInfoTask or AssetInfoTask.
                    Radio264134TrackInfoCallback callback = new Radio264134TrackInfoCallback( this, item );

                    if ( item.isAsset() ) {

                        AssetInfoTask pendingTask = new AssetInfoTask( callback );
                        this.pendingTask = pendingTask;
                        try {

                            // Load the AssetFileDescriptor.
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "tracks" and URI
                            // "a.mp3" open "tracks/a.mp3".
                            if ( folder != null && !"".equals( folder ) ) {

                                filePath = folder + "/" + filePath;
                            }

                            // Start async load of the track info.
                            pendingTask.execute( new AssetFileDescriptor[] { getAssets().openFd( filePath ) } );
                        }
                        catch( IOException e ) {

                            // The pending state is cleared so nothing is saved or cancelled later,
                            // and a failure runnable is posted to tell the user.
                            e.printStackTrace();
                            this.pendingTask = null;
                            pendingItem = null;
                            // Notify user the file could not be read.
                            if ( handler != null ) {

                                handler.post( new Radio264134AssetFailureRunnable( this, item ) );
                            }
                        }
                    }
                    else {

                        // Fetch track info for the remote item.
                        RemoteInfoTask pendingTask = new RemoteInfoTask( callback );
                        this.pendingTask = pendingTask;
                        pendingTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else {

                // Whoops, there is no pending item.
                if ( handler != null ) {

                    // Reached when dialog 3 is prepared without a pending item, for example after
                    // the item was cleared; a runnable handles it on the UI thread.
                    handler.post( new Radio264134MissingItemRunnable( this ) );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm and use the stored track index. An
     * empty grantResults, as for an interrupted request, or a denial does nothing. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        switch( requestCode ) {
        case 1:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    // Request that the ringtone be set.
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
            }

            break;

        case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    // Request that the notification sound be set.
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
            }

            break;

        case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    // Request that the alarm sound be set.
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
            }

            break;

        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: the stored manager status decides between expanding again
     * (EXPANDED) and reloading a saved file no older than a day (SAVED). Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Is the playlist expandable?
        if ( playlistExpandable ) {

            AdManager.refresh();

            PlaylistStatus status = Radio264134_PlaylistManager.getStoredStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {

                // Start the playlist expander service.
                expandPlaylist();
            }

            else if ( status == PlaylistStatus.SAVED ) {

                // Load the playlist.
                loadPlaylist( Radio264134_PlaylistManager.MAX_AGE_YOUNGER_THAN_A_DAY );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {

        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Current phase of the blink toggle; each blinker tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Keys mirror the restore code in onCreate. The dialog's scroll position is read from its
     * ScrollView only while it is showing; otherwise trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {

        super.onSaveInstanceState( savedInstanceState );

        // Save selected item.
        if ( pendingItem != null ) {

            // Stored only when a fetch is pending, so a recreated activity can request the same
            // item again.
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        // Save lastBadHtml.
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );

        // Save the state of the track info dialog.
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {

            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {

                // Save the scroll view position.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Reads the player type, binds to AudioService once with a START intent (serviceStarting
     * blocks a repeat before the connection arrives), and registers the three local receivers if
     * they are not already registered. updateNowPlaying changes nothing until the service is
     * bound.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Get the configured player type.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the audio service.
        Intent intent;

        if ( !serviceBound && !serviceStarting ) {

            serviceStarting = true;
            intent = new Intent( "com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Register to receive AudioService broadcasts.
        if ( audioReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dalroren.radio.al.alam.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {

                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        // Register to receive SetRingtoneReceiver broadcasts.
        if ( ringtoneReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {

                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // Register to receive PlaylistManager broadcasts.
        if ( playlistReceiver == null ) {

            IntentFilter choiceFilter = new IntentFilter( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            choiceFilter.addAction( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            choiceFilter.addAction( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            choiceFilter.addAction( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            choiceFilter.addAction( "com.dalroren.radio.al.alam.Radio264134.PlaylistManager.broadcast.ERROR" );
            choiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {

                broadcastManager.registerReceiver( playlistReceiver, choiceFilter );
            }
        }

        // Update UI.
        updateNowPlaying();
    }

    /** Saved player type from user preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A textColor of -1 means the swatch has no text color, so the controls' background is left
     * alone. bgColor is passed on, and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady( int textColor, int bgColor ) {

        // If the swatch is ready now, then just apply what we got.
        if ( textColor != -1 ) {

            swatchColor = textColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null ) {

                controls.setBackgroundColor( swatchColor );
            }
        }

        // Apply the swatch color to the controls.
        applyToolbarColor( bgColor );
    }

    /**
     * The playlist is saved when expandable and the manager is idle, the sync is cancelled, the
     * service unbound and every receiver unregistered, so no broadcasts reach a stopped activity.
     * The blink and progress ticks are then stopped, view references dropped and refresh progress
     * hidden.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the currently-loaded playlist.
        if ( playlistExpandable && !Radio264134_PlaylistManager.isSavingOrExpanding( this ) ) {

            savePlaylist();
        }

        // Suspend updates.
        if ( syncTask != null ) {

            syncTask.cancel( true );
            syncTask = null;
        }

        // Unbinding happens only after a completed bind; both flags are reset so onStart binds
        // again.
        if ( serviceBound ) {

            // Unbind from the audio service.
            unbindService( audioConnection );
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the audio service receiver.
        if ( audioReceiver != null ) {

            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        // Unregister the ringtone set handler.
        if ( ringtoneReceiver != null ) {

            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if ( playlistReceiver != null ) {

            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();

        if ( seekBar != null ) {

            // The tick may be posted on either view, so both queues are cleared.
            seekBar.removeCallbacks( progressRunnable );
        }

        if ( currentTimeView != null ) {

            currentTimeView.removeCallbacks( progressRunnable );
        }

        // Clear references to UI elements.
        trackTitleView = null;
        // The views are looked up again lazily, which also makes the next updateNowPlaying rewrite
        // the title.
        seekBar = null;

        // If we were showing the progress bar, hide it.
        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString( R.string.Radio264134_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability is decided by the shared static ParentChecker with the "material" key.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Runs once a second while the service plays. It updates the seek bar, when present, and the
     * elapsed time, then reposts itself on the seek bar or else on the time view. A position of -1
     * shows "0:00", and the chain stops once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if ( audioService != null ) {

                if ( seekBar != null ) {

                    // Update the seekBar position and the current time.
                    int currentPosition = audioService.getPosition();
                    // -1 means no position is available; the bar receives it unchanged and the
                    // text shows "0:00".
                    if ( currentPosition != -1 ) {

                        // Show the current position.
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    }
                    else {

                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() ) {

                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else {

                    // Just update the current time.
                    int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 ) {

                        // Show the current position.
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    }
                    else
                        setCurrentTimeText( "0:00" );

                    if ( audioService.isPlaying() ) {

                        // Reposts on the time view that updateNowPlaying used, keeping a single
                        // tick chain.
                        currentTimeView.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };
}
