// Local replacement for the image services: Google Custom Search images (www.googleapis.com/customsearch/v1), Getty
// Images search (api.gettyimages.com/v3/search/images), the Cover Art Archive (coverartarchive.org/release/<mbid>,
// /release-group/<mbid>) and Gravatar (www.gravatar.com/avatar/<hash>). An artist's web images are its portrait, its
// release covers and photos of its past concerts (Getty: portrait and concerts); a search keeps those whose words hold
// every word of the query. Images are placeholders under /art/ (a cover has the same one everywhere).
package com.pellalia.stubs;

import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class WebImages implements Service {
    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith("/art/")) return art(path);
        // Query parameters such as the size that Gravatar honours are ignored here, so every
        // request for a hash gets the same placeholder.
        if (path.startsWith("/avatar/")) return art("/art/a/" + path.substring(8) + ".png");
        String query = String.valueOf(q.get(host.equals("api.gettyimages.com") ? "phrase" : "q"));
        if (path.equals("/customsearch/v1")) {
            int num = Math.min(num(q, "num", 10), 10);
            List<String[]> l = Data.page(images(query, false), num(q, "start", 1) - 1, num);
            return Reply.json(l.isEmpty() ? o("kind", "customsearch#search") : o("items", a(l, i -> o("title", i[0], "link", artUrl(host, i[1], i[2]),
                    "image", o("thumbnailLink", artUrl(host, i[1], i[2]))))));
        }
        if (path.equals("/v3/search/images")) {
            int size = Math.min(num(q, "page_size", 30), 100);
            List<String[]> l = images(query, true);
            return Reply.json(o("result_count", l.size(), "images", a(Data.page(l, (Math.max(num(q, "page", 1), 1) - 1) * size, size),
                    i -> o("title", i[0], "display_sizes", List.of(o("name", "comp", "uri", artUrl(host, i[1], i[2])), o("name", "thumb", "uri", artUrl(host, i[1], i[2])))))));
        }
        String[] p = path.split("/");
        Release r = p.length == 3 ? Data.release(p[2]) : null;
        if (r == null || !(p[1].equals("release") ? r.mbid : p[1].equals("release-group") ? r.groupMbid : "").equals(p[2])) return null;
        List<Object> images = new ArrayList<>();
        images.add(cover(host, r, r.mbid, true));
        if (r.type.equals("Album")) images.add(cover(host, r, r.mbid + "-back", false));
        return Reply.json(o("images", images, "release", "https://musicbrainz.org/release/" + r.mbid));
    }

    static Object cover(String host, Release r, String key, boolean front) {
        String u = artUrl(host, "r", key);
        // Each image lacks the id, types, approved, edit and comment fields that the Cover Art
        // Archive sends, and its thumbnails are only small and large, both pointing at the full
        // image rather than at sized copies.
        return o("front", front, "back", !front, "image", u, "thumbnails", o("small", u, "large", u));
    }

    /** Title, art kind and key of each matching image: portrait, covers (not for Getty), past concerts. */
    static List<String[]> images(String query, boolean getty) {
        List<String[]> l = new ArrayList<>();
        for (Artist a : Data.ARTISTS) {
            l.add(new String[]{a.name + " portrait photo", "a", a.mbid});
            if (!getty) for (Release r : a.releases) l.add(new String[]{a.name + " " + r.title + " album cover", "r", r.mbid});
            for (Event e : Data.EVENTS) if (e.artists.contains(a) && e.date.isBefore(Data.TODAY))
                l.add(new String[]{a.name + " live at " + e.venue.name + " " + e.venue.city.name + " " + e.date, "t", "event-" + e.id + "-" + a.id});
        }
        l.removeIf(i -> !all(MusicBrainzService.fold(query), MusicBrainzService.fold(i[0])));
        return l;
    }
}
