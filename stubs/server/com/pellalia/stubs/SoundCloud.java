// Local replacement for the SoundCloud API, v1 (api.soundcloud.com) and v2 (api-v2.soundcloud.com): the shared
// artists are its users, their tracks its tracks, their releases its playlists; likes and reposts are tracks of
// similar artists. Stream URLs answer a short WAV.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.net.URLDecoder;
import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class SoundCloud implements Service {
    static final String API = "api.soundcloud.com";

    /**
     * No client_id or OAuth token is checked, and any or none is taken; the real SoundCloud API
     * refuses requests that carry neither.
     */
    @Override
    public Reply handle(String method, String host, String rawPath, Map<String, String> q, byte[] body) throws Exception {
        String[] p = URLDecoder.decode(rawPath, "UTF-8").replaceFirst("\\.json$", "").split("/");
        int offset = num(q, "offset", 0), limit = Math.min(num(q, "limit", 50), 200);
        if (host.startsWith("api-v2.")) {
            if (p.length == 2 && p[1].equals("charts")) {
                String g = Data.norm(String.valueOf(q.get("genre")).replaceFirst(".*:", ""));
                List<Track> l = new ArrayList<>();
                for (Data.Entry e : Data.chart(Data.TODAY, t -> t, t -> inGenre(t, g), "trending".equals(q.get("kind")) ? 26 : 0, offset + limit))
                    l.add((Track) e.item);
                // The collection carries no next_href, unlike the real v2 API, so a client gets
                // further pages only by sending offset and limit itself.
                return Reply.json(o("collection", a(Data.page(l, offset, limit), t -> o("track", track(t)))));
            }
            if (p.length == 4 && p[1].equals("tracks") && p[3].equals("related") && track(p[2]) != null)
                return Reply.json(o("collection", a(Data.page(related(track(p[2])), offset, limit), SoundCloud::track)));
            if (p.length == 3 && p[1].equals("profile") && user(p[2].replaceFirst("^soundcloud:users:", "")) != null) {
                Artist u = user(p[2].replaceFirst("^soundcloud:users:", ""));
                List<JsonObject> l = new ArrayList<>();
                for (Track t : reposts(u)) l.add(o("type", "track-repost", "track", track(t), "user", user(u, false)));
                for (Track t : u.tracks()) l.add(o("type", "track", "track", track(t), "user", user(u, false)));
                // All reposts come before all of the user's own tracks, not merged by date as in a
                // real profile stream.
                return Reply.json(o("collection", a(Data.page(l, offset, limit), x -> x)));
            }
            return notFound();
        }
        if (p.length == 2 && p[1].equals("tracks")) {
            List<Track> l = new ArrayList<>();
            for (Track t : Data.TRACKS) if (all(q.get("q"), fields(t))) l.add(t);
            l.sort(BY_PLAYS);
            return Reply.json(a(Data.page(l, offset, limit), SoundCloud::track));
        }
        if (p.length >= 3 && p[1].equals("tracks") && track(p[2]) != null) {
            if (p.length == 3) return Reply.json(track(track(p[2])));
            // The audio is answered directly on this URL, whereas the real stream endpoint answers
            // with a redirect to the media file.
            if (p.length == 4 && p[3].equals("stream")) return audio(track(p[2]).id);
        }
        if (p.length == 2 && p[1].equals("users")) {
            List<Artist> l = new ArrayList<>();
            for (Artist a : Data.ARTISTS) if (all(q.get("q"), a.name, slug(a.name))) l.add(a);
            return Reply.json(a(Data.page(l, offset, limit), u -> user(u, true)));
        }
        if (p.length == 2 && p[1].equals("resolve")) {
            String[] u = String.valueOf(q.get("url")).replaceFirst("^https?://(www\\.)?soundcloud\\.com/", "").split("/");
            Artist a = user(u[0]);
            if (a != null && u.length == 1) return Reply.json(user(a, true));
            if (a != null && u.length == 2) for (Track t : a.tracks()) if (slug(t.title).equals(u[1])) return Reply.json(track(t));
            return notFound();
        }
        if (p.length == 4 && p[1].equals("users") && user(p[2]) != null) {
            Artist u = user(p[2]);
            switch (p[3]) {
                case "tracks": return Reply.json(a(Data.page(u.tracks(), offset, limit), SoundCloud::track));
                case "favorites": return Reply.json(a(Data.page(likes(u), offset, limit), SoundCloud::track));
                case "playlists": return Reply.json(a(Data.page(u.releases, offset, limit), r -> o("title", r.title, "track_count", r.tracks.size(), "artwork_url", artwork(r), "user", user(u, false),
                        "created_at", r.date.replace('-', '/') + " 12:00:00 +0000", "tracks", a(r.tracks, SoundCloud::track))));
            }
        }
        return notFound();
    }

    static Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}".getBytes());
    }

    static boolean inGenre(Track t, String genre) {
        if (genre.equals("allmusic")) return true;
        for (String tag : t.artist().tags) if (genre.contains(Data.norm(tag))) return true;
        return false;
    }
    /** A user by id or permalink. */
    static Artist user(String idOrPermalink) {
        for (Artist a : Data.ARTISTS) if (String.valueOf(a.id).equals(idOrPermalink) || slug(a.name).equals(idOrPermalink)) return a;
        return null;
    }
    static Track track(String id) {
        for (Track t : Data.TRACKS) if (String.valueOf(t.id).equals(id)) return t;
        return null;
    }
    /** The top four tracks of each similar artist, best match first. */
    static List<Track> likes(Artist u) {
        List<Track> l = new ArrayList<>();
        for (Artist s : u.similar.keySet()) l.addAll(Data.page(s.tracks(), 0, 4));
        return l;
    }
    /** The first track of each release of the similar artists. */
    static List<Track> reposts(Artist u) {
        List<Track> l = new ArrayList<>();
        for (Artist s : u.similar.keySet()) for (Release r : s.releases) l.add(r.tracks.get(0));
        return l;
    }
    static String artwork(Release r) {
        return r.type.equals("Single") ? null : artUrl(API, "r", r.mbid);
    }
    static JsonObject user(Artist a, boolean full) {
        String s = slug(a.name);
        return o("id", a.id, "username", a.name, "permalink", s, "avatar_url", artUrl(API, "a", a.mbid),
                "permalink_url", full ? "https://soundcloud.com/" + s : null, "track_count", full ? a.tracks().size() : null,
                "playlist_count", full ? a.releases.size() : null, "likes_count", full ? likes(a).size() : null,
                "followers_count", full ? a.listeners / 10 : null);
    }
    static JsonObject track(Track t) {
        Artist a = t.artist();
        String uri = "https://" + API + "/tracks/" + t.id;
        return o("id", t.id, "title", t.title, "streamable", true, "playback_count", t.plays, "duration", t.seconds * 1000,
                "user_id", a.id, "uri", uri, "stream_url", uri + "/stream", "waveform_url", artUrl(API, "w", "" + t.id),
                "permalink_url", "https://soundcloud.com/" + slug(a.name) + "/" + slug(t.title), "artwork_url", artwork(t.release),
                "description", t.release.title + " (" + t.release.date.substring(0, 4) + ")", "user", user(a, false));
    }
}
