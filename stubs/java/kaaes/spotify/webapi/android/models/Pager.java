// Stand-in for the kaaes Spotify Web API client's model: a page of results (JSON "items").
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    /**
     * Only the items here, while the library's Pager also has total, offset, limit, next and
     * previous.
     */
    public List<T> items;
}
