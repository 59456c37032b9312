// Host fidelity under Robolectric: Android's Geocoder names the place at a point, which Robolectric's own leaves empty.
// Here from the shared data set by the local geocoding service's rule (Geocoding.near). Registered in robolectric.properties.
package com.pellalia.stubs;

import android.location.Address;
import android.location.Geocoder;
import com.pellalia.stubs.Data.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.*;

@Implements(Geocoder.class)
public class GeocoderShadow {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Venue v = Geocoding.near(lat, lng);
        City c = v != null ? v.city : Songkick.nearest(lat, lng);
        // The coordinates get no range check here, while Android's Geocoder throws
        // IllegalArgumentException for a latitude or longitude out of range.
        if (c == null || max < 1) return new ArrayList<>();
        Address a = new Address(Locale.getDefault());
        if (v != null) { a.setAddressLine(0, v.street); a.setThoroughfare(v.street); a.setPostalCode(v.zip); }
        a.setLocality(c.name);
        a.setAdminArea(c.region);
        a.setCountryCode(c.countryCode);
        a.setCountryName(c.country);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return new ArrayList<>(List.of(a));
    }
}
