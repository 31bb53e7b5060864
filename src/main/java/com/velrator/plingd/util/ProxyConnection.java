/*
 * Serves one player connection on its own thread. run reads the request head, rewrites Host and
 * the connection headers, and sends the request to the target host. It then passes back the
 * rebuilt response head and copies the body in 8 KB blocks, reading only up to Content-Length when
 * one is given. A 200 or 206 answer to a GET under the current song's rqKey path has its body
 * unscrambled, and a 200 answer is also cached as it came. finally closes the cache and both
 * sockets, and deletes a cache file whose body did not fully arrive.
 */
package com.velrator.plingd.util;

import android.content.Context;
import android.net.Uri;

import com.velrator.plingd.domain.Song;
import com.velrator.plingd.service.MusicPlayerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One connection accepted by LocalProxy: relays the player's HTTP request to the media host and
 * the answer back. When the answer is the current song's stream, its bytes are unscrambled with
 * the song key for the player, and a whole (200) answer is also kept as it came, in the cache
 * file "<download dir>/.<externalId>_C_<quality>"; when the song has played to its end,
 * MusicPlayerService has SongChecksumTask verify that file and make it the song's local copy
 * (played later through the decoding path). An answer cut short leaves no file.
 */
public class ProxyConnection extends Thread {

    /**
     * The player's socket; run closes it in finally on every path.
     */
    private final Socket client;
    private final String targetHost;
    private final int targetPort;
    private final Context context;
    /**
     * debugLevel 0 logs nothing; any value above 0 prints one line per request and one per error
     * to logStream.
     */
    private int debugLevel = 0;
    private PrintStream logStream = System.out;
    /**
     * Read timeout in ms, applied to both the player and the host socket.
     */
    private int socketTimeout = 20000;

    public ProxyConnection(Socket client, String host, int port, Context context) {
        this.client = client;
        this.targetHost = host;
        this.targetPort = port;
        this.context = context;
    }

    /**
     * Takes effect for a run only if called before the thread is started.
     */
    public void setDebug(int level, PrintStream out) {
        debugLevel = level;
        logStream = out;
    }

    /**
     * Like setDebug, this must be called before start to affect the sockets.
     */
    public void setTimeout(int timeout) {
        socketTimeout = timeout;
    }

    public void run() {
        Socket server = null;
        File cacheFile = null;
        OutputStream cache = null;
        boolean complete = false;
        Song song = null;
        try {
            // A read that waits longer than the timeout throws, which ends in the catch, so a
            // half-written cache file gets deleted.
            client.setSoTimeout(socketTimeout);
            InputStream clientIn = client.getInputStream();
            OutputStream clientOut = client.getOutputStream();

            // No full head (stream ended first) means nothing to relay; finally still closes the
            // client.
            String[] request = readHead(clientIn);
            if (request == null)
                return;
            String[] requestLine = request[0].split(" ");
            // A request line with fewer than two words has no path and is dropped.
            if (requestLine.length < 2)
                return;
            String method = requestLine[0];
            String path = requestLine[1];

            // Same request for the media host, one exchange per connection.
            StringBuilder head = new StringBuilder(request[0]).append("\r\n");
            // The port is added only when it is not 80, e.g. port 8080 gives "Host: media:8080".
            head.append("Host: ").append(targetHost).append(targetPort == 80 ? "" : ":" + targetPort).append("\r\n");
            for (int i = 1; i < request.length; i++) {
                // Header names are compared in lower case; apart from the four dropped here, every
                // header, Range included, reaches the host unchanged.
                String name = request[i].split(":", 2)[0].trim().toLowerCase();
                if (!name.equals("host") && !name.equals("connection") && !name.equals("proxy-connection") && !name.equals("keep-alive"))
                    head.append(request[i]).append("\r\n");
            }
            // Connection: close makes the host end the body by closing, which the copy loop relies
            // on when no Content-Length is sent.
            head.append("Connection: close\r\n\r\n");

            server = new Socket(targetHost, targetPort);
            server.setSoTimeout(socketTimeout);
            InputStream serverIn = server.getInputStream();
            OutputStream serverOut = server.getOutputStream();
            // ISO-8859-1 turns each char of the head into exactly one byte.
            serverOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            serverOut.flush();
            if (debugLevel > 0)
                logStream.println("jProxy " + method + " " + path + " -> " + targetHost + ":" + targetPort);

            String[] response = readHead(serverIn);
            if (response == null)
                return;
            String[] statusLine = response[0].split(" ");
            // "HTTP/1.1 206 Partial Content" gives 206; a status line without a second word gives
            // 0, which never counts as the song stream.
            int status = statusLine.length > 1 ? Integer.parseInt(statusLine[1].trim()) : 0;
            long offset = 0;
            long length = -1;
            boolean chunked = false;
            for (int i = 1; i < response.length; i++) {
                String[] header = response[i].split(":", 2);
                if (header.length < 2)
                    continue;
                String name = header[0].trim().toLowerCase();
                String value = header[1].trim();
                // "bytes 40000-99999/100000" gives offset 40000; the check that '-' comes after
                // index 6 makes sure at least one digit stands before it.
                if (name.equals("content-range") && value.startsWith("bytes ") && value.indexOf('-') > 6) {
                    offset = Long.parseLong(value.substring(6, value.indexOf('-')));
                } else if (name.equals("content-length")) {
                    // With no Content-Length, length stays -1 and the loop runs until the host
                    // closes.
                    length = Long.parseLong(value);
                } else if (name.equals("transfer-encoding") && value.toLowerCase().contains("chunked")) {
                    // Chunk-size lines are mixed into the bytes read below, so a chunked body is
                    // relayed as is and is never treated as the song.
                    chunked = true;
                }
            }
            StringBuilder answer = new StringBuilder();
            // The status line and every header but Connection go back as received, then a single
            // Connection: close is added.
            for (String line : response) {
                if (!line.toLowerCase().startsWith("connection:"))
                    answer.append(line).append("\r\n");
            }
            answer.append("Connection: close\r\n\r\n");
            clientOut.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));

            // The current song's stream: rqKey/quality/uid
            Song current = MusicPlayerService.getCurrentSong();
            // The trailing "/" matters: with rqKey path "/m/5001", a request for "/m/5001/h/x"
            // matches but "/m/50012/h/x" does not.
            if (!chunked && (status == 200 || status == 206) && method.equals("GET") && current != null
                    && current.rqKey != null && Uri.parse(current.rqKey).getPath() != null
                    && path.startsWith(Uri.parse(current.rqKey).getPath() + "/")) {
                song = current;
            }
            // With no key, or an empty one, the body passes through unchanged even when it is the
            // song.
            byte[] key = song != null && song.getKey() != null && song.getKey().length() > 0 ? song.getKey().getBytes() : null;
            // Only a 200 answer is cached, since a 206 holds just part of the file.
            if (song != null && status == 200) {
                String quality = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("PREF_SONG_QUALITY", "h");
                File dir = new File(MediaLibrary.getDownloadDir(context));
                dir.mkdirs();
                // Quality "h" and externalId 5001 give ".5001_C_h"; an earlier file of that name
                // is overwritten.
                cacheFile = new File(dir, "." + song.externalId + "_C_" + quality);
                cache = new FileOutputStream(cacheFile);
            }

            byte[] buffer = new byte[8192];
            long position = offset;
            long relayed = 0;
            int read;
            // The length test comes before the read, so the loop stops after exactly
            // Content-Length bytes even if the host keeps sending.
            while ((length < 0 || relayed < length) && (read = serverIn.read(buffer)) != -1) {
                if (cache != null)
                    cache.write(buffer, 0, read);
                if (key != null) {
                    for (int i = 0; i < read; i++) {
                        // The key index counts from the start of the file, not of this answer:
                        // with offset 5 and a 16-byte key, the first byte subtracts key[5]. The
                        // byte cast wraps the difference modulo 256.
                        buffer[i] = (byte) (buffer[i] - key[(int) ((position + i) % key.length)]);
                    }
                }
                position += read;
                relayed += read;
                clientOut.write(buffer, 0, read);
            }
            clientOut.flush();
            // With an unknown length, any normal end of the stream counts as complete.
            complete = length < 0 || relayed >= length;
        } catch (Exception e) {
            if (debugLevel > 0)
                logStream.println("jProxy connection error: " + e);
        } finally {
            try {
                if (cache != null)
                    cache.close();
            } catch (IOException e) {
                // A cache that fails to close is treated as incomplete and removed below.
                complete = false;
            }
            // A cache file that was cut short, by an exception or a short body, is deleted here so
            // that no partial copy is left.
            if (cacheFile != null && !complete) {
                cacheFile.delete();
            }
            close(server);
            close(client);
        }
    }

    /** Reads an HTTP head up to the empty line; returns its lines, or null at end of stream. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int last = 0;
        int c;
        // last holds the previous four bytes; the head ends at CR LF CR LF
        while (last != 0x0d0a0d0a && (c = in.read()) != -1) {
            bytes.write(c);
            // Shifting by 8 drops the oldest byte, e.g. 0x410d0a0d then '\n' gives 0x0d0a0d0a.
            last = (last << 8) | c;
        }
        if (last != 0x0d0a0d0a)
            return null;
        String head = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        // A head of only blank lines gives null, the same as end of stream.
        return head.isEmpty() ? null : head.split("\r\n");
    }

    private static void close(Socket socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already gone
        }
    }
}
