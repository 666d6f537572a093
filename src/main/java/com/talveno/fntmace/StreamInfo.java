package com.talveno.fntmace;

/**
 * Listener statistics of a Shoutcast stream as its 7.html page reports them. empty() stands for
 * "no statistics": showTrackInfo tells it apart by identity, so it is one shared instance.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String name;

    StreamInfo(String name) {
        this.name = (name == null) ? "" : name;
    }

    /**
     * The song title the server reports, "" when it gives none.
     */
    public String getName() {
        return name;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }
}
