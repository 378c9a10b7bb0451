// Stands in for the player library com.garrorel.basslib (not served): a network radio player built on
// the BASS engine. This one connects to the station's HTTP/ICY stream, reads its audio bytes (it
// decodes and plays nothing) and its metadata, and reports the events the library reports.
package com.garrorel.basslib.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.basslib.player.config.Preamp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * One stream at a time: play replaces the current one, stop and release end it. The events of a
 * stream come on its own thread; a stream that was ended reports nothing more.
 */
public class BASSMediaPlayer {

    // BASS error codes, as onError reports them
    private static final int BASS_ERROR_UNKNOWN = -1;
    private static final int BASS_ERROR_FILEOPEN = 2;
    private static final int BASS_ERROR_TIMEOUT = 40;
    private static final int BASS_ERROR_FILEFORM = 41;

    // kbps assumed when the server names no icy-br
    private static final int DEFAULT_BITRATE = 128;
    // share of the network buffer filled before playback starts
    private static final int PREBUF_PERCENT = 75;
    private static final int MAX_REDIRECTS = 5;
    private static final int BUFFER_STATUS_PERIOD = 1000;

    private static int lastHandle = 0;

    private final BASSEventListener listener;
    private final BASSConfig config;
    private final EQConfig eqConfig = new EQConfig();
    private final Preamp preamp = new Preamp();
    private final float[] eqBands = new float[EQConfig.EQ_LINES];
    private float eqBandwidth = 0.f;
    private float lowShelf = 0.f;
    private float highShelf = 0.f;
    private float volume = 1.f;
    private float balance = 0.f;
    private int fadeOutTime = 0;
    private long fadeOutStart = 0;
    private boolean initCompleted = false;
    private Stream stream = null;

    /**
     * context is not needed here: nothing native is loaded.
     */
    public BASSMediaPlayer(Context context, BASSEventListener listener, BASSConfig config) {
        this.listener = listener;
        this.config = config;
    }

    /**
     * Starts the stream of url on a thread of its own and returns at once. proxy is
     * "[user:pass@]host:port" of an HTTP proxy for http streams, or empty.
     */
    public void play(String url, String proxy) {
        Stream old;
        Stream started;
        synchronized (this) {
            old = stream;
            stream = new Stream(url, proxy, ++lastHandle);
            started = stream;
        }
        if (old != null)
            old.end();
        started.start();
    }

    /**
     * Ends the current stream; onStopPlayback follows if it was still connecting or playing.
     * Nothing is heard here, so there is no fade of timeout ms to wait for.
     */
    public void stop(int timeout) {
        Stream old;
        synchronized (this) {
            old = stream;
            stream = null;
        }
        if (old != null && old.end())
            listener.onStopPlayback();
    }

    public void release() {
        stop(0);
        listener.onReleased();
    }

    /**
     * The handle of the stream that is playing, 0 while none is.
     */
    public synchronized int getHandle() {
        return stream != null && stream.playing && !stream.ended ? stream.handle : 0;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * line 0..EQ_LINES-1 is a band's gain; -1 preamp, -2 bandwidth, -3 volume, -4 balance,
     * -5 low shelf, -6 high shelf.
     */
    public synchronized void setEQParam(int line, float value) {
        if (line >= 0 && line < EQConfig.EQ_LINES) {
            eqBands[line] = value;
            return;
        }
        switch (line) {
            case -1:
                preamp.updatePreAmp(value);
                break;
            case -2:
                eqBandwidth = value;
                break;
            case -3:
                volume = value;
                break;
            case -4:
                balance = value;
                break;
            case -5:
                lowShelf = value;
                break;
            case -6:
                highShelf = value;
                break;
        }
    }

    public synchronized void setEQPreset(EQPreset preset) {
        for (int i = 0; i < EQConfig.EQ_LINES && i < preset.preset.length; i++)
            eqBands[i] = preset.preset[i];
    }

    public Preamp getPreamp() {
        return preamp;
    }

    public EQConfig getEqConfig() {
        return eqConfig;
    }

    /**
     * The volume slides to silence over time ms; the stream goes on.
     */
    public synchronized void startFadeOut(int time) {
        fadeOutTime = time;
        fadeOutStart = System.currentTimeMillis();
    }

    private synchronized boolean takeInit() {
        if (initCompleted)
            return false;
        initCompleted = true;
        return true;
    }

    private class Stream extends Thread {
        final String url;
        final String proxy;
        final int handle;
        volatile boolean ended = false;
        volatile boolean playing = false;
        private final Object lock = new Object();
        private Socket socket = null;
        private InputStream in;

        Stream(String url, String proxy, int handle) {
            super("BASSMediaPlayer stream " + handle);
            this.url = url;
            this.proxy = proxy;
            this.handle = handle;
            setDaemon(true);
        }

        /**
         * Ends the stream and closes its connection; true only for the call that ended it.
         */
        boolean end() {
            Socket s;
            synchronized (lock) {
                if (ended)
                    return false;
                ended = true;
                s = socket;
            }
            close(s);
            return true;
        }

        private void close(Socket s) {
            if (s == null)
                return;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            if (ended)
                return;
            listener.onStartConnecting();
            if (!ended && takeInit())
                listener.onInitCompleted(config.freq);
            try {
                read(open());
                // the server ended the stream
                if (end())
                    listener.onComplete();
            } catch (IOException e) {
                int code = e instanceof StreamException ? ((StreamException) e).code
                        : e instanceof SocketTimeoutException ? BASS_ERROR_TIMEOUT
                        : e instanceof EOFException ? BASS_ERROR_UNKNOWN
                        : playing ? BASS_ERROR_UNKNOWN : BASS_ERROR_FILEOPEN;
                if (end())
                    listener.onError(code);
            }
        }

        /**
         * Sends the request and reads the reply's head, following redirects; returns the
         * headers (lower-case names) with the stream left at the first audio byte.
         */
        private Map<String, String> open() throws IOException {
            String location = url;
            for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
                URL u = new URL(location);
                boolean https = "https".equalsIgnoreCase(u.getProtocol());
                int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
                boolean viaProxy = !https && !TextUtils.isEmpty(proxy);
                String proxyAuth = null;
                String host = u.getHost();
                int connectPort = port;
                if (viaProxy) {
                    String p = proxy;
                    int at = p.lastIndexOf('@');
                    if (at != -1) {
                        proxyAuth = Base64.encodeToString(p.substring(0, at).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        p = p.substring(at + 1);
                    }
                    int colon = p.lastIndexOf(':');
                    host = colon != -1 ? p.substring(0, colon) : p;
                    connectPort = colon != -1 ? parseInt(p.substring(colon + 1).trim(), 80) : 80;
                }

                Socket s = new Socket();
                setSocket(s);
                s.connect(new InetSocketAddress(host, connectPort), config.netStuckTimeout);
                if (https) {
                    s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, u.getHost(), port, true);
                    setSocket(s);
                }
                s.setSoTimeout(config.netStuckTimeout);

                String path = TextUtils.isEmpty(u.getFile()) ? "/" : u.getFile();
                StringBuilder request = new StringBuilder();
                request.append("GET ").append(viaProxy ? location : path).append(" HTTP/1.0\r\n");
                request.append("Host: ").append(u.getHost());
                if (port != u.getDefaultPort())
                    request.append(':').append(port);
                request.append("\r\n");
                request.append("User-Agent: ").append(config.netAgent != null ? config.netAgent : "BASSMediaPlayer").append("\r\n");
                request.append("Accept: */*\r\n");
                request.append("Icy-MetaData: 1\r\n");
                if (proxyAuth != null)
                    request.append("Proxy-Authorization: Basic ").append(proxyAuth).append("\r\n");
                request.append("Connection: close\r\n\r\n");
                OutputStream out = s.getOutputStream();
                out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                in = new BufferedInputStream(s.getInputStream(), 8192);
                // "ICY 200 OK" from SHOUTcast, "HTTP/1.x 200 OK" from the rest
                String[] status = readLine(in).trim().split("\\s+");
                if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY")))
                    throw new StreamException(BASS_ERROR_FILEFORM);
                int code;
                try {
                    code = Integer.parseInt(status[1]);
                } catch (NumberFormatException e) {
                    throw new StreamException(BASS_ERROR_FILEFORM);
                }
                Map<String, String> headers = new HashMap<>();
                String line;
                while (!(line = readLine(in)).isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                if (code >= 300 && code < 400 && headers.containsKey("location")) {
                    close(s);
                    location = new URL(u, headers.get("location")).toString();
                    continue;
                }
                if (code != 200)
                    throw new StreamException(BASS_ERROR_FILEOPEN);
                return headers;
            }
            throw new StreamException(BASS_ERROR_FILEOPEN);
        }

        private void setSocket(Socket s) throws IOException {
            synchronized (lock) {
                socket = s;
                if (!ended)
                    return;
            }
            close(s);
            throw new IOException("stopped");
        }

        /**
         * Reads the audio until the stream ends: fills the network buffer, reporting how far,
         * then reports playback and how full the buffer stays as the audio is used up at the
         * stream's bitrate. Every icy-metaint bytes comes a metadata block.
         */
        private void read(Map<String, String> headers) throws IOException {
            int metaint = parseInt(headers.get("icy-metaint"), 0);
            int bitrate = parseInt(headers.get("icy-br"), DEFAULT_BITRATE);
            if (bitrate <= 0)
                bitrate = DEFAULT_BITRATE;
            long byteRate = bitrate * 1000L / 8;
            long bufferSize = Math.max(1, byteRate * config.netBufferLength / 1000);
            long prebuf = Math.max(1, bufferSize * PREBUF_PERCENT / 100);

            byte[] buf = new byte[8192];
            int untilMeta = metaint;
            long received = 0;
            long playStart = 0;
            long lastStatus = 0;
            int lastPercent = -1;
            String lastTitle = null;
            String pendingTitle = null;

            while (!ended) {
                int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
                if (n == -1)
                    return;
                received += n;
                long now = System.currentTimeMillis();
                if (!playing) {
                    int percent = (int) Math.min(100, received * 100 / prebuf);
                    if (percent != lastPercent && !ended) {
                        lastPercent = percent;
                        listener.onBuffering(percent);
                    }
                    if (received >= prebuf && !ended) {
                        playing = true;
                        playStart = now;
                        lastStatus = now;
                        listener.onStartPlayback(handle);
                        // metadata that came while buffering is told once playback is on
                        if (pendingTitle != null && !ended)
                            reportTitle(pendingTitle);
                        pendingTitle = null;
                    }
                } else if (now - lastStatus >= BUFFER_STATUS_PERIOD) {
                    lastStatus = now;
                    long level = received - (now - playStart) * byteRate / 1000;
                    level = Math.max(0, Math.min(bufferSize, level));
                    if (!ended)
                        listener.onBufferStatus((int) (level * 100 / bufferSize));
                }

                if (metaint > 0) {
                    untilMeta -= n;
                    if (untilMeta == 0) {
                        untilMeta = metaint;
                        String title = readMetaTitle();
                        if (title != null && !title.equals(lastTitle)) {
                            lastTitle = title;
                            if (playing) {
                                if (!ended)
                                    reportTitle(title);
                            } else {
                                pendingTitle = title;
                            }
                        }
                    }
                }
            }
        }

        /**
         * A length byte, then 16 times as many bytes of text padded with zeros; an empty block
         * or one without StreamTitle gives null.
         */
        private String readMetaTitle() throws IOException {
            int len = in.read();
            if (len == -1)
                throw new EOFException();
            len *= 16;
            if (len == 0)
                return null;
            byte[] meta = new byte[len];
            int done = 0;
            while (done < len) {
                int n = in.read(meta, done, len - done);
                if (n == -1)
                    throw new EOFException();
                done += n;
            }
            String text = new String(meta, StandardCharsets.UTF_8);
            int start = text.indexOf("StreamTitle='");
            if (start == -1)
                return null;
            start += "StreamTitle='".length();
            int end = text.indexOf("';", start);
            if (end == -1)
                end = Math.max(start, text.lastIndexOf('\''));
            return text.substring(start, end);
        }

        /**
         * "Artist - Title" is split at the first " - "; a title without one is all artist.
         */
        private void reportTitle(String streamTitle) {
            int sep = streamTitle.indexOf(" - ");
            String artist = sep == -1 ? streamTitle : streamTitle.substring(0, sep);
            String title = sep == -1 ? "" : streamTitle.substring(sep + 3);
            listener.onMetaInfo(artist.trim(), title.trim());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1)
                throw new StreamException(BASS_ERROR_FILEFORM);
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    /**
     * The leading number of value ("128" or "128,128"), or def.
     */
    private static int parseInt(String value, int def) {
        if (value == null)
            return def;
        int i = 0;
        while (i < value.length() && Character.isDigit(value.charAt(i)))
            i++;
        if (i == 0)
            return def;
        try {
            return Integer.parseInt(value.substring(0, i));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static class StreamException extends IOException {
        final int code;

        StreamException(int code) {
            super("BASS error " + code);
            this.code = code;
        }
    }
}
