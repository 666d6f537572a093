/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast rather than a return value. Expand and save both
 * work on the static currentPlaylist, which a successful load or expand replaces, so a load (or
 * setCurrentPlaylist) has to come first. Every step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can read progress through the static status helpers.
 * Cancel intents are acted on in onStartCommand on the main thread, setting volatile flags and
 * loader or expander state that the worker checks after each step.
 */
package com.talveno.fntmace;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio466830_PlaylistManager
 *
 * Loads, expands and saves playlists on a background thread.  All interaction is via intents and
 * local broadcasts.
 */

public class Audio466830_PlaylistManager extends IntentService {

    /**
     * Shared by all action and broadcast names, and with its final dot removed it also names the
     * preferences file; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "com.talveno.fntmace.Audio466830.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.talveno.fntmace.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
    private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
    private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
    private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            .concat("broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            .concat("broadcast.ERROR");
    private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            .concat("SAVE_AFTER_EXPANDING");
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
    private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
    /**
     * lastIndexOf('.') finds the trailing dot, so the name is the prefix without it:
     * "com.talveno.fntmace.Audio466830.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.lastIndexOf('.'));
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcast helpers and
     * setCurrentPlaylist write it, while expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets it back to false, so once a cancel arrives every later intent
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;

    public Audio466830_PlaylistManager() {
        super("Audio466830_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //If saving, we can't cancel the loader, because we'll save a bad playlist.
        //If it's in the middle of a load step, cancel it otherwise let it finish or error.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.Loader.State.READING || loader.state == Playlist.Loader.State.WRITING)) {
            // The loader is stopped by changing its state field rather than by a method call, and
            // only while it is reading or writing.
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Expander.State.PENDING ||
                        expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from,
                Audio466830_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        //Setting the max age to 0 loads whatever age file is found if any.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //Always load.
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets 24 * 60 * 60 * 1000 = 86,400,000 ms, computed
                // in long arithmetic.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist loaded = null;
                // A null or empty filename is never passed to the loader; it ends as ERROR_LOADING
                // with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel overrides the result: even a playlist that did load is neither
                    // broadcast as loaded nor stored as current. The expander checked here can be
                    // one left over from an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else { //If playlist was null, we broadcast a not-loaded, not a loaded.
                        if (loaded != null) {
                            broadcastPlaylistLoaded(filename, loaded);
                        } else {
                            // The status carried here is what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader ended FAILED without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion uses this one playlist
                // even if the field changes meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    Playlist expanded = null;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A missing filename extra is null, which is not equal to "", so the save flag
                    // is still read in that case; savePlaylist then rejects the null name.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) { //Cancelled before we even started, so don't expand anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] files;
                                String[] titles;
                                String[] descs;
                                String[] types;
                                // Stored in the field, not a local variable, so onStartCommand and
                                // onDestroy can cancel it while addItems runs.
                                expander = new Playlist.Expander(playlist.playlistId, playlist.name);
                                if (expander != null) {
                                    files = resources.getStringArray(filesRes);
                                    titles = resources.getStringArray(titlesRes);
                                    descs = resources.getStringArray(descRes);
                                    types = resources.getStringArray(typesRes);
                                    // The source playlist's metadata is copied onto the expander
                                    // before items are added, so build() carries it into the
                                    // expanded playlist.
                                    expander.itemsLastUpdated = playlist.itemsLastUpdated;
                                    expander.shoutcastIndices = playlist.shoutcastIndices;
                                    expander.itemIndex = playlist.itemIndex;
                                    expander.exposureDate = playlist.exposureDate;
                                    expanded = expander.addItems(files, titles, descs, types).build();
                                }
                            }
                        }
                    }

                    // An early cancel has been reported above. When no expander was created
                    // otherwise, this takes the expanded == null error path.
                    if (cancelled) {
                        // nothing more to report
                    } else if (expander == null || !expander.isCancelled()) {
                        // broadcastPlaylistExpanded also makes the expanded playlist current, so a
                        // later save intent writes the expanded version.
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(playlist);
                            broadcastPlaylistExpanded(expanded);
                            // Saving runs after the broadcast, so status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Reached when the expander was cancelled while it was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to name, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist itself rejects a null playlist or a null or empty filename, ending
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancel intents are handled in onStartCommand(), so that the cancelled flag is set
                //even if there is a queue of non-cancelled intents before the cancel being executed.
            }
        }
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so a cancel takes
     * effect while the worker is still blocked. The cancel intent is still passed to super, where
     * it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            //Must cancel now because otherwise onHandleIntent() does a blocking call on
            //loader.load() and so won't continue to process this intent until it's done.
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. Age is
     * measured from the time taken before load: with the default max of 86,400,000 ms, a file
     * saved 90,000,000 ms earlier is STALE. A negative age, meaning a saved time later than now,
     * counts as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Loader();
        Playlist loaded = null;
        if (loader != null) {
            try {
                long when = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && loader.state != Playlist.Loader.State.FAILED) {
                    long age = when - loader.savedTime;
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for a cancel and broadcasts.
                        loaded = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Replacing the loader with one that wraps the playlist, together with the SAVING status,
     * makes onDestroy leave the write alone. An IOException sets the loader to FAILED and is
     * rethrown to the outer catch, which falls through to the ERROR_SAVING tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                DataOutputStream os = null;
                loader.state = Playlist.Loader.State.WRITING;
                try {
                    // MODE_PRIVATE replaces any existing file of that name instead of appending to
                    // it.
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                            filename, Context.MODE_PRIVATE)));
                    loader.write(os);
                    loader.state = Playlist.Loader.State.DONE;
                } catch (IOException ioe) {
                    loader.state = Playlist.Loader.State.FAILED;
                    throw ioe;
                } finally {
                    if (os != null) {
                        // Flushing in finally means buffered bytes reach the file even after a
                        // write error; the stream is closed even if flush itself throws.
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }

                /*
                 * Notify listeners that the playlist was saved.
                 */
                setStatus(PlaylistStatus.SAVED);
                // The early return below keeps the ERROR_SAVING tail for failures and rejected
                // arguments only.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The filename may be null here; broadcastError then leaves it out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is on disk before any broadcast that
     * follows; blocking is acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        //Status is persisted so that it can be read later through getStatus().
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, st.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            st = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return st;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);

        // EXPANDING is counted as loading as well.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);

        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);

        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The field is set before the null check, so a null playlist clears it without sending a
        // broadcast.
        currentPlaylist = playlist;
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with expand, the current playlist is replaced before the broadcast goes out, and a
        // null playlist clears it silently.
        currentPlaylist = playlist;
        if (playlist != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistID) {
        /*
         * Errors are sent even if cancelled, so that listeners know what's going on.
         */
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets its status first; each call site
        // in this class does so.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The same prefix starts every action and broadcast name this service uses.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
