// Local replacement for the Fanburst API (api.fanburst.com): the shared artists are its users, their tracks its
// tracks, their releases its albums and playlists; trending ranks the last year's plays. Streams answer a short WAV.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class Fanburst implements Service {
    static final String API = "api.fanburst.com";

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        String[] p = path.split("/");
        int per = Math.min(num(q, "per_page", 50), 100), from = (Math.max(num(q, "page", 1), 1) - 1) * per;
        String query = q.get("query");
        List<Object> l = new ArrayList<>();
        if (p.length == 3 && p[1].equals("users") && p[2].equals("search")) {
            for (Artist a : Data.ARTISTS) if (all(query, a.name)) l.add(a);
        } else if (p.length == 3 && p[1].equals("users") && p[2].equals("trending")) {
            for (Data.Entry e : Data.chart(Data.TODAY, Track::artist, t -> true, 52, from + per)) l.add(e.item);
        } else if (p.length == 4 && p[1].equals("users") && SoundCloud.user(p[2]) != null && p[3].equals("tracks")) {
            l.addAll(SoundCloud.user(p[2]).tracks());
        } else if (p.length == 4 && p[1].equals("users") && SoundCloud.user(p[2]) != null && p[3].equals("albums")) {
            l.addAll(SoundCloud.user(p[2]).releases);
        } else if (p.length == 3 && p[1].equals("tracks") && p[2].equals("search")) {
            for (Track t : Data.TRACKS) if (all(query, fields(t))) l.add(t);
            l.sort(Comparator.comparingInt(t -> -((Track) t).plays));
        } else if (p.length == 3 && p[1].equals("tracks") && p[2].equals("trending")) {
            for (Data.Entry e : Data.chart(Data.TODAY, t -> t, t -> true, 26, from + per)) l.add(e.item);
        } else if (p.length == 4 && p[1].equals("tracks") && SoundCloud.track(p[2]) != null && p[3].equals("stream")) {
            return audio(SoundCloud.track(p[2]).id);
        } else if (p.length == 3 && p[1].equals("playlists") && p[2].equals("trending")) {
            for (Data.Entry e : Data.chart(Data.TODAY, t -> t.release, t -> true, 52, from + per)) l.add(e.item);
        } else if (p.length == 4 && p[1].equals("playlists") && release(p[2]) != null && p[3].equals("tracks")) {
            l.addAll(release(p[2]).tracks);
        } else return new Reply(404, "application/json; charset=utf-8", "{\"error\":\"Not found\"}".getBytes());
        return Reply.json(a(Data.page(l, from, per), Fanburst::json));
    }

    static List<Release> releases() {
        List<Release> l = new ArrayList<>();
        for (Artist a : Data.ARTISTS) l.addAll(a.releases);
        return l;
    }
    static Release release(String id) {
        List<Release> l = releases();
        for (Release r : l) if (String.valueOf(7001 + l.indexOf(r)).equals(id)) return r;
        return null;
    }

    static JsonObject json(Object x) {
        if (x instanceof Artist) {
            Artist a = (Artist) x;
            return o("id", a.id, "name", a.name, "avatar_url", artUrl(API, "a", a.mbid), "url", "https://fanburst.com/" + slug(a.name),
                    "location", a.area, "followers_count", a.listeners / 20, "followings_count", a.similar.size(), "track_count", a.tracks().size());
        }
        if (x instanceof Release) {
            Release r = (Release) x;
            return o("id", 7001 + releases().indexOf(r), "title", r.title, "image_url", artUrl(API, "r", r.mbid), "tracks_count", r.tracks.size());
        }
        Track t = (Track) x;
        return o("id", t.id, "title", t.title, "duration", t.seconds, "user", o("id", t.artist().id, "name", t.artist().name),
                "images", o("square_150", artUrl(API, "r", t.release.mbid)), "stream_url", "https://" + API + "/tracks/" + t.id + "/stream");
    }
}
