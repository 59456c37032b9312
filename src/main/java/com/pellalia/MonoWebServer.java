/*
 * A small HTTP/1.1 server that serves local audio, passes remote images and streams through, and
 * fetches Subsonic covers. start opens the listening socket and a daemon thread that hands each
 * accepted connection to its own thread running _serve. _serve reads one request line, drops the
 * headers, parses the query with _query, opens a source, then writes either a 404 or a 200 through
 * _send and closes the socket. The static _handedOut set is shared by every instance and thread:
 * handOut must be called for an image or subsonic URL before a client asks for it, or the client
 * gets a 404.
 */
package com.pellalia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Small HTTP server on this device, for the cast device and the app's own image loads:
 * ?image=<url> passes an image through (http, https or file), ?path=<MediaStore id> sends a local
 * audio file, ?coverartid=<id>[&coverartsize=<px>] sends a Subsonic cover, and
 * ?subsonic=<stream url>&filesize=&contenttype=&contentduration= passes a Subsonic stream through.
 * The image and stream URLs are only those that the app has handed out (handOut).
 */
class MonoWebServer
{
    private final int _port;
    private ServerSocket _server;
    /**
     * Static and synchronized because handOut is static and app threads add to it while connection
     * threads read it. This class never removes entries.
     */
    private static final Set<String> _handedOut = Collections.synchronizedSet(new HashSet<String>());

    MonoWebServer(int port)
    {
        _port = port;
    }

    void start() throws IOException
    {
        _server = new ServerSocket(_port);
        Thread accept = new Thread("MonoWebServer")
        {
            @Override
            public void run()
            {
                // stop closes the socket, so the blocked accept throws IOException and the loop
                // returns.
                while (!_server.isClosed())
                {
                    try
                    {
                        final Socket socket = _server.accept();
                        // Each connection gets its own thread, so a long audio stream does not
                        // hold up other clients, such as image loads.
                        new Thread() { @Override public void run() { _serve(socket); } }.start();
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                }
            }
        };
        // As a daemon, the accept thread does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
    }

    /** Lets ?image= or ?subsonic= pass this URL through, and returns it. */
    static String handOut(String url)
    {
        _handedOut.add(url);
        return url;
    }

    void stop()
    {
        try
        {
            if (_server != null) _server.close();
        }
        catch (IOException e)
        {
            e.getMessage();
        }
    }

    private void _serve(Socket socket)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // The request is null if the client closes without sending anything. _query then
            // returns an empty map, which leads to a 404.
            String request = reader.readLine();
            // the headers are not needed: read up to the blank line
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) ;
            Map<String, String> q = _query(request);

            String type = null, extraHeader = null;
            long length = -1;
            InputStream in = null;
            try
            {
                URLConnection c = null;
                // The decoded value must match a handed-out URL exactly, character for character.
                if (q.containsKey("image") && _handedOut.contains(q.get("image")))
                    c = new URL(q.get("image")).openConnection();
                else if (q.containsKey("path"))
                {
                    ContentResolver cr = MonoApp.getApp().getContentResolver();
                    // A path that is not a number makes parseLong throw. The catch below logs it,
                    // in stays null, and the reply is a 404.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(q.get("path")));
                    AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
                    type = cr.getType(uri);
                    // Can be AssetFileDescriptor.UNKNOWN_LENGTH (-1). In that case _send writes no
                    // Content-Length.
                    length = afd.getLength();
                    in = afd.createInputStream();
                }
                else if (q.containsKey("coverartid"))
                {
                    // The id and the optional size are added to the URL as they were decoded.
                    String url = MonoSubsonic.buildSubsonicUrl("getCoverArt.view", false) + "&id=" + q.get("coverartid");
                    if (q.containsKey("coverartsize"))
                        url += "&size=" + q.get("coverartsize");
                    c = SslUtils.getFinalConnection(url, MonoSubsonic.getSubCertificateName());
                }
                else if (q.containsKey("subsonic") && _handedOut.contains(q.get("subsonic")))
                {
                    c = SslUtils.getFinalConnection(q.get("subsonic"), MonoSubsonic.getSubCertificateName());
                    type = q.get("contenttype");
                    // A filesize of 0 or below leaves length at -1, so the connection's content
                    // length is used further down.
                    if (q.containsKey("filesize") && Long.parseLong(q.get("filesize")) > 0)
                        length = Long.parseLong(q.get("filesize"));
                    if (q.containsKey("contentduration"))
                        extraHeader = "X-Content-Duration: " + q.get("contentduration");
                }
                // On the path branch c stays null, because in is already open.
                if (c != null)
                {
                    in = c.getInputStream();
                    if (type == null)
                        type = c.getContentType();
                    // getContentLength gives -1 when the server sends no length, and then no
                    // header is written.
                    if (length < 0)
                        length = c.getContentLength();
                }
            }
            catch (Exception e)
            {
                // If a source fails before its stream opens, the error is only logged and in stays
                // null, so the reply is a 404.
                e.printStackTrace();
            }

            OutputStream out = socket.getOutputStream();
            if (in == null)
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            else
                _send(out, type, length, in, extraHeader);
            out.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs whether the reply was sent or failed, so no socket is left open.
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** The decoded parameters of a request line such as "GET /?image=http%3A%2F%2F... HTTP/1.1". */
    private static Map<String, String> _query(String request) throws IOException
    {
        Map<String, String> q = new HashMap<>();
        if (request == null || request.indexOf('?') < 0)
            return q;
        // For "GET /?image=x HTTP/1.1" the target is "/?image=x".
        String target = request.split(" ")[1];
        for (String kv : target.substring(target.indexOf('?') + 1).split("&"))
        {
            // A pair with no '=' or an empty name is skipped. For a repeated key, the last value
            // wins.
            int i = kv.indexOf('=');
            if (i > 0)
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void _send(OutputStream out, String type, long length, InputStream in, String extraHeader) throws IOException
    {
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\n";
        // When the length is 0 or below, the header is left out, and Connection: close lets the
        // client read until the socket closes.
        if (length > 0)
            head += "Content-Length: " + length + "\r\n";
        if (extraHeader != null)
            head += extraHeader + "\r\n";
        out.write((head + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        try
        {
            byte[] buf = new byte[16384];
            // Stops at end of stream (-1), and also on a read of 0.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
        finally
        {
            // The source stream is closed even if writing to the client fails partway through.
            in.close();
        }
    }
}
