// Stand-in for the kaaes Spotify Web API client's model: artist search results (JSON "artists").
package kaaes.spotify.webapi.android.models;

public class ArtistsPager {
    public Pager<Artist> artists;
}
