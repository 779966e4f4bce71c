/*
 * Shows a list of audio tracks, drives a separately bound AudioService by sending it start-service
 * intents, and keeps the screen in step with that service through local broadcasts. onStart binds
 * the player and cache services and registers three receivers, and onStop saves the expandable
 * playlist, unbinds and unregisters them, so service callbacks and broadcasts only reach this
 * screen between those two calls. The playlist is either built from four parallel resource arrays
 * in onCreate or loaded or expanded by Audio609036_PlaylistManager. That manager's broadcasts
 * return the result through PlaylistManagerReceiver, which passes it to the player with
 * handOverPlaylist. Context menus let the user set a track as ringtone, notification or alarm
 * sound after write-settings and storage permission steps, share it, or open a track info dialog
 * whose metadata is fetched by background tasks. Shuffle and repeat choices are stored in shared
 * preferences and read back whenever a mode is needed.
 */
package com.tormetro.newalbum;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for every transport button and is also the adapter's
 * item-click and item-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemMenu here, and both of them work on the same playlist field as the buttons.
 */
public class Audio609036 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    //region Data

    protected RecyclerView playlistView;
    /**
     * Used by saveListPosition to read the first fully visible row and by refreshPlaylistView to
     * scroll back to it, through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate. It stays -1
     * when no entry matches, and it is passed to ActivityTitles.get to build the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Null until onCreate builds it from resources or a PlaylistManager broadcast delivers it.
     * After onServiceConnected it may be the very object the service holds, so index changes made
     * here are then seen by the player too.
     */
    private Playlist playlist;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop, so it is
     * true only while a live connection exists.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStart uses it to avoid binding twice before the
     * connection arrives, and onStop uses it to unbind even when the connection never completed.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Every use is
     * guarded by a null check, because clicks and broadcasts can arrive before the service
     * connects.
     */
    private AudioService playerService;
    /**
     * Refreshed from PodcastPreferences on each onStart. The intents built in this screen still
     * send a PLAYER_TYPE of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set to false in onCreate and otherwise only cleared. When true, the first track is played
     * once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed, and reset to -1, by whichever of refreshPlaylistView or onServiceConnected first
     * finds both the playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Non-null only while it is registered with the local broadcast manager, from onStart until
     * onStop.
     */
    private AudioServiceReceiver playerReceiver;

    //region Cache Service Data

    private AudioCacheService cacheService;
    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * the unbind in onStop, so onStart binds again only when it is false.
     */
    private boolean cacheBound;
    private AudioCacheController cacheLoader;

    //endregion

    //region Playlist Cache Sync Task Support

    private PlaylistCacheSyncTask cacheTask;

    //endregion

    //region Track Info Dialog Data

    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog. onCreateDialog builds
     * each dialog once, and onPrepareDialog refills it or starts its work every time it is shown.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Inflated once by onCreateDialog for the info dialog. It is kept so onPrepareDialog can fill
     * its rows and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The lookup that is running for the progress dialog. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    InfoTask metadataTask;
    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation and reapplied by a
     * runnable posted from onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Only read from and written to the saved instance state in this class. isNewBadHtml treats a
     * stream whose uri equals this value as not new, and for such a stream onPrepareDialog skips
     * the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * trackTitle through trackDescription are the texts the info dialog shows. They are always
     * assigned before showDialog(TRACK_INFO_DIALOG) and survive recreation through the saved
     * bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel.
     * onPrepareDialog fills the rows only while it is true, and onCreate uses it to choose a zero
     * max age for the playlist file.
     */
    boolean trackInfoShowing;
    /**
     * Track whose info is being fetched. onPrepareDialog reads it when the progress dialog is
     * shown, and it is saved as a parcelable so a recreated screen can start the lookup again.
     */
    AudioItem pendingItem;

    //endregion

    private LocalBroadcastManager broadcastManager;
    /**
     * Receives the load, save, expand and error broadcasts of Audio609036_PlaylistManager. It is
     * non-null only while registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item. It is kept only when refreshNeeded is true, so showRefreshAction can
     * place a spinner in it, and it is null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether the options menu keeps the refresh action. It is true whenever the playlist
     * is expandable and survives recreation through the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable. It decides whether onCreate, onRestart and onStop go
     * through the playlist manager's load, expand and save steps.
     */
    private boolean playlistExpandable;
    /**
     * Receives SetRingtoneService results while the screen is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Several places compare it with R.string.no_track to tell the placeholder
     * from real track text.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet. onCreateOptionsMenu then
     * shows the spinner as soon as the item is created.
     */
    private boolean progressWhenReady;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so repeated mode taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Default tint for controls and labels until applyThemeColor replaces it with the toolbar
     * theme's colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColor derives it
     * from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    /**
     * Starting value for the ringtone, notification, alarm and share menu flags, so all four start
     * out enabled.
     */
    private static boolean defaultEnabled = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainedInstance;
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareMenuShown = defaultEnabled;
    /**
     * Tracks whether the blinker last hid the current-time label.
     */
    private boolean timeHidden = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * there. showTrackInfo and onPrepareDialog post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * pendingRequestCode and pendingItemIndex carry the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and the track position across the asynchronous settings and
     * permission round trips. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Blinks the current time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label's visibility and then flips timeHidden, so successive runs
            // alternate between hidden and shown. It does nothing until setCurrentTime has looked
            // the label up.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    //endregion

    //region Methods

    @Override
    public String[] getParentClassNamesArray() {

        // The same array onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {

        return false;

    }

    private static String getEventName() {

        // Lower-casing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";

    }

    @Override
    protected boolean isParentReachable() {

        return helper.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;

    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio609036_activity_title);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    /**
     * Builds the share text for one track. With a title and any of album, artist or year, the
     * present extras follow the title in parentheses, in that order and comma separated. For
     * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". A
     * title with no extras is used alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";

        if (audioItem != null) {

            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            if (title != null && title.length() > 0) {

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += (title + " (");
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += (", " + artist);
                        }
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // When the item asks for its uri to be shared, the uri follows the text after a
                // single space.
                if (audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }

            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {

                // Without a title, the uri itself is the text. With neither, the text stays empty
                // and only the listening_to template, formatted with "", is returned.
                nowPlayingText = audioItem.uri;

            }

        }

        return getString(R.string.listening_to,
                nowPlayingText);

    }

    /**
     * Records the request before checking anything, because both the rationale dialog and
     * onRequestPermissionsResult need the code and index later. Without storage permission, the
     * method only starts the request and returns, and the result callback finishes the job. With
     * the permission, codes 1, 2 and 3 map to the ringtone, notification and alarm types and the
     * pending values are cleared. Any other code sets nothing.
     */
    private void setItemSoundWithPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explains before asking. The positive button requests the permission under the
                // stored code so onRequestPermissionsResult can map it back, while the negative
                // button, any other button or a cancel clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio609036.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio609036.this.pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio609036.this.pendingRequestCode = -1;
                                        Audio609036.this.pendingItemIndex = -1;
                                        break;
                                    }
                                    default: {
                                        Audio609036.this.pendingRequestCode = -1;
                                        Audio609036.this.pendingItemIndex = -1;
                                    }
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                Audio609036.this.pendingRequestCode = -1;
                                Audio609036.this.pendingItemIndex = -1;

                            }
                        });

            } else {

                // No explanation is needed, so the system prompt is shown at once with the
                // caller's code, which is 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

            }

            // Nothing is set yet; the permission result callback picks up the stored index.
            return;

        }

        // Permission is already granted here, so the sound is set straight away.
        switch (requestCode) {
            case 1: {
                setItemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setItemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setItemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds; callers pass 0
     * or a day. The file name must match savePlaylist and expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {

        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver handles both, and falls back to expanding from resources when
        // nothing was loaded.
        Intent intent = new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.action.LOAD",
                null,
                this,
                Audio609036_PlaylistManager.class);

        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME",
                "Audio609036_playlist.json");
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);

    }

    /**
     * Ends a lookup. The task and pendingItem are cleared first, so a later save no longer records
     * a pending lookup. The dialog work is posted to uiHandler so it runs on that handler's thread
     * whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {

        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastTitle = "";
                    // When the stream reported metadata, the current song is added below the track
                    // title after two line breaks. For example, "Radio" with song "X" becomes
                    // "Radio", a blank line, then "X". A five-line status block is also built:
                    // online when status is non-zero, then current and unique listeners, peak,
                    // maximum and bitrate.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio609036.this.trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio609036.this.trackTitle = item.title;
                        }
                        shoutcastTitle = Audio609036.this.getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                Audio609036.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                Audio609036.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                Audio609036.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                Audio609036.this.getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        Audio609036.this.trackTitle = item.title;
                    }
                    // Streams have no album, artist or year rows, so those are blanked.
                    // onPrepareDialog then hides their headings and dividers.
                    Audio609036.this.trackShoutcast = shoutcastTitle;
                    Audio609036.this.trackArtist = "";
                    Audio609036.this.trackAlbum = "";
                    Audio609036.this.trackYear = "";
                    Audio609036.this.trackDescription = item.description;
                    Audio609036.this.trackInfoScrollY = 0;
                    Audio609036.this.trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Codes 1 to 3 are the ones setItemSoundWithPermission passes. A grant sets the sound for the
     * stored index, while a denial or an empty result, for example after an interrupted prompt,
     * sets nothing. Other codes go to the superclass, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. On return the setting
     * is checked again, and if it is now allowed and a request is pending, the flow goes on to the
     * storage permission step. If it is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setItemSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    //region UI Methods

    private void updatePlayButtons(boolean expectPlaying) {

        // The pause button is shown only when playback is expected and the service holds this
        // screen's playlist. Otherwise the play button is shown. Both buttons are looked up lazily
        // and cached.
        boolean show = expectPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton =
                    findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looks up and caches the total-time label on first use, and ignores the call when the layout
     * has no such view.
     */
    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * True for any non-null uri that differs from lastBadHtml, and false for a null uri.
     */
    private boolean isNewBadHtml(String url) {

        return (url != null && !url.equals(lastBadHtml));

    }

    /**
     * Requires a bound cache service and a non-empty name. The path comes from the service and the
     * check touches the file system, which is why the sync task calls it from its background
     * thread.
     */
    private boolean cacheFileExists(String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();

    }

    //endregion

    //region Overridden Methods

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id. Transport actions go to the service as
        // start-service intents, and nothing happens while the service is not connected.
        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {

                // Hands the current playlist to the service and resets its error count, so an
                // earlier run of failures does not stop the new playback. Playback then starts at
                // the playlist's current index, or 0 with no playlist.
                if (playerService != null) {

                    playerService.setPlaylist(playlist);
                    playerService.errorCount = 0;

                    Intent intent = new Intent(playerService.getPlayAction(),
                            null,
                            Audio609036.this,
                            playerService.getClass());
                    intent.putExtra("com.tormetro.newalbum.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tormetro.newalbum.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {

                if (playerService != null) {

                    Intent intent = new Intent(playerService.getPauseAction(),
                            null,
                            Audio609036.this,
                            playerService.getClass());

                    startService(intent);

                }

            } else if (viewId == R.id.stop) {

                if (playerService != null) {

                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            Audio609036.this,
                            playerService.getClass());

                    startService(intent);

                }

            } else if (viewId == R.id.prev) {

                // When the service holds this playlist, the service changes track. Otherwise only
                // the local current index moves and the list is redrawn, so the highlighted row
                // changes without starting playback.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(playerService.getPreviousAction(),
                            null,
                            Audio609036.this,
                            playerService.getClass());

                    startService(intent);

                } else {

                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            } else if (viewId == R.id.next) {

                // Mirrors the previous button, asking the playlist to advance with the MANUAL
                // trigger when the service does not hold this list.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(playerService.getNextAction(),
                            null,
                            Audio609036.this,
                            playerService.getClass());

                    startService(intent);

                } else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles shuffle. Any mode other than SEQUENTIAL, not only SHUFFLE, switches back
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }

            }

        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Builds the controls and list, restores saved state, and then gets the playlist from one of
     * three sources: the saved file through the manager, the resource arrays, or a manager that is
     * already running and will broadcast its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609036_activity_title);

        // The controls layout is inflated from the stub before any button lookup, so the
        // findViewById calls below can reach buttons inside it. setInflatedId(NO_ID) leaves the
        // inflated root with the id from its own layout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check here, so the content layout must contain
        // R.id.recycler.
        playlistView =
                findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this class in R.array.activity_000_classes. Entries are names relative to the
        // package. For example, entry "Audio609036" matches when the package is
        // "com.tormetro.newalbum" and the class is "com.tormetro.newalbum.Audio609036". With no
        // match, activityIndex stays -1.
        if (activityIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String currentClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            int nClasses = parentClasses.length;
            for (int i = 0; i < nClasses; i++) {
                if (currentClass.equals(prefix + parentClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Becomes true when the screen was torn down while a track-info lookup was pending.
        boolean haveTitle = false;

        // Restores what onSaveInstanceState wrote, under the same keys. A restored status text is
        // shown at once so the title line does not flash the placeholder.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            haveTitle = (pendingItem != null);
            trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read on the first creation only: a recreated screen has already started the track.
        if (intent != null && savedInstanceState == null) {
            // Read only on the first creation. A recreated screen keeps autoPlayTrack at -1, so
            // the track is not started again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this screen starts loading or building the playlist itself.
        // When it is busy, its broadcast will deliver the list later, and only the flags and the
        // spinner are set here.
        if (!Audio609036_PlaylistManager.isRunning(this)) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {

                refreshNeeded = true;

                // Normally a saved file up to a day old is accepted. When the
                // info dialog was open or a lookup was pending, 0 is passed instead.
                long maxAge = (trackInfoShowing || haveTitle) ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);

            } else {

                // The four parallel resource arrays (files, titles, descriptions and types) must
                // line up index by index. The name and arrays match the ones expandPlaylist sends
                // to the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = "Audio609036/playlist_1048506_872899_609036";
                playlistBuilder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio609036_track_files),
                        resources.getStringArray(R.array.Audio609036_track_titles),
                        resources.getStringArray(R.array.Audio609036_track_descriptions),
                        resources.getStringArray(R.array.Audio609036_track_types));

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();

                // The stored shuffle and repeat modes were copied into the builder above, so the
                // new list starts in the user's last modes.
                playlist = playlistBuilder.build();

                refreshPlaylistView();

            }

        } else {

            // After recreation these flags come from the bundle, so they are only recomputed on a
            // first creation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // The manager is still expanding, so the refresh action shows a spinner until
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio609036_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme. onToolbarSwatchReady
        // may later apply a swatch colour.
        applyThemeColor(-1);

    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. The seek bar is looked
     * up again on each call because onStop drops it. When the service does not hold this playlist,
     * everything is reset to the idle, no-track state.
     */
    private void refreshControls() {

        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if (playerService != null && isPlayingThisPlaylist()) {

                this.seekBar.setEnabled(true);

                if (playerService.isPrepared()) {

                    seekBar.setMax(playerService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // cached title view, no status text, or only the no_track placeholder, so an
                    // error or restored text is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Starts the once-a-second updater while the service is playing. The
                        // updater stops rescheduling itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on each refresh, replacing the previous one. A drag
                // seeks only when the service holds this playlist; otherwise only the label
                // follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (Audio609036.this.isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayButtons(playerService.isPlaying());

            } else {

                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressTimer();
                // The list is redrawn so any playing-row highlight is cleared.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

    /**
     * Negative positions, such as -1, are ignored. Any other position plays that track.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the track position in the item id. onContextItemSelected decodes both. The info
     * entry is added only for a non-null item, and the ringtone entry only on devices that have
     * telephony.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {

        if (playlist != null) {

            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }

        }

    }

    /**
     * Decodes the group as the action and the item id as the track position. An id of -1 and
     * unknown groups go to the superclass. Every other path, including a disabled entry that only
     * breaks out of the switch, ends in return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Sound entries take one of two routes. They go straight to the storage permission
                // step when system settings may be written, or they open the write-settings
                // request first and resume from onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemSoundWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemSoundWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemSoundWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        // Shares the chosen track's text through ACTION_SEND. An empty text falls
                        // back to the listening_to template with this screen's title, and a
                        // missing playlist or item shows a toast instead.
                        Intent share = null;
                        int toastMessageId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityTitles.get(this, activityIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                toastMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastMessageId = R.string.error_no_playlist;
                        }
                        if (toastMessageId != -1) {
                            Toast.makeText(this,
                                    toastMessageId,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog. The lookup itself starts in
                // onPrepareDialog, so it is also restarted when the dialog is re-shown after
                // recreation.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Download-and-play for downloadable, non-live tracks. It builds a PendingIntent
                // to AudioService's play action carrying the track, playlist id, manager prefix
                // and title, plus a nested PendingIntent that reloads the saved playlist file.
                // This is handed to the cache download with autoplay set.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int notificationId = IdGenerator.next();
                            String itemName = audioItem.title;
                            Intent intent = new Intent("com.tormetro.newalbum.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.tormetro.newalbum.extra.TRACK_INDEX", id);
                            intent.putExtra("com.tormetro.newalbum.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.tormetro.newalbum.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra(
                                    "com.tormetro.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio609036_PlaylistManager.getActionPrefix());
                            if (itemName != null && !itemName.isEmpty()) {
                                intent.putExtra(
                                        "com.tormetro.newalbum.extra.TITLE",
                                        itemName
                                );
                            }
                            Intent playlistIntent = Audio609036_PlaylistManager.createLoadIntent(this,
                                    "Audio609036_playlist.json");
                            // Separate IdGenerator values are used as request codes, so the nested
                            // load PendingIntent and the play PendingIntent stay distinct instead
                            // of being merged by the system.
                            intent.putExtra(
                                    "com.tormetro.newalbum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            playlistIntent,
                                            0
                                    )
                            );
                            PendingIntent pi = PendingIntent.getService(this,
                                    notificationId,
                                    intent,
                                    0);
                            if (pi != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // uri, autoplay flag and play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pi);
                                } else {
                                    intent = new Intent("com.tormetro.newalbum.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio609036.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.tormetro.newalbum.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.tormetro.newalbum.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.tormetro.newalbum.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Download only, without autoplay, again through the bound service when there is
                // one and otherwise through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent(
                                    "com.tormetro.newalbum.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.tormetro.newalbum.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.tormetro.newalbum.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancels a transfer only when the cache map shows the uri as QUEUED or
                // DOWNLOADING. The CANCEL intent names the uri, the current time and the active
                // cache file, and a bound cache service is required.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemState state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.ItemState.QUEUED
                                        || state == CacheItem.ItemState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.tormetro.newalbum.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.tormetro.newalbum.extra.FROM_URI", uri);
                                    intent.putExtra("com.tormetro.newalbum.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.tormetro.newalbum.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);
                                    cacheService.startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Both groups just play the chosen track.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause applies only when the menu's row is the current track of the playlist the
                // service holds. Auto-resume is switched off so the pause sticks.
                case 16: {
                    if (playerService != null &&
                            playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            playerService.errorCount = 0;
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getPauseAction(),
                                    null,
                                    this,
                                    playerService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Stop has the same guard as pause and uses the service's stop action.
                case 17: {
                    if (playerService != null &&
                            playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            playerService.errorCount = 0;
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getStopAction(),
                                    null,
                                    this,
                                    playerService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Restarts a track from 0. For the service's current track the player seeks to 0
                // as well as clearing the cached position. For other rows only the cache service's
                // stored position is reset, which needs a bound cache service. The list is redrawn
                // after a change.
                case 18: {
                    if (playerService != null &&
                            playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(playerService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                playerService.errorCount = 0;
                                playerService.setAutoResume(false);
                                playerService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(
                                            playlist.getUri(id),
                                            0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(
                                            playlist.getUri(id),
                                            0);
                                    refresh = true;
                                }
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(
                                        playlist.getUri(id),
                                        0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.tormetro.newalbum.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.tormetro.newalbum.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;

    }

    /**
     * The info dialog clears trackInfoShowing on OK or cancel, so a later recreation does not
     * reopen it. Cancelling the progress dialog cancels the running task, clears the pending item
     * and removes the dialog. The next showDialog therefore builds a fresh dialog and
     * onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio609036.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio609036.this.trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio609036.this.metadataTask != null) {
                            Audio609036.this.metadataTask.cancel(true);
                            Audio609036.this.metadataTask = null;
                            Audio609036.this.pendingItem = null;
                            Audio609036.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }

    }

    /**
     * The share item is kept in the action bar only when shareMenuShown is true. The refresh item
     * is kept only when refreshNeeded is true, and a spinner requested before the menu existed is
     * applied now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem =  menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

    }

    /**
     * Unbinding is already done in onStop. Here only the metadata lookup is cancelled and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        playerService = null;

        super.onDestroy();

    }

    /**
     * callSuper marks items this method does not fully handle. The shuffle items are applied here
     * and then also passed on. The method returns false only when the superclass declines an item
     * passed to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean callSuper = false;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved before expanding, because the new list resets the
            // adapter and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            // Prefers the service's now-playing text, unless it is the no_track placeholder, and
            // adds the current uri when the item allows sharing it. Without a prepared service it
            // uses the local current track, and with nothing it uses the screen title.
            case R.id.share: {
                String nowPlayingText = "";
                if (playerService != null && playerService.isPrepared()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = playerService.getCurrentItem();
                    if (currentTrack != null && currentTrack.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityTitles.get(this,
                                    activityIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                callSuper = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                callSuper = true;
                break;
            }
            default: {
                callSuper = true;
            }
        }

        if (callSuper) {

            if (!super.onOptionsItemSelected(item)) {

                return false;

            }
        }

        return true;

    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it after a
     * reload or a return to the screen.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListPosition();

        this.retainedInstance = false;

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional section (artist, album, year, stream status and description) shows its
            // heading, divider and text only for a non-empty value, and hides all three otherwise.
            // The title falls back to track_has_no_title.
            case TRACK_INFO_DIALOG: {
                if (this.trackInfoShowing && this.trackInfoView != null) {

                    TextView textView =
                            this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (this.trackTitle != null && this.trackTitle.length() > 0) {
                            title = trackTitle;
                        }
                        textView.setText(title);
                    }
                    View heading =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem. A live stream uses StreamInfoTask unless its uri
            // equals lastBadHtml, in which case empty info is shown at once. Other tracks read
            // embedded tags, from the asset file descriptor for assets and from the uri otherwise.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            InfoResultHandler resultHandler =
                                    new InfoResultHandler(item) {
                                        @Override
                                        public void onInfoFound(StreamMetadata info) {
                                            showTrackInfo(this.item, info);
                                        }
                                    };
                            StreamInfoTask streamTask = new StreamInfoTask(resultHandler,
                                    new TrackInfoStreamListener(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoResultHandler resultHandler =
                                new InfoResultHandler(item) {
                                    @Override
                                    public void onInfoFound(StreamMetadata info) {
                                        // A null retriever, from a failed or empty lookup, falls
                                        // back to the playlist's own title and description.
                                        MediaMetadataRetriever metadata =
                                                (info != null) ? info.getMetadata() : null;
                                        metadataTask = null;
                                        pendingItem = null;
                                        if (metadata == null) {
                                            showTrackInfo(this.item, StreamMetadata.empty());
                                        } else {
                                            String trackTitle = this.item.title;
                                            String trackDescription = this.item.description;
                                            String trackAlbum = "";
                                            String trackArtist = "";
                                            String trackYear = "";
                                            String infoTitle =
                                                    metadata.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_TITLE);
                                            if (infoTitle != null && infoTitle.length() > 0) {
                                                trackTitle = infoTitle;
                                            }
                                            String infoAlbum =
                                                    metadata.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                            if (infoAlbum != null && infoAlbum.length() > 0) {
                                                trackAlbum = infoAlbum;
                                            }
                                            String infoArtist =
                                                    metadata.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                            if (infoArtist != null && infoArtist.length() > 0) {
                                                trackArtist = infoArtist;
                                            }
                                            // METADATA_KEY_YEAR is used when present. Only when it
                                            // is null is the first four characters of
                                            // METADATA_KEY_DATE tried, and kept only if they parse
                                            // as an integer. For example, "2019-04-12" gives
                                            // "2019". An empty YEAR string leaves the year blank
                                            // without trying DATE.
                                            String infoYear = metadata.extractMetadata(
                                                    MediaMetadataRetriever.METADATA_KEY_YEAR);
                                            if (infoYear == null) {
                                                infoYear = metadata.extractMetadata(
                                                        MediaMetadataRetriever.METADATA_KEY_DATE);
                                                if (infoYear != null && infoYear.length() > 0) {
                                                    if (infoYear.length() > 4) {
                                                        infoYear = infoYear.substring(0, 4);
                                                    }
                                                    try {
                                                        Integer.parseInt(infoYear);
                                                        trackYear = infoYear;
                                                    } catch (NumberFormatException nfex) {
                                                        // Not a year, leave it empty.
                                                    }
                                                }
                                            } else if (infoYear.length() > 0) {
                                                trackYear = infoYear;
                                            }
                                            // The retriever is released once every field has been
                                            // read, before the dialog is shown.
                                            InfoTask.release(metadata);
                                            Audio609036.this.trackTitle = trackTitle;
                                            Audio609036.this.trackAlbum = trackAlbum;
                                            Audio609036.this.trackArtist = trackArtist;
                                            Audio609036.this.trackYear = trackYear;
                                            Audio609036.this.trackDescription = trackDescription;
                                            Audio609036.this.trackInfoScrollY = 0;
                                            Audio609036.this.trackInfoShowing = true;
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            metadataTask = assetTask;
                            try {
                                String assetSrc = item.uri;
                                // Assets live under the playlist's folder. For example, folder
                                // "music" and uri "a.mp3" give "music/a.mp3", while a null or
                                // empty folder leaves the uri unchanged.
                                String prefix = (playlist != null) ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    assetSrc = prefix + "/" + assetSrc;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetSrc) });
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            Audio609036.this.trackTitle =
                                                    item.title;
                                            Audio609036.this.trackArtist = "";
                                            Audio609036.this.trackAlbum = "";
                                            Audio609036.this.trackYear = "";
                                            Audio609036.this.trackDescription =
                                                    item.description;
                                            Audio609036.this.trackInfoScrollY = 0;
                                            Audio609036.this.trackInfoShowing = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            NetworkInfoTask networkTask = new NetworkInfoTask(resultHandler);
                            metadataTask = networkTask;
                            networkTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to wait for, so the progress dialog is
                    // removed through a posted runnable.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes. A repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * On return, an expanded list is expanded again, and a saved one is reloaded if it is no older
     * than a day.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Audio609036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from its scroll
     * view only while the info dialog is showing, and otherwise the field keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Re-read on each start so a setting changed on another screen takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with the START action and BIND_AUTO_CREATE, so the service is created
        // if needed. bindRequested blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.bindRequested) {

            this.bindRequested = true;

            Intent intent = new Intent("com.tormetro.newalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tormetro.newalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);

        }

        // The cache service is bound on every start where it is not already bound. Its connection
        // callback then switches the cache file and runs the sync task.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.playerReceiver == null) {

            // These are local broadcasts from the audio service, so they only reach receivers
            // registered through the same LocalBroadcastManager in this process.
            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.tormetro.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tormetro.newalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.tormetro.newalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.tormetro.newalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playerReceiver = new AudioServiceReceiver();

            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, filter);
            }

        }

        if (this.ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.tormetro.newalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tormetro.newalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }

        }

        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }

        }

        // Shows the idle state until the player connects. onServiceConnected calls it again with a
        // live service.
        refreshControls();

    }

    /**
     * An expandable list is saved unless a save is already running. The player is unbound once a
     * bind was requested, whether or not its connection completed. Receivers and view references
     * are dropped so onStart builds them fresh.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (this.playlistExpandable) {

            if (!Audio609036_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }

        }

        // The sync task reads the cache service that is about to be unbound, so it is cancelled
        // first. Its loops check isCancelled on every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {

            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;

        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are looked up again after the next onStart. A null seekBar also ends the progress
        // updater's rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();

    }

    /**
     * A background of -1 means the swatch gave no colour, so the controls bar keeps its current
     * background. The controls are re-tinted either way.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int primary) {

        if (background != -1) {

            this.toolbarColor = background;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColor(primary);

    }

    @Override
    protected void onUserLeaveHint() {

        /* No action for Audio */

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    //endregion

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Called with -1, the primary colour comes from the toolbar theme. If no such theme attribute
     * exists, the previous primaryColor is kept. The secondary colour is derived from the primary
     * one through the theme, and the transport controls and time labels are tinted with primary
     * while the shuffle and repeat indicators get secondary.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {

            int childToolbarTheme =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (childToolbarTheme != 0) {
                Context contextWrapper = ThemeUtils.wrap(this, childToolbarTheme);
                color = ThemeUtils.getPrimaryColor(contextWrapper);
                this.primaryColor = color;
            }

        } else {

            this.primaryColor = color;

        }

        this.secondaryColor = this.primaryColor;

        int childToolbarTheme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (childToolbarTheme != 0) {
            Context contextWrapper = ThemeUtils.wrap(this, childToolbarTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(contextWrapper, this.primaryColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows a spinner in the refresh item if it exists. Otherwise progressWhenReady is set so
     * onCreateOptionsMenu adds the spinner once the item is created.
     */
    private void showRefreshAction() {
        boolean doProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            doProgress = false;
        }
        progressWhenReady = doProgress;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter once and afterwards swaps its playlist. It then scrolls to the row saved
     * under "listIndex", or 0. A pending auto-play starts only when the service is stopped, or
     * paused on a different list, so a paused session of this list is not restarted. The request
     * is consumed either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist
                    ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (playerService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Registers a builder-made playlist with the manager as its current one. It then sends the
     * resource ids of the four track arrays, the file name and save-after-expanding, so the
     * manager builds, saves and broadcasts PLAYLIST_EXPANDED. The spinner stays until that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.action.EXPAND",
                null,
                Audio609036.this.getApplicationContext(),
                Audio609036_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio609036/playlist_1048506_872899_609036";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();

        Audio609036_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609036_track_files);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609036_track_titles);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609036_track_descriptions);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609036_track_types);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME",
                "Audio609036_playlist.json");
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is started, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.action.SAVE",
                null,
                Audio609036.this,
                Audio609036_PlaylistManager.class);
        intent.putExtra("com.tormetro.newalbum.PlaylistManager.extra.FILENAME",
                "Audio609036_playlist.json");
        Audio609036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Sets the local index first and then reads the item through the adapter's playlist. Nothing
     * starts while the service is not connected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null && adapter.playlist != null)
                ? adapter.playlist.getItem(trackIndex) : null;

        if (audioItem != null && playerService != null) {

            playerService.setPlaylist(playlist);
            playerService.errorCount = 0;
            playerService.setAutoResume(false);
            Intent intent = new Intent(playerService.getPlayAction(),
                    null,
                    Audio609036.this,
                    playerService.getClass());
            intent.putExtra("com.tormetro.newalbum.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // Without a live connection, the same play intent is also used to bind.
            // onServiceConnected will then refresh the controls, so the method returns here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshControls();

        }

    }

    // Brings the player's playlist in line with a newly loaded one, keeping the current track.
    private void handOverPlaylist(Playlist newPlaylist) {
        // If this screen's list differs from the service's list in any of ten fields, the new list
        // is only passed on when the service's list isSameAs it. Otherwise the method returns and
        // the service keeps its list. With no service list, the new list is set directly.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the new list is searched first for an equal item and then
                    // for a uri equal ignoring case. For example, "b.mp3" playing and found at
                    // position 5 as "B.MP3" makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameSource(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right play or
                // pause state.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.errorCount = 0;
        }
    }

    /**
     * Shuffles the local list and gives the service's list the same order when the sizes match or
     * the service list is empty. For example, a 10-entry order and 10 service items are copied,
     * but 12 service items make the service shuffle on its own. The mode is then stored under
     * "PLAYLIST_MODE" for getShuffleMode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerServicePlaylist = null;
        if (playerService != null) {
            playerServicePlaylist = playerService.getPlaylist();
        }
        if (playerServicePlaylist != null) {
            playerServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null) {
                        if (playerServicePlaylist.items == null ||
                                playerServicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() ==
                                        playerServicePlaylist.items.size()) {
                            playerServicePlaylist.shuffleOrder =
                                    new ArrayList<>(playlist.shuffleOrder);
                            copied = true;
                        }
                    }
                }
                if (!copied) {
                    playerServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the primary colour. Every other mode sets
     * the shuffle drawable and the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton =
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The service gets the mode first, then the local list, the icon and the "REPEAT_MODE"
     * preference that getRepeatMode reads. commit writes it before the method returns.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by primary or secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever its playback state.
     * Paused and stopped sessions of this list count too.
     */
    private boolean isPlayingThisPlaylist() {
        return ((playerService != null) && ((playlist != null) && (playlist.isSameAs(playerService.getPlaylist()))));
    }

    /**
     * Runs off the main thread after the cache service connects. It reconciles each track's cache
     * entry with the files on storage and with the player's state, and returns whether anything
     * changed. owner must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio609036 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean playlistChanged = false;
            if (playlist != null && owner.cacheService != null) {
                // Storage counts as available when it is mounted read-write or read-only, since
                // reading a cached file needs only read access.
                String storageState = Environment.getExternalStorageState();
                boolean mediaAvailable = false;
                if (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    mediaAvailable = true;
                }
                boolean cacheEnabled = CacheSettings.isEnabled();
                if (owner.playerService != null) {
                    boolean samePlaylist =
                            owner.playlist.isSameAs(owner.playerService.getPlaylist());
                    // Only the service's current item can be marked as playing, and only when the
                    // service holds this playlist. Otherwise an empty item is used, which matches
                    // no row.
                    AudioItem lastPlayedItem;
                    if (samePlaylist) {
                        lastPlayedItem = owner.playerService.getCurrentItem();
                    } else {
                        lastPlayedItem = AudioItem.empty();
                    }
                    int nItems = owner.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Rows match the current item by uri after normalizeUri, ignoring
                            // case.
                            boolean locationIsLast =
                                    ((lastPlayedItem != null) &&
                                            (playlistItem.uri != null) &&
                                            (lastPlayedItem.uri != null) &&
                                            (AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(
                                                    AudioItem.normalizeUri(lastPlayedItem.uri)))
                                    );
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A downloaded entry whose file is missing, or whose storage is
                                // unavailable, loses its sticky mark. An entry in the DOWNLOADED
                                // state without the flag becomes sticky if the file exists and is
                                // reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(mediaAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setSticky(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (mediaAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setSticky(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                CacheItem.ItemState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.ItemState cacheItemState = cacheItem.state;
                                // When caching is enabled, queued entries of downloadable,
                                // non-live tracks are requested again. PLAYING or STREAMING
                                // entries that are not the service's current track of this list
                                // are set to STOPPED.
                                if (cacheEnabled && cacheItemState == CacheItem.ItemState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.ItemState.PLAYING ||
                                        cacheItemState == CacheItem.ItemState.STREAMING) &&
                                        (!samePlaylist || !locationIsLast)) {
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.ItemState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. Any other player state leaves the
                            // entry as it is.
                            if (samePlaylist && locationIsLast) {
                                CacheItem.ItemState setState;
                                if (owner.playerService.isPlaying()) {
                                    setState = owner.playerService.isStreaming() ?
                                            CacheItem.ItemState.STREAMING
                                            : CacheItem.ItemState.PLAYING;
                                } else {
                                    if (!owner.playerService.isPaused()) {
                                        continue;
                                    }
                                    setState = CacheItem.ItemState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, setState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks above are applied.
                    int nItems = owner.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (mediaAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setSticky(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setSticky(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                CacheItem.ItemState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something and while the
            // list view still exists.
            if (!isCancelled() && playlistChanged && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //region Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio609036.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.tormetro.newalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.tormetro.newalbum.extra.STATE");
                intent.getIntExtra("com.tormetro.newalbum.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant exactly, because valueOf
                // accepts nothing else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing: {
                        if (Audio609036.this.playerService != null) {
                            setTrackTitle(Audio609036.this.playerService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and buttons and blanks a real title. The
                    // no_track placeholder is left in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopProgressTimer();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything, which also restarts the once-a-second updater.
                    // stopProgressTimer ends any pause blinking and shows the time.
                    case Playing: {
                        refreshControls();
                        updatePlayButtons(true);
                        stopProgressTimer();
                        break;
                    }
                    // Paused shows the play button and blinks the current time until playback
                    // resumes.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tormetro.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.tormetro.newalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.tormetro.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.tormetro.newalbum.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real status text is blanked, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null &&
                        playerService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.tormetro.newalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tormetro.newalbum.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.tormetro.newalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
            } else if ("com.tormetro.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tormetro.newalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On a loaded or expanded list, playlistSame is computed before the field is replaced. It is
     * true when the service has no list or its list isSameAs the old local one, and in that case
     * the service gets the new object too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if ("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistSame =
                        (playerService != null) && ((playerService.getPlaylist() == null) ||
                                (playerService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio609036_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the file or the expansion contained.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handOverPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once, with the modes just applied.
                    savePlaylist();
                    if (playlistSame) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                    refreshControls();

                    if (playerService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (playerService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save, since SAVE_AFTER_EXPANDING asked
                // the manager to save, and no controls refresh. The spinner is hidden even when no
                // list arrived.
                boolean playlistSame =
                        (playerService != null) && ((playerService.getPlaylist() == null) ||
                                (playerService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio609036_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handOverPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistSame) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant exactly. Only an expansion
                // error changes the screen, by hiding the spinner.
                String statusString = intent.getStringExtra("com.tormetro.newalbum.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    //endregion

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The running flag makes a second call a no-op, so repeated Paused broadcasts do not start a
     * second blink chain.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.runnable, this.blinker.interval);
                this.blinker.running = true;
            }
        }
    }

    /**
     * Also ends the blinking and forces the label visible, so it is never left hidden. It does
     * nothing before the label has been looked up.
     */
    private void stopProgressTimer() {
        if (this.blinker != null && currentTimeView != null) {
            this.blinker.handler.removeCallbacks(this.blinker.runnable);
            this.blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After connecting, the controls are refreshed and a paused session of this list blinks. If
     * the service has an empty or missing list it gets this one. If it holds the same list, this
     * screen adopts the service's object so both share the index and state. A different list is
     * left alone. Pending auto-play then starts without the state check refreshPlaylistView
     * applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            playerService =
                    (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            refreshControls();

            if (playerService != null) {
                if (isPlayingThisPlaylist()) {
                    if (playerService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            if ((playlist != null) && (playerService != null)) {

                Playlist playerPlaylist = playerService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.errorCount = 0;
                    playerService.setAutoResume(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    playlist = playerPlaylist;
                    playerService.errorCount = 0;
                    playerService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {

            // Only the flag is cleared. The service reference stays until onDestroy, and every use
            // is null-checked.
            serviceBound = false;

        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                // Makes the service use "audio_cache.dat". With no map loaded it switches with
                // false. With no current file it switches with true. If another file is current,
                // that file is saved and registered first and then the switch is made with false.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            cacheService.save(cacheService.currentFileName);
                            AudioCacheService.registerCache(cacheService.currentFileName, null);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }

            // Merges the per-activity file "Audio609036_cache.dat" into the shared cache, using
            // AudioCacheLoader with MERGE_AND_DELETE set. It is skipped once isNotFound reports it
            // done, and also when that file is itself the loaded cache, so a merge is not started
            // on every connection.
            if ("Audio609036_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio609036_cache.dat")
                    && !"Audio609036_cache.dat".equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.tormetro.newalbum.extra.FILENAME", "Audio609036_cache.dat");
                intent.putExtra("com.tormetro.newalbum.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync runs on every cache connection, once the cache file is settled.
            cacheTask = new PlaylistCacheSyncTask();
            cacheTask.owner = Audio609036.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {

            cacheBound = false;
            cacheLoader = null;

        }

    };

    /**
     * True when the phone type is anything but NONE, and also when no TelephonyManager is
     * available.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws.
     */
    private String getSoundTypeLabel(int soundType) {

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A back-press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);

        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * Needs read-write mounted storage; a read-only mount counts as unavailable here, unlike in
     * the sync task. Live streams are refused, and so are ringtones on devices without telephony.
     * Otherwise SetRingtoneService receives the item, folder and type, and its result broadcasts
     * go to SetRingtoneReceiver.
     */
    private void setItemSound(int position, int soundType) {

        String externalMediaState = Environment.getExternalStorageState();
        boolean mediaAvailable = (externalMediaState != null &&
                Environment.MEDIA_MOUNTED.equals(externalMediaState));

        if (!mediaAvailable) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();

        } else {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    boolean isStream = audioItem.type.isLiveStream();

                    if (isStream) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.tormetro.newalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.tormetro.newalbum.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.tormetro.newalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);

                        }

                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, and the playlist's
     * player state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }

    }

    /**
     * Null or empty messages are dropped, and the shared toast gets the new text.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A named preferences file, so any screen opening the same name shares the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tormetro.newalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. Enum valueOf either returns a constant or throws, so
     * the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the request and explains it. OK opens the system write-settings screen for this
     * package under request code 50, which onActivityResult handles. Cancel or a dismissal clears
     * the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri =
                                        Uri.parse("package:com.tormetro.newalbum");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                    }
                });
    }

    /**
     * Below Android M the check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    //endregion
}
