package com.talveno.fntmace;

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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talveno.fntmace.CacheItem.CacheItemState;
import com.talveno.fntmace.Playlist.RepeatMode;
import com.talveno.fntmace.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio466830 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * an incoming title may replace the current one, and it is saved and restored through the
     * StatusText key.
     */
    private String statusText;
    /**
     * Background color last received in onToolbarSwatchReady.
     */
    private int toolbarBackgroundColor;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Binding is asynchronous, so almost
     * every control path checks it for null before using it.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. When it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an explicit intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created first thing in onCreate. onStart registers all receivers through it and onStop
     * unregisters them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheApi cacheLoader;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop. Its background pass reconciles each playlist entry's cache
     * record with the files on disk and with the live player state.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that the refresh indicator was requested before the options menu had created
     * refreshItem. onCreateOptionsMenu replays the request, and the flag survives recreation under
     * the StartProgressWhenActionReady key.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshItem;
    /**
     * When true and autoPlayTrack is negative, track 0 is played once both the service and the
     * playlist are ready. onCreate sets it to false, and it is set to false again after any such
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable and is restored from the NeedRefreshAction key.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable. It chooses between a manager load/expand and a direct build
     * from resources, and it makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be visible. The dialog's button and
     * cancel listeners clear it, onPrepareDialog fills the dialog only while it is set, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Position of this class's full name in the activity_000_classes array, found once in
     * onCreate. It stays -1 when no entry matches, and the value is passed to
     * ActivityTitles.getTitle when share text is built.
     */
    int currentClassIndex = -1;
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) that is waiting for a permission
     * answer. Together with pendingTrackIndex it survives the round trip through permission
     * dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index (the context-menu item id) to turn into a sound. The RingtoneManager type is
     * derived later from pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType audioSource = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, replacing its text on each call.
     */
    private Toast toast;
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme applies.
     */
    private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

    /**
     * Texts for the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
     * them, and onCreate restores them. showTrackInfo always resets artist, album and year to
     * empty, so those sections only appear with restored values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog. It is read from the live scroll view
     * in onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog for id 3 start a
     * fetch. It is saved as a parcelable, and after recreation its presence forces the playlist to
     * be loaded with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewStatsUrl with a stream URL. A match makes onPrepareDialog skip the Shoutcast
     * fetch and show empty info. Being volatile, a read always sees the latest write from any
     * thread.
     */
    volatile String lastBadStatsUrl;

    /**
     * serviceBinding marks a bindService call in flight so that onStart and playTrack do not bind
     * twice; serviceBound is set once the connection arrives. onStop unbinds and clears both,
     * also when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding. On connection it redraws the player, lines up the
     * service's playlist with the local one, and runs any auto-play request that was waiting for
     * the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a LocalBinder from the same process. serviceRef.get()
            // can yield null, which is why audioService is null-checked right after.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Redrawn before the playlists are reconciled, so the controls reflect the service at
            // once. A paused service playing this playlist restarts the blinking time label.
            refreshPlayerState();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // sync the playlist
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Do not start playback immediately.
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                else {
                    // if it's the exact same playlist, replace the local playlist with the one used by the service.
                    if (playlist.sameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        // Do not start playback immediately.
                        audioService.setPlayWhenReady(false);
                        // set the playlist in the adapter as well
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An AutoPlayTrack index from the launching intent takes precedence over
                // autoPlayPending. Both are cleared after one attempt, so a later reconnect does
                // not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    private int rotation = -1;
    private int autoPlayTrack = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean cacheServiceBound = false;
    /**
     * On connection it points the cache service at the shared cache file and asks AudioCacheLoader
     * to merge this screen's own cache file into it and then delete it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // switch caches if necessary
            AudioCacheService cacheService = audioCacheService;
            String sharedCacheName = "audio_cache.dat";
            if (sharedCacheName.length() > 0) {
                // Three cases. A cache is open under another name: save it and switch to the
                // shared name with false. A cache is open with a null or empty name:
                // open the shared name with true. No cache is open: open the shared name with
                // false.
                if (cacheService.cache != null) {
                    if (!sharedCacheName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(sharedCacheName, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.setCurrentFile(sharedCacheName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(sharedCacheName, false);
                }
            }

            // merge this activity's own cache file into the shared one
            if (CACHE_FILE_NAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, CACHE_FILE_NAME)
                    && !CACHE_FILE_NAME.equals(cacheService.currentFile)) {
                // The intent is started from the cache service's context and names this screen's
                // cache file together with MERGE_AND_DELETE set to true.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.talveno.fntmace.extra.FILENAME", CACHE_FILE_NAME);
                intent.putExtra("com.talveno.fntmace.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // reconcile the playlist's cache records with the files on disk
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio466830.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    private static final String CACHE_FILE_NAME = "Audio466830_cache.dat";

    /**
     * Flipped on every blinker tick. The following tick shows currentTimeView when it is true and
     * hides it when it is false, so the time label flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Its runnable only toggles visibility once. startBlink posts it through blinker.handler after
     * blinker.delayMillis, and stopBlink removes it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both colors start out equal and are replaced by applyThemeColors from onCreate and from
     * onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Created on the thread that constructs the activity, which is the main thread. showTrackInfo
     * posts its dialog work here, so it runs on the UI thread whichever thread calls it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second. A position of -1 sets the label to 0:00, and the runnable
     * reposts itself on the seek bar only while isPlaying() is true, so a pause or stop ends the
     * loop. refreshPlayerState starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Reconciles cache records with the files on disk and with the player state off the UI thread,
     * then redraws the list if anything changed. The activity field must be set before execute(),
     * because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio466830 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files are only checked while external storage is mounted, read-write or
                // read-only. Otherwise every exists stays false, so pinned entries are unpinned
                // and DOWNLOADED entries are reset to NONE.
                String storageState = Environment.getExternalStorageState();
                boolean canDelete = true;
                if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    canDelete = false;
                }
                // Downloads of QUEUED entries only start while Wi-Fi is connected.
                boolean canDownload = ConnectivityUtil.isWifiConnected();

                boolean isUpdated = false;
                final int MAX = activity.playlist.size();
                AudioItem current = null;

                if (activity.audioService != null) {
                    // isPlayerRunning means the service is playing this very playlist (sameAs).
                    // Otherwise a placeholder item stands in as the current one, so no entry
                    // counts as current.
                    final boolean isPlayerRunning = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    if (isPlayerRunning) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.placeholder();
                    }

                    for (int i = 0; i < MAX && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean isCurrent = false;
                        // An entry matches the current track when the cache keys of the two URLs
                        // are equal ignoring case. Any null URL leaves isCurrent false.
                        if (current != null && item.url != null && current.url != null) {
                            String itemKey = AudioItem.cacheKey(item.url);
                            String currentKey = AudioItem.cacheKey(current.url);
                            isCurrent = itemKey.equalsIgnoreCase(currentKey);
                        }
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cItem = activity.audioCacheService.getItem(url);
                            // A pinned entry whose file is missing is unpinned. A DOWNLOADED entry
                            // that is not pinned becomes pinned when its file exists and drops to
                            // NONE when it does not, and that branch always marks the list for a
                            // redraw.
                            if (cItem.pinned) {
                                // unpin the item if its file is missing
                                boolean exists = false;
                                if (canDelete && activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getCachePath(cItem.fileName));
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setPinned(url, false);
                                    isUpdated = true;
                                }
                            } else if (cItem.state == CacheItemState.DOWNLOADED) {
                                boolean exists = false;
                                if (canDelete && activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getCachePath(cItem.fileName));
                                    exists = f.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItemState.NONE);
                                }
                                isUpdated = true;
                            }

                            CacheItemState cState = cItem.state;
                            // A QUEUED entry starts downloading only on Wi-Fi, and only when it is
                            // cacheable and not a stream. A PLAYING or STREAMING record for
                            // anything other than the service's current track is set to STOPPED,
                            // which clears play states left over from earlier tracks.
                            if (canDownload && cState == CacheItemState.QUEUED) {
                                if (item.isCacheable() && !item.playerType.isStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if (cState == CacheItemState.PLAYING || cState == CacheItemState.STREAMING) {
                                if (!isPlayerRunning || !isCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItemState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                        }
                        // The current track's record is rewritten from the live service state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                        // service state skips the write through continue.
                        if (isPlayerRunning && isCurrent) {
                            CacheItemState cState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cState = CacheItemState.STREAMING;
                                } else {
                                    cState = CacheItemState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cState = CacheItemState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemState(url, cState);
                            isUpdated = true;
                        }
                    }
                } else {
                    // Without a bound player only the pin and file checks run; no play states are
                    // changed.
                    for (int i = 0; i < MAX && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cItem = activity.audioCacheService.getItem(url);
                            if (cItem.pinned) {
                                // unpin the item if its file is missing
                                boolean exists = false;
                                if (canDelete && activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getCachePath(cItem.fileName));
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setPinned(url, false);
                                    isUpdated = true;
                                }
                            } else if (cItem.state == CacheItemState.DOWNLOADED) {
                                boolean exists = false;
                                if (canDelete && activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getCachePath(cItem.fileName));
                                    exists = f.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItemState.NONE);
                                }
                                isUpdated = true;
                            }
                        }
                    }
                }

                // The result is reported once, after the whole loop.
                updated = isUpdated;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (! isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    // just refresh the entire adapter in this case
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Builds the share text for one item inside the listening_to string. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by a space and
     * the URL when hasUrl() is true. An empty or null title falls back to the URL alone, and a
     * null item gives an empty argument.
     */
    private String formatTitle(AudioItem item) {
        String title = "";
        if (item  != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // format the message to include artist, album and year, if present, enclosed in parentheses
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean f_artist = false;
                boolean f_album = false;
                boolean f_year = false;

                if (artist != null && artist.length() > 0) f_artist = true;
                if (album != null && album.length() > 0) f_album = true;
                if (year != null && year.length() > 0) f_year = true;

                // The parenthesized part lists only the fields that are present, separated by ",
                // "; album alone gives "(Album)", and album with year gives "(Album, 1999)".
                if (f_artist || f_album || f_year) {
                    title += " (";
                    if (f_artist) {
                        title += artist;
                        if (f_album) {
                            title += ", " + album;
                        }
                        if (f_year) {
                            title += ", " + year;
                        }
                    } else if (f_album) {
                        title += album;
                        if (f_year) {
                            title += ", " + year;
                        }
                    } else if (f_year) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    // The title is never empty in this branch, so the space before the URL is
                    // always added.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

            } else {
                title = "";
                String url = item.url;
                boolean f_url = false;
                if (url != null && url.length() > 0) {
                    f_url = true;
                }
                if (f_url) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Mirrors AudioService broadcasts in the player controls, but only while the service plays
     * this screen's playlist. Broadcasts about any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // ignore these intents if it's not the current playlist
                return;
            }

            if ("com.talveno.fntmace.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of an AudioService.PlayerState; valueOf throws
                // on a missing or unknown name.
                String stateString = intent.getStringExtra("com.talveno.fntmace.extra.STATE");
                int playerType = intent.getIntExtra("com.talveno.fntmace.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing redraws everything through refreshPlayerState, which also
                        // restarts the once-a-second position poll, and then stops the pause
                        // blink.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it may need to be looked up again here.
                        // The title is blanked unless it already shows the no_track placeholder,
                        // which is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's title at once and already shows the
                        // pause button, with the position reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so each row can show whether it is the
                // playing, paused or stopped track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talveno.fntmace.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a SEEK_POSITION extra moves the bar and the label to 0.
                    int newPos = intent.getIntExtra("com.talveno.fntmace.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.talveno.fntmace.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.talveno.fntmace.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, other text is
                // replaced by an empty title unless the current title is no_track, in which case
                // the incoming text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.talveno.fntmace.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for track changes
            } else if ("com.talveno.fntmace.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.talveno.fntmace.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; onReceive tells them
     * apart and takes no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.fntmace.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talveno.fntmace.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the answers to the LOAD and EXPAND requests sent to Audio466830_PlaylistManager. The
     * new playlist is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // only replace the running playlist if it's the exact same one that was loaded
                boolean replaceRunningPlaylist = (audioService == null) ? false : (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().sameAs(playlist);
                // The modes are read from the preferences before the swap, so a loaded playlist
                // takes the user's current choice and not the one stored in the file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio466830_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and player state are carried over first; then
                    // the adapter, the indicators and the saved file are updated.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    if (replaceRunningPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Do not start playback immediately.
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // playlist could not be loaded, so expand it
                expandPlaylist();

            } else if ("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // only replace the running playlist if it's the exact same one that was expanded
                boolean replaceRunningPlaylist = (audioService == null) ? false : (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().sameAs(playlist);
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // refresh the playlist with the expanded one
                Playlist newPlaylist = Audio466830_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceRunningPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Do not start playback immediately.
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is stopped even when the manager has no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshProgress();
            } else if ("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING stops the indicator,
                // because only expansion starts it.
                String statusString = intent.getStringExtra("com.talveno.fntmace.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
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
     * True for any non-null URL that differs from lastBadStatsUrl, so while lastBadStatsUrl is
     * null every non-null URL counts as new.
     */
    private boolean hasNewStatsUrl(String url) {
        return (url != null && !url.equals(lastBadStatsUrl));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores a new playlist built from only an id, the expand mode, the current modes and this
     * class name as the manager's current playlist. It then asks the manager service to expand it
     * from the four track resource arrays and to save the result to Audio466830_playlist.json, and
     * starts the refresh indicator until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talveno.fntmace.Audio466830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466830_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio466830/playlist_894341_367906_466830";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio466830_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466830_track_files);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466830_track_titles);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466830_track_descriptions);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466830_track_types);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.FILENAME", "Audio466830_playlist.json");
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager saves its static current playlist, so that playlist has to be set before the
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talveno.fntmace.Audio466830.PlaylistManager.action.SAVE", null, this, Audio466830_PlaylistManager.class);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.FILENAME", "Audio466830_playlist.json");
        Audio466830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis travels as MAX_AGE_MILLISECS. onCreate passes 86400000 (24 hours) or 0 while
     * track info is involved, and onRestart passes 24 hours. The answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talveno.fntmace.Audio466830.PlaylistManager.action.LOAD", null, this, Audio466830_PlaylistManager.class);
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.FILENAME", "Audio466830_playlist.json");
        intent.putExtra("com.talveno.fntmace.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different but equivalent
     * instance, the service's current track and player state are carried over first. Callers pass
     * the field itself, so the checks on playlist and newPlaylist concern the same object. With no
     * service playlist at all, newPlaylist is handed over without any carry-over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.dropCache();
            // The same instance skips the field-by-field comparison.
            boolean equals = (playlist == audioServicePlaylist);
            if (!equals) {
                // separate instances: compare their contents field by field
                if (playlist instanceof Playlist) {
                    equals = (true &&
                     ObjectEquality.equal(audioServicePlaylist.expandMode, playlist.expandMode) &&
                                 ObjectEquality.equal(audioServicePlaylist.playlistId, playlist.playlistId) &&
                                 ObjectEquality.equal(audioServicePlaylist.className, playlist.className) &&
                                 ObjectEquality.equal(audioServicePlaylist.audioFolder, playlist.audioFolder) &&
                                 ObjectEquality.equal(audioServicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                 ObjectEquality.equal(audioServicePlaylist.source, playlist.source) &&
                                 ObjectEquality.equal(audioServicePlaylist.repeatMode, playlist.repeatMode) &&
                                 ObjectEquality.equal(audioServicePlaylist.timestamp, playlist.timestamp) &&
                                 ObjectEquality.equal(audioServicePlaylist.items, playlist.items) &&
                                 ObjectEquality.equal(audioServicePlaylist.shuffleOrder, playlist.shuffleOrder));
                }
            }

            if (! equals) {
                // A service playlist that is not sameAs the new one belongs to other content and
                // is left untouched: the method returns before setPlaylist.
                boolean sameDifferentInstance = audioServicePlaylist.sameAs(newPlaylist);
                if (!sameDifferentInstance) {
                    return;
                }
                // take over the current track of the service, looking it up in the new playlist if necessary
                int index = audioServicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                    index = -1;
                    if (audioServiceCurrentItem != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (audioServiceCurrentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String url = audioServiceCurrentItem.url;
                            if (newPlaylist.items != null && url != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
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
            // The service's player state is copied whenever the service had a playlist, including
            // when both were already equal.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        // startIndex is reset whenever the service receives a playlist from this screen.
        audioService.startIndex = 0;
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as its three listeners, or
     * swaps the current playlist into the existing adapter. It then scrolls to the saved list
     * index and settles a pending auto-play. Unlike onServiceConnected, this path only plays while
     * the service is preparing, or is paused on another playlist; otherwise the request is
     * dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        // refresh the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * Nothing is saved while layoutManager is null. A first fully visible position of -1, meaning
     * no row is fully visible, is stored as 0. commit() writes synchronously, so the values are on
     * disk when onPause returns.
     */
    private void savePlaybackState() {
        // save the list position and the playback state
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A preferences file opened by name, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayModePreferences() {
        return getSharedPreferences("com.talveno.fntmace.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. getString returns the default when the key is
     * absent and valueOf never returns null, so the playlist and service fallbacks only apply when
     * no preferences object is available. A stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service, then to the local playlist, redraws the indicator and
     * persists the mode. Menu selections pass a null message, so only button taps show a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. mode must not be null,
     * because a switch on a null enum throws.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist first, then gives the service's playlist a copy of that order
     * instead of shuffling it again, so both step through the tracks in the same order. Example: a
     * local order of 10 entries and a service playlist with 10 items gets the copy; with 9 items
     * the service shuffles on its own. Switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (audioPlaylist.shuffleMode == ShuffleMode.SHUFFLE) {
                // try copying the shuffle order first
                boolean restore = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null &&
                            (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                        // A new list, so a later shuffle of one playlist does not reorder the
                        // other.
                        audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restore = true;
                    }
                }
                if (!restore) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * SHUFFLE only retints the button and keeps whatever drawable it already shows; SEQUENTIAL and
     * any other value reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up lazily and cached once found; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * When the refresh menu item does not exist yet, the request is only remembered;
     * onCreateOptionsMenu replays it once refreshItem is set.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a stop that arrives before the menu exists
     * cancels a queued start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Decided by sameAs, not by identity. It is false when there is no service or no local
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on every call, since onStop nulls it. When the service is
     * missing or plays another playlist, the player area is reset to disabled, 0:00 and no_track.
     * Otherwise the bar's maximum becomes the duration, -1 positions and durations show as 0:00,
     * and the once-a-second poll starts while playing. The seek listener is attached again on
     * every call.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced while it is unset or shows the no_track placeholder,
                // which keeps text from NOW_PLAYING broadcasts. playTrack nulls trackTitleView, so
                // the title is rewritten after a new track is started.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTimeText(TimeFormatter.format(dur));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The programmatic setProgress calls from the poll and
                    // from broadcasts report fromUser as false and are ignored here.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state always holds the
        // latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Called from the metadata task callbacks and from the asset failure path. It clears the fetch
     * bookkeeping at once, then on the handler's thread removes the progress dialog (3), fills the
     * info fields and shows the info dialog (2), whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    {
                        removeDialog(3);
                        String info = "";
                        // Listener statistics only appear for a non-null metadata object other
                        // than the one StreamInfo.empty() returns. A non-zero online value selects
                        // the online status text.
                        if (metadata != null && metadata != StreamInfo.empty()) {
                            String newLine = System.getProperty("line.separator");
                            info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                    newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                            trackInfoTitle = metadata.getName();
                            // A non-empty stream name is appended after a blank line; for example,
                            // title "Song" and name "Station" become "Song", an empty line, then
                            // "Station".
                            if (trackInfoTitle.length() > 0) trackInfoTitle = item.title + newLine + newLine + trackInfoTitle;
                            else                             trackInfoTitle = item.title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = info;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            });
        }

    }

    /** Drops the old info dialog (2) so the next showDialog(2) builds it anew, scrolled to the top. */
    void resetTrackInfoDialog() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /** Ends the fetch bookkeeping: no task runs and no item waits for its info any more. */
    void clearTrackInfoFetch() {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Once the info dialog shows the description, turns the web addresses in it into links. */
    void showTrackInfoLinks() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (trackInfoView != null) {
                    android.text.util.Linkify.addLinks((TextView) trackInfoView.findViewById(R.id.description_text), android.text.util.Linkify.WEB_URLS);
                }
            }
        });
    }

    /**
     * Sets the local current index and looks the item up through the adapter's playlist, normally
     * the same instance after refreshAdapter. It then hands the playlist to the service with
     * play-when-ready off and sends the play action with TRACK_INDEX. Nothing happens for an index
     * without an item or while audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // look the item up in the adapter's playlist by its index
            item = (adapter.playlist == null) ? null : adapter.playlist.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Do not start playback immediately.
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talveno.fntmace.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the cached view lets refreshPlayerState rewrite the title for the new track.
            trackTitleView = null;

            // When the service is not bound, the same intent binds it, and the redraw waits for
            // onServiceConnected.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    private void handleUiAction(int id) {
        Intent intent = null;
        switch (id) {
            case R.id.play:
                // Plays the local current index, or 0 without a playlist, after giving the service
                // this playlist; without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talveno.fntmace.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talveno.fntmace.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise they only move the local selection and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                // The button toggles between SEQUENTIAL and SHUFFLE.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm and
        // map to the RingtoneManager types; pendingTrackIndex carries the track index. Both
        // pending values are cleared afterwards whatever the result, including for codes handed to
        // super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a confirmation dialog whose positive and cancel buttons report to the same
     * onClickListener. Callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE, and their cancel
     * listener clears the pending request when the dialog is dismissed without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        // the cancel button uses the same listener
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone; when TelephonyManager is unavailable, the
     * method assumes telephony is present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Stores the request as pending, then checks WRITE_EXTERNAL_STORAGE. When it is granted, the
     * sound is set now and the pending values are cleared. When it is not, either a rationale
     * dialog asks first and its positive button requests the permission with the stored code, or
     * the permission is requested directly; onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permissionToCheck = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                permissionToCheck)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionToCheck)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio466830.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ permissionToCheck },
                        requestCode);
            }
        }
        else {
            // copy the file now
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then opens the system ACTION_MANAGE_WRITE_SETTINGS screen for this
     * package with request code 50; onActivityResult picks up the result. Declining or cancelling
     * the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.talveno.fntmace"));
                        startActivityForResult(settings, 50);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions need no runtime
     * grant for this, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After returning from the settings screen with the grant, the stored request re-enters
        // setRingtoneAfterPermission for the storage check; without the grant it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // cancel
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a RingtoneManager type to the name used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return typeName;
    }

    /**
     * trackIndex is the playlist index carried as the context-menu item id. The request is refused
     * when storage is not mounted read-write, when the index is invalid, and for streams, and a
     * ringtone, unlike a notification or alarm sound, also needs telephony. SetRingtoneService
     * receives the item, the playlist's audio folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.playerType.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // a ringtone needs a phone (getPhoneType() != PHONE_TYPE_NONE); other sound types don't
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talveno.fntmace.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talveno.fntmace.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.talveno.fntmace.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startBlink() {
        if (blinker != null) {
            // The running flag keeps repeated Paused events from posting extra first ticks.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }
    private void stopBlink() {
        // Acts only when currentTimeView exists, and always leaves the label visible, whatever
        // phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service plays this playlist;
        // exactly one of the two buttons is visible.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            handleUiAction(id);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids carry the track index; onContextItemSelected
     * switches on the group and uses the id as the index. Groups added here: 6 track info (only
     * for a non-null item), 1 ringtone (needs telephony), 2 notification, 3 alarm and 4 share,
     * each behind its enabled flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        // populate the context menu with audio-specific options that apply to this item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        int groupId = item.getGroupId();
        boolean progressReset = false;
        // An id of -1 carries no track index, so the item goes straight to super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 first make sure the app may write system settings, then go through
                // the storage permission before the sound is set.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 11:
            {
                // download the track and play it when it is ready
                int choiceIndex = id;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(choiceIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream()) {
                        // Each PendingIntent receives a fresh IdGenerator request code.
                        // PendingIntents with equal intents and equal request codes are matched
                        // and reused by the system, and extras are not part of that match.
                        int requestCode = IdGenerator.nextId();

                        // create a chain of autoplay intents
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.talveno.fntmace.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.talveno.fntmace.extra.TRACK_INDEX", choiceIndex);
                        playIntent.putExtra("com.talveno.fntmace.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.talveno.fntmace.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.talveno.fntmace.extra.PLAYLIST_MANAGER_PREFIX", Audio466830_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.talveno.fntmace.extra.TITLE", title);
                        }

                        // The play intent carries a second PendingIntent that reloads
                        // Audio466830_playlist.json, so the service can rebuild the playlist if it
                        // needs it.
                        Intent loadIntent = Audio466830_PlaylistManager.createLoadIntent(this, "Audio466830_playlist.json");
                        playIntent.putExtra("com.talveno.fntmace.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with the download action and AUTOPLAY set to true.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.talveno.fntmace.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talveno.fntmace.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.talveno.fntmace.extra.AUTOPLAY", true);
                            intent.putExtra("com.talveno.fntmace.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
            {
                // queue the track for download
                int choiceIndex = id;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(choiceIndex);
                    // Only cacheable, non-stream items are queued, and without an autoplay intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.talveno.fntmace.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talveno.fntmace.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.talveno.fntmace.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // cancel a queued or running download
                int choiceIndex = id;
                // Needs a bound cache service. Only a QUEUED or DOWNLOADING entry is cancelled, by
                // sending FileDownloader the URL, the current time and the cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(choiceIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItemState state = cacheService.cache.getItemState(url);
                            if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
                                Intent intent = new Intent("com.talveno.fntmace.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.talveno.fntmace.extra.FROM_URI", url);
                                intent.putExtra("com.talveno.fntmace.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.talveno.fntmace.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // delete the downloaded file
                int choiceIndex = id;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(choiceIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise
                        // AudioCacheService is started with the delete action.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.talveno.fntmace.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talveno.fntmace.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 16:
            {
                // check if current
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())) {
                    // The pause is sent only when the service plays this playlist and the index is
                    // selectable; play-when-ready is turned off first.
                    if (playlist.isSelectable(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist())) {
                        // Same conditions as the pause entry, but sends the stop action.
                        if (playlist.isSelectable(id)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(id)) {
                        // rewind the current track without playing it and clear any cached position
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        }
                        // progressReset marks that something changed, so the rows are redrawn. On
                        // another playlist only the stored progress for that URL is reset, with no
                        // seek, and only when the cache service is bound.
                        progressReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                            progressReset = true;
                        }
                    }
                    // update the RecyclerView so that the progress is shown in the View
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:

                // Both groups play the chosen index through playTrack.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 6: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before dialog 3 is shown, because onPrepareDialog for
                        // that id reads it to start the fetch that ends in showTrackInfo.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The message is built from the chosen row's item, not from the track
                            // that is playing.
                            String message = formatTitle(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, currentClassIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its own icon, or removed when sharing
        // is off. The refresh item is kept only when needRefresh is set, and a queued progress
        // request is replayed now that refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareMenuEnabled) {
            MenuItem sendMenu = menu.findItem(R.id.share);
            if (sendMenu != null) {
                sendMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sendMenu != null) {
                    sendMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sendMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu items that match the modes stored
        // in the preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean isOff = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
                MenuItem item = shuffleSubmenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem item = null;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466830_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled stays false for the two shuffle items, so super still sees them after the mode
        // is applied, and the method returns whatever super returns.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items do nothing without a local playlist, and the selection then
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Prefers the service's track: listening_to with its title, unless that title is
                // no_track, followed by a space and the URL; for example, title "Song" gives
                // listening_to("Song") and then the URL. Without a service track the local current
                // item goes through formatTitle, and if the message is still empty, listening_to
                // is filled with the activity title.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = formatTitle(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, currentClassIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the track info dialog around a view inflated once and kept in trackInfoView
        // for onPrepareDialog. Id 3 is an indeterminate progress dialog whose cancel stops the
        // running fetch.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
                dialog.setTitle(R.string.track_info_dialog_title);
                dialog.setView(trackInfoView);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dlg, int which) {
                                  // Both the button and a cancel clear showingTrackInfo, so the
                                  // dialog is not filled or restored afterwards.
                                  showingTrackInfo = false;
                              }
                          }
                );

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          }
                );
                return dialog.create();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          // The progress dialog is only removed here when a task was running;
                          // otherwise cancelling leaves the rest of the state untouched.
                          if (infoTask != null) {
                              infoTask.cancel(true);
                              infoTask = null;
                              pendingTrackInfoItem = null;
                              removeDialog(3);
                          }
                      }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position of the description
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // For a stream whose URL matches lastBadStatsUrl, the stats fetch is skipped and
                    // empty info is shown; any other stream URL starts ShoutcastStatsFetchTask.
                    if (item.playerType.isStream()) {
                        if (!hasNewStatsUrl(item.url)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            // fetch the Shoutcast page
                            ShoutcastStatsFetchTask task = new ShoutcastStatsFetchTask(new ShoutcastStatsCallback(this, item));
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                    else {
                        // try to get the metadata from the stream or file
                        pendingTrackInfoItem = item;
                        // An asset is opened as a file descriptor, with the playlist's audio
                        // folder in front when set; for example, folder "audio" and URL "a.mp3"
                        // give "audio/a.mp3". Other items are read by StreamMetadataTask from
                        // their URL.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogCallback(this, item));
                            infoTask = task;
                            try {
                                String audioUri = item.url;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioUri = audioFolder + "/" + audioUri;
                                }
                                task.execute(getAssets().openFd(audioUri));
                            } catch (IOException e) {
                                // On an open failure the bookkeeping is cleared and empty info is
                                // posted, so the progress dialog still gets replaced by the info
                                // dialog.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new PlainTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // fetch the metadata from the stream
                            StreamMetadataTask task = new StreamMetadataTask(new TrackInfoDialogCallback(this, item));
                            infoTask = task;
                            task.execute(item.url);

                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the handler's thread.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when sharedHelper reports the "material" theme for this activity.
        return sharedHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected void onStart() {
        // Binds AudioService once, with serviceBinding guarding a bind already in flight. It then
        // registers the three local receivers that are not yet registered and redraws the player
        // with whatever service state is known, which is usually none until onServiceConnected
        // runs.
        super.onStart();
        audioSource = PodcastPreferences.getPlayerType(this);
        // bind to Audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talveno.fntmace.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talveno.fntmace.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // start the audio cache service, so its downloads outlive this screen, and bind to it
        if (!cacheServiceBound) {
            startService(new Intent("com.talveno.fntmace.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talveno.fntmace.broadcast.STATE_CHANGED");
            iFilter.addAction("com.talveno.fntmace.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.talveno.fntmace.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.talveno.fntmace.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.talveno.fntmace.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talveno.fntmace.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.talveno.fntmace.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.talveno.fntmace.Audio466830.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // overwrite the same file.
        if (playlistExpandable && !Audio466830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // stop listening for changes to audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so they survive even if
        // the process is killed while stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist: an EXPANDED status starts a new expansion, and a
        // SAVED one reloads the file, accepting it if it is at most 86400000 ms (24 hours) old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio466830_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadStatsUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // the saved state is restored in onCreate()
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: broadcastManager has to exist before onStart registers receivers, and
        // the controls have to be inflated before listeners and colors are applied.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466830_activity_title);
        {
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID, the inflated layout keeps its own root id instead of taking the
                // stub's.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }

        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks for this class among the configured activity names. For example, this package
        // followed by ".", plus an entry that equals the full class name, gives that entry's
        // index; no match leaves -1.
        if (currentClassIndex == -1) {
            String[] names = getResources().getStringArray(R.array.activity_000_classes);
            currentClassIndex = -1;
            String cName = getClass().getName();
            String packageName = getPackageName() + ".";
            int i = 0, len = names.length;
            while (i < len && currentClassIndex == -1) {
                String cls = packageName + names[i];
                if (cName.equals(cls)) {
                    currentClassIndex = i;
                    break;
                }
                i++;
            }
        }

        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            // restore the saved state
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;

            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as track info showing, so the playlist is then
            // loaded with a max age of 0.
            if (pendingTrackInfoItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // try to restore track title
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // restore the refresh progress state
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can ask for a track to play as soon as the service and playlist
            // are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no new request is made, and the running request's
        // broadcast will deliver the playlist. In that case the expand flags are recomputed only
        // on a fresh start; a recreation keeps the saved ones.
        if (! Audio466830_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                boolean loadFromCache = true;

                // use a max age of 0 while track info is shown or being fetched
                if ((!showingTrackInfo) && (!trackInfoShowing)) {
                    loadFromCache = true;
                }
                else {
                    loadFromCache = false;
                }

                // 86400000 ms is 24 hours; 0 is passed instead while track info is showing or
                // being fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (!loadFromCache) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio466830/playlist_894341_367906_466830";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCE;
                Resources res = getResources();
                String[] tracks = res.getStringArray(R.array.Audio466830_track_files);
                String[] titles = res.getStringArray(R.array.Audio466830_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio466830_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio466830_track_types);
                builder.setTracks(tracks, titles, descriptions, types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio466830_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // manage ads here
        {
            // hardware volume buttons control the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadInto(this, adLayout);
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored in rotation.
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * A toolbarColor of -1 takes the active color from the primary color of toolbar_theme; if that
     * attribute does not resolve, activeColor keeps its previous value. inactiveColor is the
     * theme's secondary color relative to activeColor, or activeColor itself without a theme.
     * Shuffle and repeat start out inactive, and their update methods retint them per mode later.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // use the primary color
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFromRes(this, theme));
                activeColor = toolbarColor;
            }
        }
        else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeFromRes(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A backgroundColor of -1 leaves the controls' background unchanged; the colors are
        // applied in every case.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
}
