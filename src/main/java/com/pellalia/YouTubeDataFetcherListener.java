/*
 * Callback for YouTubeDataFetcherV3, called on the UI thread with its video once fetching ends,
 * whether or not data arrived.
 */
package com.pellalia;

interface YouTubeDataFetcherListener
{
    void YouTubeDataFetchComplete(MonoVideo video);
}
