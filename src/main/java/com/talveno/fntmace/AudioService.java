package com.talveno.fntmace;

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

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with MediaPlayer. The screen
 * binds it to read its state and hand it playlists, and starts it with the play, pause, stop,
 * previous and next actions. Every change is reported as a local broadcast.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.talveno.fntmace.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX.concat("PLAY");
    private static final String ACTION_PAUSE = ACTION_PREFIX.concat("PAUSE");
    private static final String ACTION_STOP = ACTION_PREFIX.concat("STOP");
    private static final String ACTION_PREV = ACTION_PREFIX.concat("PREV");
    private static final String ACTION_NEXT = ACTION_PREFIX.concat("NEXT");
    private static final String BROADCAST_PREFIX = "com.talveno.fntmace.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX.concat("STATE_CHANGED");
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX.concat("NOW_PLAYING_TEXT_CHANGED");
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX.concat("POSITION_CHANGED");
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX.concat("TRACK_CHANGED");
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");
    private static final String EXTRA_PREFIX = "com.talveno.fntmace.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX.concat("TRACK_INDEX");
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX.concat("PLAYER_TYPE");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
    private static final String EXTRA_TITLE = EXTRA_PREFIX.concat("TITLE");
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX.concat("PLAYLIST_LOAD_INTENT");
    private static final String EXTRA_STATE = EXTRA_PREFIX.concat("STATE");
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX.concat("NOW_PLAYING_TEXT");
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX.concat("SEEK_POSITION");
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX.concat("ERROR_MESSAGE");
    /**
     * The shared cache file the screen opens; its map tells which tracks have a downloaded copy.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The live instance, so the static playlistLoaded can reach it. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;
    /**
     * A PLAY that waits for its playlist to be loaded. Only one waits: a later request replaces
     * it. Guarded by AudioService.class, since the playlist manager reports from its worker
     * thread.
     */
    private static PendingPlay pendingPlay;

    /**
     * Played when a PLAY carries an invalid track index.
     */
    public int startIndex = 0;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True once the current player is prepared; position, duration and seeks need it.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private int currentIndex = -1;
    /**
     * True when the current track plays from the network, not from an asset or a downloaded copy.
     */
    private boolean streaming;
    /**
     * The PLAYER_TYPE of the last PLAY, echoed in every STATE_CHANGED.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            // A PAUSE that came while preparing left the state at Paused: the track stays paused.
            if (state == PlayerState.Preparing) {
                mp.start();
                setState(PlayerState.Playing);
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The playlist decides by its repeat and shuffle modes; ONE_TRACK gives the same index
            // again, which starts the track over.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                String title = getTitle();
                stop();
                sendError(getString(R.string.audio_error_playing, title));
            }
            // Handled: no completion follows the error.
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        synchronized (AudioService.class) {
            // A request left by an earlier instance is not this one's to serve.
            pendingPlay = null;
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        currentItem = null;
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        if (instance == this) {
            instance = null;
        }
        synchronized (AudioService.class) {
            pendingPlay = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                synchronized (AudioService.class) {
                    pendingPlay = null;
                }
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
            // START is the action the screen binds with: binding is all it asks.
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY from the download-and-play chain names its playlist. When the service holds another
     * one, the request waits while the PLAYLIST_LOAD_INTENT makes the playlist manager load the
     * saved playlist, and playlistLoaded plays it. PLAYLIST_MANAGER_PREFIX is not needed for
     * that: the manager reports through the static playlistLoaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            synchronized (AudioService.class) {
                pendingPlay = new PendingPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE), playerType);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                synchronized (AudioService.class) {
                    pendingPlay = null;
                }
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        synchronized (AudioService.class) {
            pendingPlay = null;
        }
        play(index);
    }

    /**
     * Plays the track at index, or startIndex for an invalid index. The track already held goes
     * on: a paused one resumes, a playing or preparing one is left as it is.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (player != null && index == currentIndex && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    // still preparing: onPrepared starts it
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Starts the track at index from its beginning with a new MediaPlayer, making it the
     * playlist's current track.
     */
    private void startTrack(int index) {
        releasePlayer();
        AudioItem item = (playlist == null) ? null : playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));

        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        player = mp;
        try {
            setDataSource(mp, item);
        } catch (IOException | RuntimeException e) {
            String title = getTitle();
            stop();
            sendError(getString(R.string.audio_error_opening, title));
            return;
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        setState(PlayerState.Preparing);
        try {
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            String title = getTitle();
            stop();
            sendError(getString(R.string.audio_error_playing, title));
        }
    }

    /**
     * An asset plays from the app's assets, below the playlist's audioFolder when it has one; an
     * item with a downloaded copy in the shared audio cache plays that file; any other item
     * streams its URL.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = item.url;
            if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                path = playlist.audioFolder + "/" + path;
            }
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        String cachedPath = findDownloadedCopy(item.url);
        if (cachedPath != null) {
            mp.setDataSource(cachedPath);
            return;
        }
        if (item.url == null || item.url.length() == 0) {
            throw new IOException("No URL to play");
        }
        mp.setDataSource(item.url);
        streaming = true;
    }

    /**
     * The path of the downloaded copy of url, or null when the cache holds none or its file is
     * gone.
     */
    private static String findDownloadedCopy(String url) {
        AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILE_NAME);
        if (map == null || url == null || !map.isCached(url)) {
            return null;
        }
        String path = map.getCachePath(url);
        if (path == null || path.length() == 0 || !(new File(path)).exists()) {
            return null;
        }
        return path;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            if (player != null && prepared) {
                player.pause();
            }
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared leaves a paused track paused
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases the player and forgets the track; the playlist keeps its current index, so PLAY
     * without a valid index can start it again.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Keeps the playlist's playerState in step and tells the screen.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current track's title, its URL when it has none, or no_track without a track.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return (currentItem.url == null) ? "" : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds, -1 while no prepared track is held.
     */
    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, -1 while no prepared track is held or its length is unknown.
     */
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track, playing or paused, and tells the screen the new position. Without
     * one it does nothing.
     */
    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The held track keeps playing; the playlist takes over the player's state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Turning it on while stopped plays startIndex of the playlist held. Turning it off never
     * pauses: the screen turns it off whenever it hands over a playlist or reconnects, and pauses
     * with PAUSE.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady && state == PlayerState.Stopped && playlist != null) {
            play(startIndex);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads. A PLAY
     * waiting for that playlist is played on the main thread.
     */
    public static void playlistLoaded(final Playlist loaded) {
        final PendingPlay request;
        synchronized (AudioService.class) {
            request = pendingPlay;
            if (loaded == null || request == null || !request.playlistId.equals(loaded.playlistId)) {
                return;
            }
            pendingPlay = null;
        }
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (instance == service) {
                        service.playLoaded(loaded, request);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager with the playlist as it was before expansion. An expansion
     * means no saved playlist was loaded for that id, so no playlistLoaded will serve a PLAY
     * waiting for it: that request is dropped. The expanded playlist reaches the service the
     * usual way, from the screen through setPlaylist.
     */
    public static void playlistExpanded(Playlist playlist) {
        synchronized (AudioService.class) {
            if (playlist != null && pendingPlay != null && pendingPlay.playlistId.equals(playlist.playlistId)) {
                pendingPlay = null;
            }
        }
    }

    /**
     * The request's TITLE finds the track again when the saved playlist lists it at another index.
     */
    private void playLoaded(Playlist loaded, PendingPlay request) {
        setPlaylist(loaded);
        playerType = request.playerType;
        int index = request.index;
        AudioItem item = loaded.getItem(index);
        if (request.title != null && (item == null || !request.title.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                AudioItem other = loaded.getItem(i);
                if (other != null && request.title.equals(other.title)) {
                    index = i;
                    break;
                }
            }
        }
        play(index);
    }

    /**
     * A PLAY waiting for its playlist.
     */
    private static final class PendingPlay {
        final String playlistId;
        final int index;
        final String title;
        final int playerType;

        PendingPlay(String playlistId, int index, String title, int playerType) {
            this.playlistId = playlistId;
            this.index = index;
            this.title = title;
            this.playerType = playerType;
        }
    }
}
