// Local replacement for a user's own Subsonic server: REST /rest/<method>[.view], JSON (subsonic-response), on plain
// http localhost / 127.0.0.1, port subsonic.port (default 4040, served by LocalServices); login subsonic.user /
// subsonic.password (default admin / secret) by token (t=md5(password+salt), s=salt), p=enc:<hex> or p=<clear>. Its library: the shared artists, their releases
// (albums) and tracks (songs, each a short WAV); a playlist per genre (an artist's first tag); "recent" albums by
// their latest Hype Machine post, "frequent" by plays.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class Subsonic implements Service {
    static final String USER = System.getProperty("subsonic.user", "admin"), PASSWORD = System.getProperty("subsonic.password", "secret");
    static final String JSON = "application/json; charset=UTF-8";

    @Override
    public Reply handle(String httpMethod, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        String method = path.replaceFirst("^/rest/", "").replaceFirst("\\.view$", "");
        if (!USER.equals(q.get("u")) || !password(q)) return failed(40, "Wrong username or password");
        String id = q.getOrDefault("id", "");
        switch (method) {
            case "ping": return ok(new JsonObject());
            case "search3": {
                String query = q.getOrDefault("query", "");
                List<Artist> ar = new ArrayList<>();
                for (Artist a : Data.ARTISTS) if (all(query, a.name)) ar.add(a);
                List<Release> al = new ArrayList<>();
                for (Release r : Fanburst.releases()) if (all(query, r.title, r.artist.name)) al.add(r);
                List<Track> so = new ArrayList<>();
                for (Track t : Data.TRACKS) if (all(query, t.title, t.artist().name, t.release.title)) so.add(t);
                return ok(o("searchResult3", o("artist", a(page(ar, q, "artist"), Subsonic::artist), "album", a(page(al, q, "album"), Subsonic::album),
                        "song", a(page(so, q, "song"), Subsonic::song))));
            }
            case "getArtist":
                for (Artist a : Data.ARTISTS) if (artistId(a).equals(id)) { JsonObject j = artist(a); j.add("album", a(a.releases, Subsonic::album)); return ok(o("artist", j)); }
                return failed(70, "Artist not found");
            case "getAlbum":
                for (Release r : Fanburst.releases()) if (albumId(r).equals(id)) { JsonObject j = album(r); j.add("song", a(r.tracks, Subsonic::song)); return ok(o("album", j)); }
                return failed(70, "Album not found");
            case "getAlbumList2": {
                List<Release> l = Fanburst.releases();
                // Only the recent and frequent lists are served here. A real server also takes
                // types such as random, newest, alphabeticalByName, byYear and byGenre, which this
                // stub fails with code 0.
                if ("recent".equals(q.get("type"))) l.sort(Comparator.comparing(Subsonic::lastPlayed).reversed());
                else if ("frequent".equals(q.get("type"))) l.sort(Comparator.comparingInt(r -> -r.tracks.stream().mapToInt(t -> t.plays).sum()));
                else return failed(0, "Unknown list type: " + q.get("type"));
                return ok(o("albumList2", o("album", a(Data.page(l, num(q, "offset", 0), Math.min(num(q, "size", 10), 500)), Subsonic::album))));
            }
            case "getRandomSongs": {
                List<Track> l = new ArrayList<>(Data.TRACKS);
                Collections.shuffle(l);
                return ok(o("randomSongs", o("song", a(Data.page(l, 0, Math.min(num(q, "size", 10), 500)), Subsonic::song))));
            }
            case "getPlaylists":
                return ok(o("playlists", o("playlist", a(genres(), g -> playlist(g, false)))));
            case "getPlaylist":
                for (String g : genres()) if (playlistId(g).equals(id)) return ok(o("playlist", playlist(g, true)));
                return failed(70, "Playlist not found");
            // A real server's stream call can transcode by format and maxBitRate. Here both
            // parameters are ignored, and every song is the same short WAV tone.
            case "stream":
            case "download":
                for (Track t : Data.TRACKS) if (String.valueOf(t.id).equals(id)) return new Reply(200, "audio/x-wav", wav(t.id));
                return failed(70, "Song not found");
            case "getCoverArt":
                // The size parameter is ignored, so every cover is a 160-pixel placeholder, unlike
                // a real server, which scales the art to the size asked.
                return art("/art/" + (id.startsWith("ar-") ? "a" : "r") + "/" + id + ".png");
            default:
                return new Reply(404, "text/plain", ("Unknown method " + method).getBytes());
        }
    }

    static boolean password(Map<String, String> q) throws Exception {
        String p = q.get("p"), t = q.get("t"), s = q.get("s");
        if (t != null && s != null) {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((PASSWORD + s).getBytes(StandardCharsets.UTF_8))) md5.append(String.format("%02x", b));
            return md5.toString().equalsIgnoreCase(t);
        }
        if (p != null && p.startsWith("enc:")) {
            StringBuilder hex = new StringBuilder();
            for (byte b : PASSWORD.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(p.substring(4));
        }
        return PASSWORD.equals(p);
    }

    static Reply ok(JsonObject content) {
        content.addProperty("status", "ok");
        content.addProperty("version", "1.16.1");
        return new Reply(200, JSON, o("subsonic-response", content).toString().getBytes(StandardCharsets.UTF_8));
    }
    static Reply failed(int code, String message) {
        return new Reply(200, JSON, o("subsonic-response", o("status", "failed", "version", "1.16.1",
                "error", o("code", code, "message", message))).toString().getBytes(StandardCharsets.UTF_8));
    }
    static <T> List<T> page(List<T> l, Map<String, String> q, String kind) {
        return Data.page(l, num(q, kind + "Offset", 0), num(q, kind + "Count", 20));
    }

    static String artistId(Artist a) { return "ar-" + a.id; }
    static String albumId(Release r) { return "al-" + (Fanburst.releases().indexOf(r) + 1); }
    static String playlistId(String genre) { return String.valueOf(genres().indexOf(genre) + 1); }
    static java.time.LocalDate lastPlayed(Release r) {
        return Data.HYPE.stream().filter(h -> h.track.release == r).map(h -> h.posted).max(Comparator.naturalOrder()).orElse(r.day());
    }
    /** The artists' first tags. */
    static List<String> genres() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Artist a : Data.ARTISTS) s.add(a.tags[0]);
        return new ArrayList<>(s);
    }
    static JsonObject playlist(String genre, boolean entries) {
        List<Track> l = tagged(genre);
        return o("id", playlistId(genre), "name", title(genre), "owner", USER, "songCount", l.size(), "coverArt", albumId(l.get(0).release),
                "entry", entries ? a(l, Subsonic::song) : null);
    }
    static JsonObject artist(Artist a) {
        return o("id", artistId(a), "name", a.name, "coverArt", artistId(a), "albumCount", a.releases.size());
    }
    static JsonObject album(Release r) {
        return o("id", albumId(r), "name", r.title, "artist", r.artist.name, "artistId", artistId(r.artist), "coverArt", albumId(r), "songCount", r.tracks.size(),
                "year", Integer.parseInt(r.date.substring(0, 4)));
    }
    static JsonObject song(Track t) {
        return o("id", String.valueOf(t.id), "parent", albumId(t.release), "title", t.title, "album", t.release.title, "artist", t.artist().name,
                "track", t.number, "duration", t.seconds, "size", wav(t.id).length, "contentType", "audio/x-wav", "suffix", "wav", "coverArt", albumId(t.release),
                "albumId", albumId(t.release), "artistId", artistId(t.artist()));
    }
}
