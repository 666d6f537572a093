package com.talveno.fntmace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast statistics page of a stream, 7.html next to the stream's path, whose body
 * is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. It blocks, so callers run it off the main
 * thread.
 */
final class TrackInfoLoader {

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * onError always comes first and is followed by onLoaded(StreamInfo.empty()), so a waiting
     * screen gets its answer either way. httpConnectionCode is -1 when the server gave no HTTP
     * answer, -3 when the answer was no stats page, else the HTTP code.
     */
    interface Callback {
        void onLoaded(StreamInfo info);

        void onError(String streamUrl, int httpConnectionCode);
    }

    private TrackInfoLoader() {
    }

    /**
     * For example "http://host:8000/" and "http://host:8000/stream" both read
     * "http://host:8000/7.html". Only the first 16 KB are read, in case a server answers with
     * audio instead.
     */
    static void load(String streamUrl, Callback callback) {
        StreamInfo info = null;
        int code;
        HttpURLConnection connection = null;
        try {
            URL statsUrl = new URL(new URL(streamUrl), "7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers send the stream itself instead of the page to non-browser agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (out.size() < 16384 && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                info = parse(out.toString("UTF-8"));
                if (info == null) {
                    code = -3;
                }
            }
        } catch (IOException e) {
            code = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (info == null) {
            callback.onError(streamUrl, code);
            info = StreamInfo.empty();
        }
        callback.onLoaded(info);
    }

    /**
     * Null unless the body holds six numbers and a title; the title may itself contain commas.
     */
    private static StreamInfo parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
