// Local replacement server (stand-in for the outside web services the app calls, and the Mono cloud):
// plain HTTP on 127.0.0.1:80 and HTTPS on :443 (settings http.port, https.port), dispatching on the Host header;
// also plain HTTP on the MusicBrainz mirror's port 5000 (mbalt.port) and on subsonic.port when set (Subsonic sets it).
// A small HTTP/1.1 server of its own: the app sends raw quotes and non-ASCII in its URLs, which real servers take.
// Usage: LocalServices <keystore.p12> <password>
package com.pellalia.stubs;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServices {
    /** Host name -> service; each service file registers its hosts in {@link #register}. */
    static final Map<String, Service> HOSTS = new HashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });

    static void register() {
        HOSTS.put("ws.audioscrobbler.com", new LastFm());
        for (String h : new String[]{"www.musicbrainz.org", "musicbrainz.org", "musicbrainz-mirror.eu", "musicbrainz.codeshy.com"}) HOSTS.put(h, new MusicBrainzService());
        HOSTS.put("api.songkick.com", new Songkick());
        HOSTS.put("www.billboard.com", new Billboard());
        HOSTS.put("maps.google.com", new Geocoding());
        for (String h : new String[]{"www.googleapis.com", "api.gettyimages.com", "coverartarchive.org", "www.gravatar.com"}) HOSTS.put(h, new WebImages());
        HOSTS.put("api.hypem.com", new HypeMachine());
        for (String h : new String[]{"cloud.example", "mono-cloud.example"}) HOSTS.put(h, new MonoCloud());
        Streaming.register(HOSTS);
    }

    public static void main(String[] args) throws Exception {
        register();
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName(System.getProperty("local.ip", "127.0.0.1"));
        serve(new ServerSocket(Integer.getInteger("http.port", 80), 50, lo));
        serve(ssl.getServerSocketFactory().createServerSocket(Integer.getInteger("https.port", 443), 50, lo));
        for (String p : new String[]{"mbalt.port", "subsonic.port"}) {
            Integer port = Integer.getInteger(p, p.equals("mbalt.port") ? 5000 : -1);
            if (port > 0) try { serve(new ServerSocket(port, 50, lo)); } catch (IOException e) { System.out.println("no " + p + " " + port + ": " + e); }
        }
        System.out.println("local services ready");
    }

    static void serve(ServerSocket ss) {
        Thread t = new Thread(() -> {
            while (true) try { Socket s = ss.accept(); POOL.execute(() -> exchange(s)); } catch (IOException e) { e.printStackTrace(); }
        });
        t.setDaemon(false);
        t.start();
    }

    /** One request per connection: request line (taken as sent), headers, body; then the reply and close. */
    static void exchange(Socket s) {
        try { s.setSoTimeout(60000); } catch (SocketException ignored) { }
        try (Socket sock = s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String line = line(in);
            if (line == null || line.isEmpty()) return;
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            String method = line.substring(0, a), target = line.substring(a + 1, b > a ? b : line.length());
            Map<String, String> h = new HashMap<>();
            // A header sent twice keeps only its last value here, whereas HTTP lets repeated
            // fields be read as one comma-joined list.
            for (String l; (l = line(in)) != null && !l.isEmpty(); ) { int c = l.indexOf(':'); if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim()); }
            byte[] body;
            if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) bo.write(in.readNBytes(n));
                while (!String.valueOf(line(in)).isEmpty()) ;
                body = bo.toByteArray();
            } else body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            Streaming.authorization(h.get("authorization"));
            Service.Reply r = dispatch(method, h.get("host"), target, body);
            // The reason phrase is only OK below 400 and Error from 400 up, not the standard
            // phrase of each code, and every reply closes the connection whatever keep-alive the
            // client asked for.
            out.write(("HTTP/1.1 " + r.status + (r.status < 400 ? " OK" : " Error") + "\r\nContent-Type: " + r.contentType + "\r\nContent-Length: "
                    + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equals("HEAD")) out.write(r.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Service.Reply dispatch(String method, String host, String target, byte[] body) {
        host = String.valueOf(host).replaceFirst(":\\d+$", "");
        if (target.startsWith("http")) target = target.replaceFirst("^https?://[^/]*", "");
        int q = target.indexOf('?');
        try {
            Service svc = HOSTS.get(host);
            Service.Reply r = svc == null ? null : svc.handle(method, host, q < 0 ? target : target.substring(0, q), query(q < 0 ? null : target.substring(q + 1)), body);
            return r != null ? r : new Service.Reply(404, "text/plain", ("no such thing: " + host + target).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return new Service.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One header line, read as UTF-8 (the app's clients send raw UTF-8 in URLs); null at the end of input. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return q;
    }

    /** URL-decodes; a stray '%' stays as it is. */
    static String decode(String s) throws UnsupportedEncodingException {
        // URLDecoder alone throws IllegalArgumentException on a '%' not followed by two hex
        // digits; escaping it as %25 first keeps it literal, so "100%" decodes to "100%".
        return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
