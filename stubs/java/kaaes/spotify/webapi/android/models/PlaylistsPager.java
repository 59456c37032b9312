// Stand-in for the kaaes Spotify Web API client's model: playlist search or category results (JSON "playlists").
package kaaes.spotify.webapi.android.models;

public class PlaylistsPager {
    public Pager<PlaylistSimple> playlists;
}
