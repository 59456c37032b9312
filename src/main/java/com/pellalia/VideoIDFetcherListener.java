/*
 * Receives the track once its video search finishes and its videos are set.
 */
package com.pellalia;

interface VideoIDFetcherListener {
    void videoFetchComplete(Track t);
}
