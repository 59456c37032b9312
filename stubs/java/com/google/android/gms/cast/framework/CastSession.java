// Stand-in for the Cast framework's session with a device: it records the messages the app sends and passes on the device's.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {
    private final CastDevice _device;
    private final RemoteMediaClient _client = new RemoteMediaClient();
    private final Map<String, Cast.MessageReceivedCallback> _callbacks = new HashMap<>();
    private final List<String> _sentMessages = new ArrayList<>();

    CastSession(CastDevice device) {
        _device = device;
    }

    public CastDevice getCastDevice() {
        return _device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return _client;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        _callbacks.put(namespace, callback);
    }

    /**
     * Unlike the Cast framework, which sends the message to the receiver app over the namespace,
     * this stub only records it and reports success at once.
     */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        _sentMessages.add(message);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** The messages the app sent to the device, oldest first. */
    public List<String> getSentMessages() {
        return _sentMessages;
    }

    /** The device side: a message from the receiver app reaches the callback set for its namespace. */
    public void receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback = _callbacks.get(namespace);
        if (callback != null) callback.onMessageReceived(_device, namespace, message);
    }
}
