/*
 * Callback through which ImageListFetcher returns its non-empty search results.
 */
package com.pellalia;

import java.util.ArrayList;

/**
 * Called on the UI thread with the images ImageListFetcher found (never empty).
 */
interface ImageFetcherListener
{
    void fetchComplete(ArrayList<WebImageData> list);
}
