// Stand-in for the YouTube Android Player API's initialization result: the stand-in player always initializes, so no failure exists.
package com.google.android.youtube.player;

/**
 * Has no constants, unlike the API's enum, which lists results such as SERVICE_MISSING.
 */
public enum YouTubeInitializationResult { }
