// Stand-in for Google Cast's media track: the app only creates a builder for an audio track.
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_AUDIO = 2;

    public static class Builder {
        /**
         * Ignores both arguments and has no build method in this stub, unlike the library's
         * builder.
         */
        public Builder(long trackId, int trackType) {
        }
    }
}
