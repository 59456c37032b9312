// Stand-in for the kaaes Spotify Web API client's model: an image.
package kaaes.spotify.webapi.android.models;

public class Image {
    /**
     * No width or height here, unlike the library's Image.
     */
    public String url;
}
