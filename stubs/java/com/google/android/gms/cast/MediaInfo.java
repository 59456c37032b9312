// Stand-in for Google Cast's media description: content URL, type, stream type and metadata.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String _contentId, _contentType;
    private final int _streamType;
    private final MediaMetadata _metadata;

    private MediaInfo(Builder b) {
        _contentId = b._contentId;
        _contentType = b._contentType;
        _streamType = b._streamType;
        _metadata = b._metadata;
    }

    public String getContentId() {
        return _contentId;
    }

    public String getContentType() {
        return _contentType;
    }

    public int getStreamType() {
        return _streamType;
    }

    public MediaMetadata getMetadata() {
        return _metadata;
    }

    public static class Builder {
        private final String _contentId;
        private String _contentType;
        private int _streamType;
        private MediaMetadata _metadata;

        public Builder(String contentId) {
            _contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            _streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            _contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            _metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
