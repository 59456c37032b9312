// Stand-in for the Spotify sign-in library's response: its type and access token.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    /**
     * Only two types here, while the library also has CODE, ERROR and UNKNOWN.
     */
    public enum Type { TOKEN, EMPTY }

    private final Type _type;
    private final String _accessToken;

    AuthenticationResponse(Type type, String accessToken) {
        _type = type;
        _accessToken = accessToken;
    }

    public Type getType() {
        return _type;
    }

    public String getAccessToken() {
        return _accessToken;
    }
}
