// Stand-in for Google Cast's media metadata: the type, text fields and images of a media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    /**
     * Only the names match the library, whose keys are longer namespaced strings.
     */
    public static final String KEY_ARTIST = "artist", KEY_TITLE = "title";

    private final int _mediaType;
    private final Map<String, String> _strings = new HashMap<>();
    private final List<WebImage> _images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        _mediaType = mediaType;
    }

    public void putString(String key, String value) {
        _strings.put(key, value);
    }

    public String getString(String key) {
        return _strings.get(key);
    }

    public void addImage(WebImage image) {
        _images.add(image);
    }

    public List<WebImage> getImages() {
        return _images;
    }
}
