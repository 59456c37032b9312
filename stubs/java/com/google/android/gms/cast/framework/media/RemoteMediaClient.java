// Stand-in for the Cast framework's media client: records the queue the app loads and reports the device playing it.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> _listeners = new ArrayList<>();
    private List<MediaQueueItem> _queue;
    private MediaStatus _status;

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public MediaStatus getMediaStatus() {
        return _status;
    }

    /**
     * Returns nothing and reports PLAYER_STATE_PLAYING at once, ignoring startIndex, repeatMode
     * and customData, whereas the framework's queueLoad returns a PendingResult and the status
     * follows the receiver.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        for (Listener l : new ArrayList<>(_listeners)) l.onSendingRemoteMediaRequest();
        _queue = Arrays.asList(items);
        _status = new MediaStatus(MediaStatus.PLAYER_STATE_PLAYING);
        for (Listener l : new ArrayList<>(_listeners)) {
            l.onQueueStatusUpdated();
            l.onStatusUpdated();
        }
    }

    /** The queue last loaded, or null before any load. */
    public List<MediaQueueItem> getQueue() {
        return _queue;
    }
}
