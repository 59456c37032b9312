// Stand-in for Google Cast's queue item: a media item with its autoplay and preload settings.
package com.google.android.gms.cast;

public class MediaQueueItem {
    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final MediaInfo _media;
    private final boolean _autoplay;
    private final double _preloadTime;

    private MediaQueueItem(Builder b) {
        _media = b._media;
        _autoplay = b._autoplay;
        _preloadTime = b._preloadTime;
    }

    public MediaInfo getMedia() {
        return _media;
    }

    public boolean getAutoplay() {
        return _autoplay;
    }

    public double getPreloadTime() {
        return _preloadTime;
    }

    public static class Builder {
        private final MediaInfo _media;
        /**
         * Defaults to false in this stub; in the library a new queue item autoplays unless set
         * otherwise.
         */
        private boolean _autoplay;
        private double _preloadTime;

        public Builder(MediaInfo media) {
            _media = media;
        }

        public Builder setAutoplay(boolean autoplay) {
            _autoplay = autoplay;
            return this;
        }

        public Builder setPreloadTime(double seconds) {
            _preloadTime = seconds;
            return this;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(this);
        }
    }
}
