// Stand-in for the kaaes Spotify Web API client's model: an artist.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Artist extends ArtistSimple {
    /**
     * id lives here on Artist, while the library puts it on ArtistSimple, so there a track's
     * artists carry one too.
     */
    public String id;
    public List<Image> images;
}
