/*
 * Requests come in through onStartCommand, player events through the listener methods, and
 * playlists loaded elsewhere through the static instance reference, whose handover is posted to
 * the main handler. Each new track releases the old MediaPlayer and prepares a fresh one
 * asynchronously; onPrepared starts it after asking for audio focus. setState copies every change
 * into the playlist and broadcasts it, alongside the track, now-playing text, position and error
 * broadcasts, all under com.tormetro.newalbum.broadcast.
 */
package com.tormetro.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Player service for the album screen, started with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents
 * and bound through a ServiceBinder. It plays its playlist's tracks with a MediaPlayer, asset items
 * from the playlist folder and the others from their uri, moves on by the playlist's repeat and
 * shuffle modes when a track ends, and reports to the screen with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from play until onPrepared; Stopped is the starting state and also the state
     * after an error.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.tormetro.newalbum.audio.action.";
    private static final String EXTRA_PREFIX = "com.tormetro.newalbum.extra.";

    /**
     * The created service, so the playlist manager's static calls reach it. Null while there is
     * none.
     */
    private static volatile AudioService instance;

    /**
     * Player errors since the screen last reset it.
     */
    public int errorCount;
    /**
     * The playlist being played; handOver and setPlaylist replace it, and play indexes into it.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it guards the calls that need a prepared
     * player: position, duration and seek.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * The track's title, or its uri when the title is empty; used in broadcasts and in the error
     * message.
     */
    private String nowPlayingText = "";
    /**
     * Set while playback paused for a passing loss of audio focus, so it resumes when the focus
     * comes back.
     */
    private boolean autoResume;
    /**
     * A PLAY of another playlist waits here until the manager hands that playlist over.
     */
    private String pendingPlaylistId;
    /**
     * The index to play in the pending playlist; it means something only while pendingPlaylistId
     * is set.
     */
    private int pendingTrack;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper explicitly, so handOver can post to it from the manager's worker
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    //region Playlist Manager Calls

    /**
     * Called on the manager's worker thread with a playlist read from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {

        handOver(playlist);

    }

    /**
     * Called on the manager's worker thread with the playlist that was just expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {

        handOver(playlist);

    }

    /**
     * On the main thread, a PLAY that waits for this playlist's id plays its track, once the
     * playlist holds that track.
     */
    private static void handOver(final Playlist loaded) {

        // Read once into a local, so onDestroy clearing instance cannot null it during the call.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where onStartCommand also sets the pending
                    // request; a playlist with another id, or one without that track, is ignored
                    // and the request keeps waiting.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                            && loaded.isValidIndex(service.pendingTrack)) {
                        // Cleared before play, so a later handover of the same playlist does not
                        // restart the track.
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrack);
                    }
                }
            });
        }

    }

    //endregion

    //region Service Methods

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set after the broadcaster exists, since the code handOver posts can broadcast through
        // play.
        instance = this;

    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent matches no action and only returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // No current track (-1) plays the first one.
            int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A different id, or no playlist yet, stores the request and fires the sender's load
            // intent; playback starts later in handOver. Example: PLAY for id B while A is loaded
            // sets pendingPlaylistId to B.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                PendingIntent loadIntent =
                        intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == PlayerState.Paused && playlist != null
                    && AudioItem.isSameSource(playlist.getItem(index), currentItem)) {
                // Reached when the id is absent or already loaded; a paused track of the same
                // source carries on from where it stopped instead of restarting.
                resume();
            } else {
                // Every other case, a stopped or playing player included, starts the track from
                // its beginning.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause asked for by the user cancels any pending focus resume, so regaining focus
            // later does not restart playback.
            autoResume = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Only when previous() returns true is the playlist's current index played; otherwise
            // nothing changes.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL tells the playlist the user asked to skip, as opposed to TRACK_ENDED in
            // onCompletion.
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a service the system kills is not recreated with a null intent.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {

        // Stops first, so the player and audio focus are released; clearing instance then keeps
        // later handovers from posting to this service.
        stop();
        instance = null;
        super.onDestroy();

    }

    //endregion

    //region Player Callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Set before resume, so position and duration can be read as soon as playback starts.
        prepared = true;
        resume();

    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes. Without one, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }

    }

    /**
     * Returns true, so the player does not also report the track as completed.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        // Counts and reports the error; stop inside fail releases the player.
        fail();
        return true;

    }

    /**
     * A passing loss pauses and resumes when the focus returns, unless autoResume was cleared in
     * between. A lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // A gain clears autoResume whether or not it resumed, so each gain uses up the flag.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlayerState.Paused) {
                resume();
            }
            autoResume = false;
        } else if (state == PlayerState.Playing) {
            pause();
            // Example: AUDIOFOCUS_LOSS_TRANSIENT or AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK sets
            // autoResume, AUDIOFOCUS_LOSS clears it. A player that is not playing ignores every
            // loss.
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }

    }

    //endregion

    //region Playback

    /**
     * Starts the track at the index from its beginning. An index without a track does nothing.
     */
    private void play(int index) {

        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists at a time and
        // prepared stays false until the new one is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Example: title "" with uri "intro.mp3" shows "intro.mp3".
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        // The track and text broadcasts go out before preparing, so the screen updates even when
        // preparing then fails.
        broadcast(newBroadcast("TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        // All three callbacks come back to this service, which is why it implements the player
        // listener interfaces.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "album" and uri "01.mp3"
                // open "album/01.mp3", and an empty or null folder opens "01.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri
                                : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The asynchronous prepare returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened fails at once, before any prepare.
            fail();
        }

    }

    /**
     * Focus is requested on every start, resumes after a pause included, and the player starts
     * right after the request returns.
     */
    @SuppressWarnings("deprecation")
    private void resume() {

        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Needs a prepared player; the callers are onPrepared and the paused branches, where one
        // exists.
        player.start();
        setState(PlayerState.Playing);

    }

    private void pause() {

        // Pausing while Preparing or Stopped has no effect, so the player is only ever paused
        // after it has started.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }

    }

    @SuppressWarnings("deprecation")
    private void stop() {

        // Release comes before giving up focus and before the state broadcast, so receivers told
        // Stopped find no player.
        releasePlayer();
        // A stopped player must not start again when focus returns.
        autoResume = false;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);

    }

    /**
     * Stops, then sends ERROR with a message that names the track.
     */
    private void fail() {

        // Counted before stop, so the ERROR broadcast follows the Stopped state broadcast that
        // stop sends.
        errorCount++;
        stop();
        // nowPlayingText still names the failed track here, since only play changes it.
        broadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, nowPlayingText)));

    }

    private void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared never outlives the player it describes.
        prepared = false;

    }

    /**
     * The playlist carries the state too, so a saved playlist records it.
     */
    private void setState(PlayerState newState) {

        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));

    }

    private Intent newBroadcast(String name) {

        // Example: "ERROR" gives the action com.tormetro.newalbum.broadcast.ERROR; the default
        // category lets receivers whose filters name it match.
        return new Intent("com.tormetro.newalbum.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT);

    }

    private void broadcast(Intent intent) {

        // A local broadcast reaches only receivers registered in this app's process.
        broadcaster.sendBroadcast(intent);

    }

    //endregion

    //region Accessors

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so the current track keeps playing on
        // its own MediaPlayer.
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // Every type other than ASSET counts, so URL and PLAYLIST items count as well as STREAM.
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, or -1 while no track is prepared.
     */
    public int getPosition() {
        // Guarded by prepared, so no player call is made between play and onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 while no track is prepared or it has none.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and sends POSITION_CHANGED.
     */
    public void seekTo(int millis) {
        if (prepared) {
            // The broadcast carries the requested position, sent right after the seek is asked
            // for.
            player.seekTo(millis);
            broadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    /**
     * Lets the screen arm or disarm the resume that follows a regained focus.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are the answers, and setRepeatMode drops the new
        // mode.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //endregion

}
