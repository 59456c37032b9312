/*
 * Tells whether a caller's package name belongs to a known car media host, by exact match against
 * a fixed list; null matches nothing.
 */
package com.pellalia;

import java.util.Arrays;
import java.util.List;

/**
 * Car media hosts: Android Auto (projection) and Android Automotive's media centre.
 */
class CarHelper
{
    private static final List<String> CAR_PACKAGES = Arrays.asList(
            "com.google.android.projection.gearhead", "com.android.car.media");

    static boolean isValidCarPackage(String packageName)
    {
        return CAR_PACKAGES.contains(packageName);
    }
}
