/*
 * Callback through which ArtistImageFetcher reports a found image URL.
 */
package com.pellalia;

/**
 * Called on the UI thread when ArtistImageFetcher has stored an image URL on its artist.
 */
interface ArtistImageFetcherListener
{
    void fetchComplete(String url);
}
