// Local replacement for the Hype Machine API (api.hypem.com/v2): popular tracks (mode now: posted in the last
// 7 days; lastweek: 7 to 14 days ago; remix: remixes of the last 60 days) by loves, track search, popular artists
// (loves of the last 30 days), from the shared data set's blog posts. Thumbnails are the release's placeholder cover.
package com.pellalia.stubs;

import com.pellalia.stubs.Data.*;

import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;

import static com.pellalia.stubs.Streaming.*;

public class HypeMachine implements Service {
    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith("/art/")) return art(path);
        int count = Math.min(num(q, "count", 20), 50), from = (Math.max(num(q, "page", 1), 1) - 1) * count;
        LocalDate today = Data.TODAY;
        if (path.equals("/v2/popular/artists")) {
            Map<Artist, Integer> loves = new HashMap<>();
            for (Hype h : Data.HYPE) if (h.posted.isAfter(today.minusDays(30))) loves.merge(h.track.artist(), h.loved, Integer::sum);
            List<Artist> l = new ArrayList<>(loves.keySet());
            l.sort(Comparator.comparingInt((Artist a) -> -loves.get(a)));
            return Reply.json(a(Data.page(l, from, count), a -> o("artist", a.name)));
        }
        Predicate<Hype> which;
        String mode = String.valueOf(q.get("mode"));
        if (path.equals("/v2/tracks")) which = h -> all(MusicBrainzService.fold(String.valueOf(q.get("q"))), MusicBrainzService.fold(h.track.artist().name + " " + h.track.title));
        else if (!path.equals("/v2/popular")) return null;
        else if (mode.equals("lastweek")) which = h -> !h.posted.isAfter(today.minusDays(7)) && h.posted.isAfter(today.minusDays(14));
        else if (mode.equals("remix")) which = h -> h.track.title.toLowerCase(Locale.ROOT).contains("remix") && h.posted.isAfter(today.minusDays(60));
        else which = h -> h.posted.isAfter(today.minusDays(7));
        List<Hype> l = new ArrayList<>();
        for (Hype h : Data.HYPE) if (which.test(h)) l.add(h);
        l.sort(Comparator.comparingInt((Hype h) -> -h.loved));
        return Reply.json(a(Data.page(l, from, count), h -> {
            String art = artUrl(host, "r", h.track.release.mbid);
            return o("artist", h.track.artist().name, "title", h.track.title, "time", h.track.seconds, "thumb_url", art, "thumb_url_medium", art, "thumb_url_large", art);
        }));
    }
}
