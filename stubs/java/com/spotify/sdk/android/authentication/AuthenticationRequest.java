// Stand-in for the Spotify sign-in library's request: the response type the caller asks for.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    final AuthenticationResponse.Type type;

    private AuthenticationRequest(AuthenticationResponse.Type type) {
        this.type = type;
    }

    public static class Builder {
        private final AuthenticationResponse.Type _type;

        /**
         * clientId, redirectUri, scopes and showDialog are all ignored here, and only the response
         * type is kept.
         */
        public Builder(String clientId, AuthenticationResponse.Type type, String redirectUri) {
            _type = type;
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(_type);
        }
    }
}
