package com.talveno.fntmace;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a Playlist. Parcelable, so it can be kept in the screen's saved state and sent to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    /**
     * An http or https URL for remote files and streams, the asset's file name for assets.
     */
    public String url;
    public String artist;
    public String album;
    public String year;
    public PlayerType playerType;

    public AudioItem(String title, String description, String url, PlayerType playerType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.playerType = playerType;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String type = in.readString();
        playerType = (type == null) ? null : PlayerType.valueOf(type);
    }

    /**
     * An item that stands for no track: its url, and every other field, is null.
     */
    public static AudioItem placeholder() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    /**
     * Only a remote file can be downloaded to the cache; a live stream cannot.
     */
    public boolean isCacheable() {
        return playerType == PlayerType.FILE;
    }

    /**
     * True when url is an http or https URL.
     */
    public boolean hasUrl() {
        if (url == null) {
            return false;
        }
        return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * The url without its query and fragment, so the same file asked with other parameters has
     * one key. Null for a null url.
     */
    public static String cacheKey(String url) {
        if (url == null) {
            return null;
        }
        String key = url;
        int cut = key.indexOf('#');
        if (cut >= 0) {
            key = key.substring(0, cut);
        }
        cut = key.indexOf('?');
        if (cut >= 0) {
            key = key.substring(0, cut);
        }
        return key;
    }

    /**
     * True for the same object, or for two items whose urls have equal cache keys, ignoring case.
     * False when either is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        String keyA = cacheKey(a.url);
        String keyB = cacheKey(b.url);
        return keyA != null && keyA.equalsIgnoreCase(keyB);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectEquality.equal(title, other.title) &&
                ObjectEquality.equal(description, other.description) &&
                ObjectEquality.equal(url, other.url) &&
                ObjectEquality.equal(artist, other.artist) &&
                ObjectEquality.equal(album, other.album) &&
                ObjectEquality.equal(year, other.year) &&
                playerType == other.playerType;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, description, url, artist, album, year, playerType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((playerType == null) ? null : playerType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
