// Local replacement services for the streaming sources (SoundCloud, Fanburst, YouTube Data API, Spotify Web API,
// Subsonic on localhost): registers their hosts (and Subsonic's default port for LocalServices); helpers they share
// (JSON, search, paging, placeholder art, short audio) and the derived data they share (tags, the local listener's followed artists, themed track lists).
package com.pellalia.stubs;

import com.google.gson.*;
import com.pellalia.stubs.Data.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.*;
import java.util.List;
import java.util.function.Function;

public class Streaming {
    static final Gson GSON = new Gson();
    static final Comparator<Track> BY_PLAYS = Comparator.comparingInt((Track t) -> -t.plays);

    public static void register(Map<String, Service> hosts) {
        System.setProperty("java.awt.headless", "true");
        SoundCloud sc = new SoundCloud();
        mount(hosts, "api.soundcloud.com", "/", sc);
        mount(hosts, "api-v2.soundcloud.com", "/", sc);
        mount(hosts, "api.fanburst.com", "/", new Fanburst());
        mount(hosts, "api.spotify.com", "/", new Spotify());
        YouTube yt = new YouTube();
        mount(hosts, "www.googleapis.com", "/youtube/", yt);
        mount(hosts, "youtube.googleapis.com", "/", yt);
        Subsonic ss = new Subsonic();
        mount(hosts, "localhost", "/rest/", ss);
        mount(hosts, "127.0.0.1", "/rest/", ss);
        System.setProperty("subsonic.port", System.getProperty("subsonic.port", "4040"));
    }

    private static volatile boolean headersPassed;
    private static final ThreadLocal<String> AUTH = new ThreadLocal<>();
    /** LocalServices.dispatch passes each request's Authorization header here, before the service answers. */
    public static void authorization(String header) {
        headersPassed = true;
        AUTH.set(header);
    }
    /** A bearer token came with the request (taken as given until dispatch passes the headers on). */
    static boolean signedIn() {
        return !headersPassed || String.valueOf(AUTH.get()).startsWith("Bearer ");
    }

    /** Puts svc under host for paths starting with prefix, keeping what another service answers there for other paths. */
    static void mount(Map<String, Service> hosts, String host, String prefix, Service svc) {
        Service other = hosts.get(host);
        hosts.put(host, (m, h, p, q, b) -> p.startsWith("/art/") ? art(p) : p.startsWith(prefix) ? svc.handle(m, h, p, q, b)
                : other == null ? null : other.handle(m, h, p, q, b));
    }

    // ---- JSON
    /** An object of key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return j;
    }
    static <T> JsonArray a(Collection<T> items, Function<T, ?> f) {
        JsonArray j = new JsonArray();
        for (T t : items) { Object v = f.apply(t); j.add(v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v)); }
        return j;
    }
    static int num(Map<String, String> q, String key, int def) {
        try { return Integer.parseInt(q.get(key).trim()); } catch (Exception e) { return def; }
    }

    // ---- search
    static List<String> words(String q) {
        List<String> w = new ArrayList<>();
        if (q != null) for (String s : q.split("\\s+")) if (!Data.norm(s).isEmpty()) w.add(Data.norm(s));
        return w;
    }
    /** How many of the query's words the fields hold. */
    static int hits(String q, String... fields) {
        String hay = Data.norm(String.join(" ", fields));
        int n = 0;
        for (String w : words(q)) if (hay.contains(w)) n++;
        return n;
    }
    /** True when the fields hold every word of a non-empty query. */
    static boolean all(String q, String... fields) {
        int n = words(q).size();
        return n > 0 && hits(q, fields) == n;
    }
    static String[] fields(Track t) {
        return new String[]{t.title, t.artist().name, t.release.title, String.join(" ", t.artist().tags)};
    }

    // ---- ids and names
    /** A stable id of `len` letters and digits for a seed. */
    static String sid(String seed, int len) {
        try {
            BigInteger n = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")));
            String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < len; i++) { BigInteger[] d = n.divideAndRemainder(BigInteger.valueOf(62)); s.append(digits.charAt(d[1].intValue())); n = d[0]; }
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /** "Åsa & the Tides" -> "asa-the-tides". */
    static String slug(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
    static String title(String tag) {
        StringBuilder s = new StringBuilder();
        for (String w : tag.split(" ")) s.append(s.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return s.toString();
    }

    // ---- derived data
    /** Every tag of the artists, in order of first use. */
    static List<String> tags() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Artist a : Data.ARTISTS) s.addAll(Arrays.asList(a.tags));
        return new ArrayList<>(s);
    }
    /** The decades of the releases, e.g. "2010s", oldest first. */
    static List<String> decades() {
        TreeSet<String> s = new TreeSet<>();
        for (Track t : Data.TRACKS) s.add(t.release.date.substring(0, 3) + "0s");
        return new ArrayList<>(s);
    }
    static List<Track> tagged(String tag) {
        List<Track> l = new ArrayList<>();
        for (Track t : Data.TRACKS) if (t.tagged(tag)) l.add(t);
        l.sort(BY_PLAYS);
        return l;
    }
    /** Artists the local listener (the signed-in account) follows: those with over a million listeners, most first. */
    static List<Artist> followed() {
        List<Artist> l = new ArrayList<>();
        for (Artist a : Data.ARTISTS) if (a.listeners > 1_000_000) l.add(a);
        l.sort(Comparator.comparingInt((Artist a) -> -a.listeners));
        return l;
    }
    /** Tracks for a list named by its title: those of the tags the title names, else this half-year's hits. */
    static List<Track> themed(String title, int n) {
        String t = Data.norm(title);
        List<Track> l = new ArrayList<>();
        for (Track tr : Data.TRACKS) for (String tag : tr.artist().tags) if (t.contains(Data.norm(tag))) { l.add(tr); break; }
        l.sort(BY_PLAYS);
        if (l.isEmpty()) for (Data.Entry e : Data.chart(Data.TODAY, x -> x, x -> true, 26, n)) l.add((Track) e.item);
        return Data.page(l, 0, n);
    }
    static List<Track> related(Track t) {
        List<Track> l = new ArrayList<>();
        for (Track o : Data.TRACKS) if (o != t && (o.artist() == t.artist() || o.artist().similar.containsKey(t.artist()))) l.add(o);
        l.sort(Comparator.comparingDouble((Track o) -> -(o.artist() == t.artist() ? 1 : o.artist().similar.get(t.artist()))).thenComparing(BY_PLAYS));
        return l;
    }

    // ---- media
    /** Placeholder art: /art/<kind>/<key>.png, one solid shape on a pale ground, both coloured by the key; the shape
     *  tells the kind apart (a: circle for artists and users, r: square for releases and playlists, else a triangle). */
    static Service.Reply art(String path) throws Exception {
        String[] p = path.split("/");
        String kind = p.length > 2 ? p[2] : "t";
        float hue = (Math.floorMod((p.length > 3 ? p[3] : path).hashCode(), 360)) / 360f;
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, .2f, .95f));
        g.fillRect(0, 0, 160, 160);
        g.setColor(Color.getHSBColor(hue, .75f, .55f));
        if (kind.equals("a")) g.fillOval(24, 24, 112, 112);
        else if (kind.equals("r")) g.fillRect(32, 32, 96, 96);
        else g.fillPolygon(new int[]{80, 136, 24}, new int[]{24, 132, 132}, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Service.Reply(200, "image/png", out.toByteArray());
    }
    static String artUrl(String host, String kind, String key) {
        return "https://" + host + "/art/" + kind + "/" + slug(key) + ".png";
    }
    /** A second of a tone (pitch from the seed) as an 8 kHz 8-bit mono WAV file. */
    static byte[] wav(int seed) {
        int rate = 8000, n = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        double f = 220 + Math.floorMod(seed, 24) * 20;
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * f * i / rate)));
        return b.array();
    }
    static Service.Reply audio(int seed) {
        return new Service.Reply(200, "audio/wav", wav(seed));
    }
}
