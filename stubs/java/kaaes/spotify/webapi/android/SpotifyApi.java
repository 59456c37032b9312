// Stand-in for the kaaes Spotify Web API client: a Retrofit 1.9 client of https://api.spotify.com/v1 sending the bearer token.
package kaaes.spotify.webapi.android;

import retrofit.RestAdapter;

public class SpotifyApi {
    private String _accessToken;
    private final SpotifyService _service = new RestAdapter.Builder()
            .setEndpoint("https://api.spotify.com/v1")
            .setRequestInterceptor(request -> {
                if (_accessToken != null) request.addHeader("Authorization", "Bearer " + _accessToken);
            })
            .build().create(SpotifyService.class);

    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    public SpotifyService getService() {
        return _service;
    }
}
