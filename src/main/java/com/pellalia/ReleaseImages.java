/*
 * Holds up to four sizes of image URL for one release, plus backLarge, which none of the
 * constructors set.
 */
package com.pellalia;

class ReleaseImages
{
    String small;
    String medium;
    String large;
    String backLarge;
    private String extraLarge;

    ReleaseImages()
    {
        small = null;
        medium = null;
        large = null;
        extraLarge = null;
    }

    ReleaseImages(String url)
    {
        small = url;
        medium = url;
        large = url;
        extraLarge = url;
    }

    ReleaseImages(String s, String m, String l, String xl)
    {
        small = s;
        medium = m;
        large = l;
        extraLarge = xl;
    }

    /**
     * Checks extra-large, large, medium and small in turn and returns the first non-null URL, or
     * null when all four are null.
     */
    String defaultImage()
    {
        if (extraLarge != null)
            return (extraLarge);
        else if (large != null)
            return(large);
        else if (medium != null)
            return(medium);
        else if (small != null)
            return (small);

        return null;
    }
}
