/*
 * Plain holder for one geocoding result: address, display text and coordinates in degrees.
 */
package com.pellalia;

class LocationItem
    {
    String address, display;
    double lat, lon;

    public LocationItem()
        {
        }
    }
