package com.garrorel.animeradio.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SHOUTcast-style stream for the tests, on 127.0.0.1 at a free port. Each connection gets
 * "ICY 200 OK" with icy-metaint and a small icy-br, then audio bytes (zeros) with a metadata block
 * after every METAINT bytes: empty ones until the player's buffer is full, then one block per
 * title in order, then empty ones again. It stops on close, or by itself after LIFETIME_MS.
 */
public final class IcyTestServer implements Closeable {

    static final int METAINT = 1000;
    // icy-br 8 kbps with the default 5000 ms net buffer: playback starts after 3750 bytes
    private static final int BITRATE = 8;
    private static final int LEAD_BLOCKS = 6;
    private static final long LIFETIME_MS = 30000;
    private static final long BLOCK_PAUSE_MS = 50;

    private final ServerSocket serverSocket;
    private final String[] titles;
    private final int blocksPerConnection;
    private final List<Socket> clients = new ArrayList<>();
    private final long end = System.currentTimeMillis() + LIFETIME_MS;
    private volatile boolean closed = false;
    final AtomicInteger connections = new AtomicInteger();

    /**
     * titles are whole StreamTitle values, "Artist - Title".
     */
    public IcyTestServer(String... titles) throws IOException {
        this(Integer.MAX_VALUE, titles);
    }

    /**
     * Each connection ends after blocksPerConnection blocks, as a station that drops its listeners.
     */
    public IcyTestServer(int blocksPerConnection, String... titles) throws IOException {
        this.titles = titles;
        this.blocksPerConnection = blocksPerConnection;
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(200);
        start(this::acceptLoop);
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream";
    }

    /**
     * A loopback address where nothing listens: the connection is refused.
     */
    public static String refusedUrl() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/stream";
        }
    }

    @Override
    public void close() {
        closed = true;
        closeQuietly(serverSocket);
        synchronized (clients) {
            for (Socket s : clients)
                closeQuietly(s);
        }
    }

    private void acceptLoop() {
        while (!closed && System.currentTimeMillis() < end) {
            try {
                Socket s = serverSocket.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                connections.incrementAndGet();
                start(() -> serve(s));
            } catch (SocketTimeoutException e) {
                // look at closed and the lifetime again
            } catch (IOException e) {
                break;
            }
        }
        close();
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(2000);
            readHead(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(("ICY 200 OK\r\nicy-name: Test\r\nicy-br: " + BITRATE + "\r\nicy-metaint: " + METAINT
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] audio = new byte[METAINT];
            for (int block = 0; block < blocksPerConnection && !closed && System.currentTimeMillis() < end; block++) {
                int title = block - LEAD_BLOCKS;
                out.write(audio);
                out.write(meta(title >= 0 && title < titles.length ? "StreamTitle='" + titles[title] + "';" : null));
                out.flush();
                if (block >= LEAD_BLOCKS)
                    Thread.sleep(BLOCK_PAUSE_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        } finally {
            closeQuietly(s);
        }
    }

    private static void readHead(InputStream in) throws IOException {
        int matched = 0;
        for (int n = 0; n < 8192 && matched < 4; n++) {
            int c = in.read();
            if (c == -1)
                throw new IOException("no request");
            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
    }

    /**
     * A length byte (in 16-byte units), then the text padded with zeros.
     */
    private static byte[] meta(String text) {
        if (text == null)
            return new byte[]{0};
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "IcyTestServer");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
