/*
 * Serves fixed HTTP/1.0 replies: start binds once per JVM and gives each accepted connection its
 * own daemon worker. The worker reads the request head up to the blank line, takes the path as the
 * second space-separated token, and picks a reply by exact path match, answering 404 otherwise.
 * Bodies go out with a Content-Length in 64 KB pieces, optionally paced, while the two stream
 * paths send 4 KB every 100 ms with no length. The listener counters are shared between worker
 * threads and guarded by the class lock, and only /stream, not /nostats/stream, changes them.
 */
package com.talveno.fntmace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app's media servers: a small HTTP server on 127.0.0.1:18466, the address the
 * shipped track list names. It serves a remote audio file, a slow one, an HTML page, a .pls
 * playlist, a live stream, and that stream's Shoutcast stats page (7.html), which counts the
 * stream's listeners for real. Started by the tests and by the README's start command.
 */
public final class MediaServer {
    public static final int PORT = 18466;
    public static final String URL = "http://127.0.0.1:" + PORT;
    static final String SONG_TITLE = "Loopback Radio - Evening Song";

    private static ServerSocket server;
    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    private MediaServer() {
    }

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException e) {
            // another class loader of this JVM (a second Robolectric sandbox) serves it already
            return;
        }
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "MediaServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static synchronized int currentListeners() {
        return currentListeners;
    }

    private static void serve(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            String request = readHead(in);
            String path = request.split(" ").length > 1 ? request.split(" ")[1] : "/";
            OutputStream out = socket.getOutputStream();
            switch (path) {
                case "/audio/track.mp3":
                    sendBody(out, "audio/mpeg", audioBytes(300000), 0);
                    break;
                case "/audio/slow.mp3":
                    sendBody(out, "audio/mpeg", audioBytes(3000000), 40);
                    break;
                case "/page.html":
                    sendBody(out, "text/html", "<html><body><h1>Loopback media</h1></body></html>".getBytes(StandardCharsets.UTF_8), 0);
                    break;
                case "/radio.pls":
                    sendBody(out, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + URL + "/stream\nTitle1=Loopback Radio\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8), 0);
                    break;
                case "/stream":
                    stream(socket, out, true);
                    break;
                case "/nostats/stream":
                    stream(socket, out, false);
                    break;
                case "/7.html":
                    String stats;
                    synchronized (MediaServer.class) {
                        stats = currentListeners + ",1," + peakListeners + ",100," + uniqueListeners.size() + ",128," + SONG_TITLE;
                    }
                    sendBody(out, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
                    break;
                case "/nostats/7.html":
                    sendBody(out, "text/html", "<html><body><p>Welcome to this server.</p></body></html>".getBytes(StandardCharsets.UTF_8), 0);
                    break;
                default:
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    private static byte[] audioBytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    /**
     * Sends the body in 64 KB pieces, pausing pauseMillis after each.
     */
    private static void sendBody(OutputStream out, String type, byte[] body, int pauseMillis) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        for (int offset = 0; offset < body.length; offset += 65536) {
            out.write(body, offset, Math.min(65536, body.length - offset));
            out.flush();
            if (pauseMillis > 0) {
                Thread.sleep(pauseMillis);
            }
        }
    }

    /**
     * A live stream: 4 KB every 100 ms for at most 30 s, the client counted as a listener while
     * it stays.
     */
    private static void stream(Socket socket, OutputStream out, boolean counted) throws IOException, InterruptedException {
        if (counted) {
            synchronized (MediaServer.class) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
            }
        }
        try {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Loopback Radio\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] chunk = audioBytes(4096);
            for (int i = 0; i < 300; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } finally {
            if (counted) {
                synchronized (MediaServer.class) {
                    currentListeners--;
                }
            }
        }
    }
}
