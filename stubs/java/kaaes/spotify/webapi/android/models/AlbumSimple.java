// Stand-in for the kaaes Spotify Web API client's model: an album as a track lists it.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public List<Image> images;
}
