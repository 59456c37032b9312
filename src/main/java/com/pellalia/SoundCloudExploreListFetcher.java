/*
 * Runs a SoundCloud query in the background and builds a playlist from it. There are three kinds
 * of query: v2 charts, v2 tracks related to a track id, and a v1 text search. The constructor
 * names the playlist and may seed it with a chosen track. doInBackground builds the request URL
 * for the search type and hands the reply to one of two static parsers. Each parser turns every
 * streamable entry into a Track carrying a SoundCloudTrack and appends it to the playlist.
 * onPostExecute then opens the playlist screen, or shows a toast and stops the busy spinner when
 * the playlist is empty.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pellalia.MonoApp.getJSONBoolean;
import static com.pellalia.MonoApp.getJSONInt;
import static com.pellalia.MonoApp.getJSONObject;
import static com.pellalia.MonoApp.getJSONString;
import static com.pellalia.MonoApp.monoKeys;
import static com.pellalia.MonoApp.prepURLString;

class SoundCloudExploreListFetcher extends AsyncTask< Void, Void, Boolean > {
	/**
	 * The parsers append to this playlist, and the constructor replaces its default name with one
	 * built from the search type and display text.
	 */
	private MonoPlaylist _pl = new MonoPlaylist("SoundCloud");
	/**
	 * Picks the request: SCEXPLORE queries the v2 charts, SCTRACK queries the v2 related tracks of
	 * _trackid, and anything else falls through to the v1 text search.
	 */
	enum SCSearchType { SCEXPLORE, SCSEARCH, SCTRACK };
	private SCSearchType _searchType;
	private String _searchKind;
	private String _searchText;
	private ArrayList< SoundCloudTrack > _tracks;
	private String _displayText;
	/**
	 * For SCTRACK a null id means no request is made, so the playlist holds only the chosen track,
	 * if one was given.
	 */
	private Integer _trackid;
	private Activity _a;
	
	SoundCloudExploreListFetcher( Activity a, SCSearchType searchType, Integer trackid, String searchKind, String searchText, String displayText, Track chosen ) {
		// ASyncronously pull a list of tracks from SoundCloud and
		// display in a MonoPlaylistActivity
		//
		// searchKind and searchText are ignored for SCTRACK
		//
		_searchType = searchType;
		// For example, displayText "Jazz" gives "SoundCloud Related: Jazz" for SCTRACK and
		// "SoundCloud: Jazz" for the other two types.
		String listName = searchType == SCSearchType.SCTRACK ? "SoundCloud Related: " + displayText : "SoundCloud: " + displayText;
		if( chosen != null ) {
			// The setters below act on the object returned by clone(), and that object becomes the
			// first playlist entry, ahead of any fetched tracks.
			chosen = chosen.clone();
			chosen.setIsPlaying( false );
			chosen.setPinState( Track.PINSTATE.SOUNDCLOUD );
			_pl.addTrackAtEnd( chosen );
		}
		_pl.setListType( listName );
		_pl.setName( listName );
		_displayText = displayText;
		_searchKind = searchKind;
		_searchText = searchText;
		_trackid = trackid;
		_tracks = null;
		_a = a;
	}
	
	public ArrayList< SoundCloudTrack > getSoundCloudTracks() { return _tracks; }

	@Override protected Boolean doInBackground( Void... params ) {
		_getSoundCloudTracks();
		// The result is true in every case, so onPostExecute decides purely from the playlist
		// length, and failed requests or parses only show up as no added tracks.
		return true;
	}
	
	@Override protected void onPostExecute( Boolean result ) {
		// A supplied chosen track already counts toward the length, so the screen opens even when
		// nothing was fetched; the toast appears only with no chosen track and no results.
		if( result && _pl.length() > 0 )
			MonoApp.startMonoPlaylistActivity( _pl );
		else {
			MonoContext.toastThis( _a, "No Tracks Found\non SoundCloud", Toast.LENGTH_SHORT );
			BusySpin.stop();
		}
	}
	
	private void _getSoundCloudTracks() {
		// Without keys there is no client id to send, so no request is made and _tracks stays
		// null.
		if( monoKeys == null )
			return;
		_tracks = new ArrayList< SoundCloudTrack >();
		// Only one page is requested: offset 0, up to 50 entries.
		_getSCTracks( 0, 50 );
	}
	
	private void _getSCTracks( int offset, int limit ) {
		String retjson;
		if( _searchType == SCSearchType.SCEXPLORE ) {
			/* GET https://api-v2.soundcloud.com/charts?kind=trending&genre=soundcloud%3Agenres%3Aall-music&limit=50&offset=0&linked_partitioning=1&client_id=YOUR_CLIENT_ID */
			_searchText.replaceAll( " ",  "%20" );
			String url = "https://api-v2.soundcloud.com/charts?kind=" + _searchKind;
			// The genre text goes through prepURLString after the "soundcloud:genres:" prefix,
			// while _searchKind is appended as it stands.
			url = url + "&genre=soundcloud:genres:" + prepURLString( _searchText );
			url = url + "&limit=" + Integer.toString( limit );
			url = url + "&offset=" + Integer.toString( offset );
			url = url + "&linked_partitioning=1";
			url = url + "&client_id=" + monoKeys.soundcloud;
			retjson = MonoContext.getJSON( url );
			try {
				// The v2 replies are parsed as an object whose "collection" array is read by
				// addJSONTracksToPlaylist2, not as a bare array.
				JSONObject json = new JSONObject( retjson );
				addJSONTracksToPlaylist2( json, _searchType, _pl, _displayText );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		} else if( _searchType == SCSearchType.SCTRACK ) {
			/* GET https://api-v2.soundcloud.com/tracks/1201203/related?limit=20&offset=0&client_id=YOUR_CLIENT_ID */
			if( _trackid == null )
				return;
			String url = "https://api-v2.soundcloud.com/tracks/" + Integer.toString( _trackid );
			url = url + "/related?";
			url = url + "limit=" + Integer.toString( limit );
			url = url + "&offset=" + Integer.toString( offset );
			url = url + "&client_id=" + monoKeys.soundcloud;
			retjson = MonoContext.getJSON( url );
			try {
				JSONObject json = new JSONObject( retjson );
				addJSONTracksToPlaylist2( json, _searchType, _pl, _displayText );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		} else {
			// The v1 search reply is a bare JSON array; this URL carries no offset, so only the
			// limit shapes the request.
			String url = "https://api.soundcloud.com/tracks.json?client_id=" + monoKeys.soundcloud;
			url = url + "&q=" + prepURLString( _searchText );
			url = url + "&filter=all";
			url = url + "&limit=" + Integer.toString( limit );
			retjson = MonoContext.getJSON( url );
			try {
				JSONArray json = new JSONArray( retjson );
				addJSONTracksToPlaylist( json, _pl, _displayText );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}
	}
	
	// builds the stream URL of a track, with the client id appended
	static String _extractStreamUrl( JSONObject json, String provider ) {
		String burl;
		// For "explore" the URL is always "uri" plus "/stream". Any other provider prefers
		// "stream_url" and falls back to that construction when it is null or empty.
		if( provider.equals( "explore" ) ) { // v2 api
			burl = getJSONString( json, "uri" ) + "/stream";
		} else { // version 1 api
			burl = getJSONString( json, "stream_url" );
			if( burl == null || burl.isEmpty() )
				burl = getJSONString( json, "uri" ) + "/stream";
		}
		// The client id is appended only to a non-empty URL; for example, a uri ending
		// "/tracks/42" gives ".../tracks/42/stream?client_id=" followed by the key.
		if( burl != null && !burl.isEmpty() )
			burl += "?client_id=" + monoKeys.soundcloud;
		return burl;
	}
	
	static void addJSONTracksToPlaylist( JSONArray tracks, MonoPlaylist pl, String text ) {
		// Each element has its own try, so a malformed entry is skipped and the loop goes on to
		// the next one.
		for( int i = 0; i < tracks.length(); i++ ) {
			try {
				JSONObject jtrack = (JSONObject) tracks.get( i );
				if( jtrack != null ) {
					String title = getJSONString( jtrack, "title" );
					Track track = new Track();
					track.setTitle( title );
					track.setArtistMbid( null );
					SoundCloudTrack sctrack = new SoundCloudTrack( track, null );
					sctrack.streamable = getJSONBoolean( jtrack, "streamable" );
					// An entry whose "streamable" is missing or false produces no Track at all.
					if( sctrack.streamable != null && sctrack.streamable ) {
						sctrack.track_id = getJSONInt( jtrack, "id" );
						sctrack.playcount = getJSONInt( jtrack, "playback_count" );
						// A missing play count becomes 0, so the Integer.toString call further
						// down always gets a value.
						if( sctrack.playcount == null )
							sctrack.playcount = 0;
						sctrack.duration = getJSONInt( jtrack, "duration" );
						sctrack.user_id = getJSONInt( jtrack, "user_id" );
						sctrack.streamURL = _extractStreamUrl( jtrack, "normal" );
						sctrack.waveformURL = getJSONString( jtrack, "waveform_url" );
						sctrack.cloudURL = getJSONString( jtrack, "permalink_url" );
						sctrack.userURL = getJSONString( jtrack, "artwork_url" );
						sctrack.scTitle = title;
						sctrack.description = getJSONString( jtrack, "description" );
						JSONObject juser = getJSONObject( jtrack, "user" );
						if( juser != null ) {
							sctrack.scUser = getJSONString( juser, "username" );
							sctrack.username = getJSONString( juser, "permalink" );
							// Track artwork is preferred, and the user's avatar is used only when
							// artwork_url is absent; the chosen URL then fills all three image
							// sizes.
							if( sctrack.userURL == null )
								sctrack.userURL = getJSONString( juser, "avatar_url" );
						}
						// Marked as fetched because the description was read from this same
						// response.
						sctrack.descFetched = true;
						track.setArtist( sctrack.scUser );
						track.setChosenSoundCloudTrack( sctrack );
						track.getSoundCloudTracks().add( sctrack );
						track.setSource( "SoundCloud" );
						track.setPinState( Track.PINSTATE.SOUNDCLOUD );
						track.setLargeImageURL( sctrack.userURL );
						track.setMediumImageURL( sctrack.userURL );
						track.setSmallImageURL( sctrack.userURL );
						track.setPlayCount( Integer.toString( sctrack.playcount ) );
						track.setLength( sctrack.duration );
						pl.addTrackAtEnd( track );
					}
				}
			} catch( JSONException e ) {
				e.printStackTrace();
			
			}
		}
	}

	// for wrapper object JSON parsing
	static void addJSONTracksToPlaylist2( JSONObject wrapper, SCSearchType searchType, MonoPlaylist pl, String text ) {
		try {
			// The whole parse sits in one try: a missing "collection" or a bad entry ends the
			// loop, and tracks already added stay in the playlist.
			JSONArray tracks = (JSONArray) wrapper.get( "collection" );
			if( tracks == null || tracks.length() == 0 )
				return;
			for( int i = 0; i < tracks.length(); i++ ) {
				JSONObject jtracks = (JSONObject) tracks.get( i );
				if( jtracks != null ) {
					JSONObject jtrack = jtracks;
					// Chart entries wrap the track in a "track" object, whereas related-track
					// entries are tracks themselves, so only SCTRACK uses the entry directly.
					if( searchType != SCSearchType.SCTRACK )
						jtrack = getJSONObject( jtracks, "track" );
					if( jtrack != null ) {
						String title = getJSONString( jtrack, "title" );
						Track track = new Track();
						track.setTitle( title );
						track.setArtistMbid( null );
						SoundCloudTrack sctrack = new SoundCloudTrack( track, null );
						// A missing "streamable" leaves it null, and only this entry is skipped.
						sctrack.streamable = getJSONBoolean( jtrack, "streamable" );
						if( sctrack.streamable != null && sctrack.streamable ) {
							sctrack.track_id = getJSONInt( jtrack, "id" );
							sctrack.playcount = getJSONInt( jtrack, "playback_count" );
							if( sctrack.playcount == null )
								sctrack.playcount = 0;
							sctrack.duration = getJSONInt( jtrack, "duration" );
							sctrack.user_id = getJSONInt( jtrack, "user_id" );
							sctrack.streamURL = _extractStreamUrl( jtrack, "explore" );
							sctrack.waveformURL = getJSONString( jtrack, "waveform_url" );
							sctrack.cloudURL = getJSONString( jtrack, "permalink_url" );
							sctrack.userURL = getJSONString( jtrack, "artwork_url" );
							sctrack.scTitle = title;
							sctrack.description = getJSONString( jtrack, "description" );
							// Unlike the v1 parser, a missing "user" key throws here and stops
							// processing of the rest of the collection.
							JSONObject juser = (JSONObject) jtrack.get( "user" );
							if( juser != null ) {
								sctrack.scUser = getJSONString( juser, "username" );
								sctrack.username = getJSONString( juser, "permalink" );
								if( sctrack.userURL == null )
									sctrack.userURL = getJSONString( juser, "avatar_url" );
							}
							sctrack.descFetched = true;
							track.setArtist( sctrack.scUser );
							track.setChosenSoundCloudTrack( sctrack );
							track.getSoundCloudTracks().add( sctrack );
							track.setSource( "SoundCloud" );
							track.setPinState( Track.PINSTATE.SOUNDCLOUD );
							track.setLargeImageURL( sctrack.userURL );
							track.setMediumImageURL( sctrack.userURL );
							track.setSmallImageURL( sctrack.userURL );
							track.setPlayCount( Integer.toString( sctrack.playcount ) );
							track.setLength( sctrack.duration );
							pl.addTrackAtEnd( track );
						}
					}
				}
			}
		} catch( JSONException e ) {
			e.getMessage();
		}
	}

}
