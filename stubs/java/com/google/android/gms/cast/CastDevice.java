// Stand-in for Google Cast's device: its name.
package com.google.android.gms.cast;

public class CastDevice {
    private final String _friendlyName;

    /**
     * Public only in this stub; the library gives no public constructor and yields devices through
     * getFromBundle.
     */
    public CastDevice(String friendlyName) {
        _friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }
}
