package com.talveno.fntmace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL over HTTP into a file. The body goes to a temporary file beside the
 * destination, which is renamed to the destination only when the whole body has arrived, so a
 * failed or stopped download leaves no partial file behind.
 */
public final class DownloadEngine {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String TEMP_SUFFIX = ".part";
    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * Told about a running download. Called on the downloading thread.
     */
    public interface DownloadListener {
        /**
         * The size the server announced, 0 when it announced none. Called before any progress.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called after each buffer's worth of bytes (getBufferSize) and at the end, with the bytes
         * received so far; returning true stops the download.
         */
        boolean reportProgress(long newProgressBytes);

        /**
         * How many bytes to receive between two progress reports.
         */
        int getBufferSize();
    }

    private DownloadEngine() {
    }

    /**
     * Downloads fromUri into toFile, replacing it, and returns normally when done or when the
     * listener asked to stop (then toFile is left as it was). acceptHeader, when given, is sent as
     * the Accept header; a response whose Content-Type (without its parameters) is one of
     * unacceptableMimeTypes is refused with an IOException, as is an HTTP error status or a body
     * shorter than announced.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        File parent = toFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Unable to create " + parent.getPath());

        URLConnection urlConnection = new URL(fromUri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP address: " + fromUri);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        File tempFile = new File(parent, toFile.getName() + TEMP_SUFFIX);
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);

            String mimeType = mimeTypeOf(connection.getContentType());
            if (mimeType.length() > 0 && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(mimeTypeOf(unacceptable)))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            long totalBytes = contentLengthOf(connection);
            if (listener != null)
                listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            // The listener's buffer size is the distance between progress reports; the body is
            // read in smaller chunks, so a large buffer costs no memory.
            long reportInterval = listener != null ? listener.getBufferSize() : 0;
            if (reportInterval <= 0)
                reportInterval = CHUNK_SIZE;

            long receivedBytes = 0;
            long reportedBytes = 0;
            byte[] chunk = new byte[CHUNK_SIZE];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                while (true) {
                    int count = in.read(chunk);
                    if (count > 0) {
                        out.write(chunk, 0, count);
                        receivedBytes += count;
                    }
                    boolean endOfStream = count < 0;
                    if (listener != null && (receivedBytes - reportedBytes >= reportInterval
                            || (endOfStream && (receivedBytes > reportedBytes || receivedBytes == 0)))) {
                        reportedBytes = receivedBytes;
                        if (listener.reportProgress(receivedBytes))
                            return;    // stopped: the finally block drops the temporary file
                    }
                    if (endOfStream)
                        break;
                }
            } finally {
                try {
                    out.close();
                } finally {
                    in.close();
                }
            }

            if (totalBytes > 0 && receivedBytes < totalBytes)
                throw new IOException("Download ended after " + receivedBytes + " of " + totalBytes + " bytes: " + fromUri);
            if (toFile.exists() && !toFile.delete())
                throw new IOException("Unable to replace " + toFile.getPath());
            if (!tempFile.renameTo(toFile))
                throw new IOException("Unable to create " + toFile.getPath());
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                tempFile.delete();
        }
    }

    /**
     * The type and subtype of a Content-Type value in lower case, without parameters; "" for none.
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null)
            return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * The announced length of the body, -1 when unknown (getContentLengthLong is API 24).
     */
    private static long contentLengthOf(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // unknown length
            }
        }
        return -1;
    }
}
