// Stand-in for the kaaes Spotify Web API client's model: a playlist's owner.
package kaaes.spotify.webapi.android.models;

public class UserSimple {
    public String id;
}
