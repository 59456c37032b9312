// Stand-in for the kaaes Spotify Web API client's model: an artist as a track lists it.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    /**
     * Only the name here, while the library's ArtistSimple also has id, href and uri.
     */
    public String name;
}
