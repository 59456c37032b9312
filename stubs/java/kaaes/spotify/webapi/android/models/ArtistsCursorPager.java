// Stand-in for the kaaes Spotify Web API client's model: followed artists (JSON "artists").
package kaaes.spotify.webapi.android.models;

public class ArtistsCursorPager {
    /**
     * A plain Pager here, while the library's field is a CursorPager<Artist>, which pages by
     * cursors.
     */
    public Pager<Artist> artists;
}
