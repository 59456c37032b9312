/*
 * Builds a popup about one music source from four parallel tables, indexed by the tag's position
 * in TAGS, which supply the icon, title and text. doShow stores the tag in the fragment's
 * arguments and shows the fragment. onCreateDialog reads the tag back and builds an AlertDialog
 * with a single OK button. Because the tag is kept in the arguments, the dialog can be rebuilt
 * from them when the fragment is recreated.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Popup about one of the music sources shown on the Home screen (its tag names it).
 */
public class InfoFragPopup extends DialogFragment
{
    /**
     * TAGS, TITLES, ICONS and TEXTS must keep the same order and length, because entry i of each
     * describes the same source.
     */
    private static final List<String> TAGS = Arrays.asList(
            "youtube", "soundcloud", "musicbrainz", "songkick", "hypemachine", "lastfm", "spotify", "subsonic");
    private static final String[] TITLES = {
            "YouTube", "SoundCloud", "MusicBrainz", "Songkick", "Hype Machine", "Last.fm", "Spotify", "Subsonic"};
    private static final int[] ICONS = {
            R.drawable.sc_youtube48, R.drawable.sc_soundcloud48, R.drawable.mb2, R.drawable.sc_songkick48,
            R.drawable.sc_hypem48, R.drawable.sc_lastfm48, R.drawable.sc_spotify48, R.drawable.subsonic48};
    private static final String[] TEXTS = {
            "Videos of the tracks you play, full-screen and popup players, and YouTube playlists: cool, top, spotlight, search and your own.",
            "Top, trending and genre charts, track search, and a user's tracks, reposts, likes and playlists. Tracks play straight from SoundCloud.",
            "The open music encyclopedia: artist, album and track search, discographies and album tracks, with covers from the Cover Art Archive.",
            "Concerts: an artist's tour dates, concerts near you and concerts at a venue.",
            "What music blogs are posting: popular now, last week, remixes, track search and top artists.",
            "Charts and tags: top tracks and artists, genres, moods, nationalities, decades and years, similar artists and tracks.",
            "Log in to Spotify for top tracks, track search, playlists, categories, genres, recommendations and the artists you follow.",
            "Your own music server: browse, search, stream and download your collection. Set it up under Subsonic in the menu."};

    public void doShow(Activity activity, String tag)
    {
        Bundle args = new Bundle();
        args.putString("source", tag);
        setArguments(args);
        // setArguments must come before show, because onCreateDialog reads the arguments.
        show(activity.getFragmentManager(), "infodialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Example: "songkick" is at index 3, which picks the Songkick icon, title and text; the
        // tag must be one of the eight listed.
        int i = TAGS.indexOf(getArguments().getString("source"));
        return new AlertDialog.Builder(getActivity())
                .setIcon(ICONS[i])
                .setTitle(TITLES[i])
                .setMessage(TEXTS[i])
                .setPositiveButton("OK", null)
                .create();
    }
}
