package com.talveno.fntmace;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of the audio screen with the current index and the repeat and shuffle modes that
 * decide which track comes next. Built from the resource arrays by PlaylistBuilder, expanded by
 * Expander, and saved and read by Loader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a previous / next request; TRACK_ENDED is the player reaching a track's end, which
     * repeats the same track under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order under SHUFFLE. Rebuilt by shuffle() when missing or of the wrong
     * size.
     */
    public List<Integer> shuffleOrder;
    public String playlistId;
    public String name;
    public String className;
    public String audioFolder;
    public PlaylistBuilder.Source source;
    public long timestamp;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public long itemsLastUpdated;
    /**
     * Indices of the items that came from an expanded .pls or .m3u link.
     */
    public List<Integer> shoutcastIndices = new ArrayList<>();
    /**
     * The current index, -1 for none.
     */
    public int itemIndex = -1;
    public long exposureDate;

    /**
     * The answer of isExpandable, null until it is asked or after dropCache.
     */
    private static volatile Boolean expandable;

    Playlist() {
    }

    /**
     * The playlist a Loader has read. The context is not needed for it.
     */
    public Playlist(Loader loader, Context context) {
        Playlist read = (loader == null) ? null : loader.playlist;
        if (read != null) {
            items = read.items;
            shuffleOrder = read.shuffleOrder;
            playlistId = read.playlistId;
            name = read.name;
            className = read.className;
            audioFolder = read.audioFolder;
            source = read.source;
            timestamp = read.timestamp;
            expandMode = read.expandMode;
            shuffleMode = read.shuffleMode;
            repeatMode = read.repeatMode;
            itemsLastUpdated = read.itemsLastUpdated;
            shoutcastIndices = read.shoutcastIndices;
            itemIndex = read.itemIndex;
            exposureDate = read.exposureDate;
        }
    }

    public int size() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.url;
    }

    public AudioItem getCurrentItem() {
        return getItem(itemIndex);
    }

    public int getCurrentIndex() {
        return itemIndex;
    }

    public void setCurrentIndex(int index) {
        itemIndex = index;
    }

    /**
     * A valid index whose item has a url to play.
     */
    public boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * The same configured playlist, whatever its instance or content: the same playlistId.
     */
    public boolean sameAs(Playlist other) {
        return other != null && ObjectEquality.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a new random shuffleOrder over every item.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. Under ONE_TRACK a TRACK_ENDED stays on the same
     * track. Past the last track OFF stops (false, index unchanged) and the other modes wrap.
     * Without a current track it goes to the first track of the order.
     */
    public boolean advance(AdvanceReason reason) {
        return move(1, reason);
    }

    /**
     * Moves to the previous track of the play order, as advance does with MANUAL.
     */
    public boolean moveToPrevious() {
        return move(-1, AdvanceReason.MANUAL);
    }

    private boolean move(int step, AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        // position is the place of the current index in the play order
        int position = shuffled ? shuffleOrder.indexOf(itemIndex) : (isValidIndex(itemIndex) ? itemIndex : -1);
        if (position == -1) {
            itemIndex = shuffled ? shuffleOrder.get(0) : 0;
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        }
        int next = position + step;
        if (next < 0 || next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK) {
                return false;
            }
            next = (next + n) % n;
        }
        itemIndex = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /**
     * Whether the app's track list holds a "playlist" entry, a link that Expander expands. The
     * answer is kept until dropCache.
     */
    public static boolean isExpandable(Context context) {
        Boolean answer = expandable;
        if (answer == null) {
            answer = false;
            String[] types = context.getResources().getStringArray(R.array.Audio466830_track_types);
            for (String type : types) {
                if ("playlist".equalsIgnoreCase(type)) {
                    answer = true;
                }
            }
            expandable = answer;
        }
        return answer;
    }

    /**
     * Forgets the kept isExpandable answer, so the next call reads the track list again.
     */
    public static void dropCache() {
        expandable = null;
    }

    /**
     * The item of entry i of the track arrays; a missing title, description or type is null.
     */
    static AudioItem newItem(String[] files, String[] titles, String[] descs, String[] types, int i) {
        return new AudioItem(valueAt(titles, i), valueAt(descs, i), files[i],
                PlayerType.fromType(valueAt(types, i)));
    }

    private static String valueAt(String[] values, int i) {
        return (values != null && i < values.length) ? values[i] : null;
    }

    /**
     * Builds a playlist from the track arrays as they are, without fetching anything.
     */
    public static class PlaylistBuilder {

        public enum Source {
            RESOURCE
        }

        public String playlistId;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Source source;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The context is not needed to build.
         */
        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Without tracks the playlist is empty.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.source = source;
            playlist.timestamp = System.currentTimeMillis();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    playlist.items.add(newItem(files, titles, descriptions, types, i));
                }
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, and writes it to, an app private file: UTF-8 JSON holding the
     * playlist and the time it was saved. state is set from other threads to cancel a read.
     */
    public static class Loader {

        public enum State {
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Null until a step starts.
         */
        public volatile State state;
        public long savedTime;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException; a file that
         * is no saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.READING;
            byte[] bytes;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    out.write(buffer, 0, count);
                }
                bytes = out.toByteArray();
            } catch (IOException ioe) {
                finish(State.FAILED);
                throw ioe;
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            try {
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                Playlist read = fromJson(json.getJSONObject("playlist"));
                savedTime = json.getLong("savedTime");
                playlist = read;
                finish(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
            }
        }

        /**
         * Writes the playlist with the current time as savedTime.
         */
        public void write(DataOutputStream os) throws IOException {
            savedTime = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("savedTime", savedTime);
                json.put("playlist", toJson(playlist));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            os.write(json.toString().getBytes("UTF-8"));
        }

        /**
         * A cancel set meanwhile is kept.
         */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("playlistId", p.playlistId);
            json.put("name", p.name);
            json.put("className", p.className);
            json.put("audioFolder", p.audioFolder);
            json.put("source", enumName(p.source));
            json.put("timestamp", p.timestamp);
            json.put("expandMode", enumName(p.expandMode));
            json.put("shuffleMode", enumName(p.shuffleMode));
            json.put("repeatMode", enumName(p.repeatMode));
            json.put("itemsLastUpdated", p.itemsLastUpdated);
            json.put("shoutcastIndices", intsToJson(p.shoutcastIndices));
            json.put("itemIndex", p.itemIndex);
            json.put("exposureDate", p.exposureDate);
            json.put("shuffleOrder", intsToJson(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject it = new JSONObject();
                it.put("title", item.title);
                it.put("description", item.description);
                it.put("url", item.url);
                it.put("artist", item.artist);
                it.put("album", item.album);
                it.put("year", item.year);
                it.put("playerType", enumName(item.playerType));
                items.put(it);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = string(json, "playlistId");
            p.name = string(json, "name");
            p.className = string(json, "className");
            p.audioFolder = string(json, "audioFolder");
            p.source = readEnum(json, "source", PlaylistBuilder.Source.class);
            p.timestamp = json.getLong("timestamp");
            p.expandMode = readEnum(json, "expandMode", ExpandMode.class);
            p.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
            p.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
            p.itemsLastUpdated = json.getLong("itemsLastUpdated");
            p.shoutcastIndices = intsFromJson(json.optJSONArray("shoutcastIndices"));
            p.itemIndex = json.getInt("itemIndex");
            p.exposureDate = json.getLong("exposureDate");
            p.shuffleOrder = intsFromJson(json.optJSONArray("shuffleOrder"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(it, "title"), string(it, "description"),
                        string(it, "url"), readEnum(it, "playerType", PlayerType.class));
                item.artist = string(it, "artist");
                item.album = string(it, "album");
                item.year = string(it, "year");
                p.items.add(item);
            }
            return p;
        }

        private static String enumName(Enum<?> value) {
            return (value == null) ? null : value.name();
        }

        /**
         * An unknown name throws IllegalArgumentException, which marks the file as bad.
         */
        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) {
            String name = string(json, key);
            return (name == null) ? null : Enum.valueOf(type, name);
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static JSONArray intsToJson(List<Integer> values) {
            if (values == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (Integer value : values) {
                array.put(value.intValue());
            }
            return array;
        }

        private static List<Integer> intsFromJson(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getInt(i));
            }
            return values;
        }
    }

    /**
     * Expands the track arrays into a playlist: a "playlist" entry, a .pls or .m3u link over HTTP,
     * becomes the streams it lists. It runs on the manager's worker thread; cancel() may come from
     * another thread and stops it between entries.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 5000;
        /**
         * A link that turns out to be a live stream would never end, so at most this much is read.
         */
        private static final int MAX_LIST_BYTES = 64 * 1024;

        public volatile State state = State.PENDING;
        public long itemsLastUpdated;
        public List<Integer> shoutcastIndices;
        public int itemIndex = -1;
        public long exposureDate;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Cancels a pending or running expansion; a finished one stays as it ended.
         */
        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Turns each entry into items: a playlist link into the streams it lists, noted in
         * shoutcastIndices, or into itself when it can't be fetched. Runs once, from PENDING.
         */
        public Expander addItems(String[] files, String[] titles, String[] descs, String[] types) {
            if (!begin()) {
                return this;
            }
            if (files == null) {
                end(State.FAILED);
                return this;
            }
            List<Integer> indices = (shoutcastIndices == null)
                    ? new ArrayList<Integer>() : new ArrayList<>(shoutcastIndices);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = newItem(files, titles, descs, types, i);
                List<AudioItem> listed = null;
                if ("playlist".equalsIgnoreCase(valueAt(types, i)) && item.hasUrl()) {
                    listed = fetch(item);
                }
                if (listed == null || listed.isEmpty()) {
                    items.add(item);
                } else {
                    for (AudioItem stream : listed) {
                        indices.add(items.size());
                        items.add(stream);
                    }
                }
            }
            shoutcastIndices = indices;
            end(State.DONE);
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed.
         */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.name = name;
            playlist.items = new ArrayList<>(items);
            if (shoutcastIndices != null) {
                playlist.shoutcastIndices = shoutcastIndices;
            }
            playlist.itemsLastUpdated = itemsLastUpdated;
            playlist.itemIndex = itemIndex;
            playlist.exposureDate = exposureDate;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        private synchronized boolean begin() {
            if (state != State.PENDING) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void end(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }

        /**
         * The streams the link lists, or null when it can't be fetched.
         */
        private static List<AudioItem> fetch(AudioItem link) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(link.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while (out.size() < MAX_LIST_BYTES && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                return parse(new String(out.toByteArray(), "UTF-8"), link);
            } catch (IOException | ClassCastException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * PLS (a [playlist] section): the FileN entries in order, titled by TitleN. M3U: every line
         * that is no comment. Entries without a title of their own keep the link's title.
         */
        private static List<AudioItem> parse(String text, AudioItem link) {
            String[] lines = text.split("\r\n|\r|\n");
            List<AudioItem> listed = new ArrayList<>();
            boolean pls = false;
            for (String line : lines) {
                if ("[playlist]".equalsIgnoreCase(line.trim())) {
                    pls = true;
                }
            }
            if (pls) {
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    try {
                        if (key.startsWith("file")) {
                            files.put(Integer.parseInt(key.substring(4)), value);
                        } else if (key.startsWith("title")) {
                            titles.put(Integer.parseInt(key.substring(5)), value);
                        }
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
                for (Map.Entry<Integer, String> entry : files.entrySet()) {
                    String title = titles.get(entry.getKey());
                    if (title == null || title.length() == 0) {
                        title = link.title;
                    }
                    listed.add(new AudioItem(title, link.description, entry.getValue(), PlayerType.STREAM));
                }
            } else {
                for (String line : lines) {
                    String url = line.trim();
                    if (url.length() > 0 && !url.startsWith("#")) {
                        listed.add(new AudioItem(link.title, link.description, url, PlayerType.STREAM));
                    }
                }
            }
            return listed;
        }
    }
}
