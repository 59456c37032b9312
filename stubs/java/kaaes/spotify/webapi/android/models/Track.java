// Stand-in for the kaaes Spotify Web API client's model: a track.
package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * No id, uri or duration_ms here, all of which the library's Track carries.
 */
public class Track {
    public String name;
    public List<ArtistSimple> artists;
    public AlbumSimple album;
}
