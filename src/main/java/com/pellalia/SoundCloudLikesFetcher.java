/*
 * Loads up to 100 of a SoundCloud user's liked or uploaded tracks in the background. Each
 * streamable entry becomes a Track pinned to SoundCloud and is appended to a named playlist.
 * doInBackground pages through the v1 user endpoint 50 entries at a time, parsing each page into
 * that shared playlist. onPostExecute then hands the playlist to the owning activity's setLikes. A
 * null monoKeys means nothing is fetched.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pellalia.MonoApp.getJSONObject;
import static com.pellalia.MonoApp.getJSONString;
import static com.pellalia.MonoApp.monoKeys;

class SoundCloudLikesFetcher extends AsyncTask< Void, Void, Boolean > {
	private MonoPlaylist _pl = new MonoPlaylist("SoundCloud");
	/**
	 * "Likes" selects the favorites endpoint; any other value requests the user's own tracks. The
	 * value also goes into the list name and a provisional artist name.
	 */
	private String _type;
	private SoundCloudUserItem _user;
	private MonoSoundCloudPlaylistActivity _a;
	private ArrayList< SoundCloudTrack > _tracks;
	
	SoundCloudLikesFetcher( MonoSoundCloudPlaylistActivity a, String type, SoundCloudUserItem user ) {
		// ASyncronously pull a SoundCloud user's likes or tracks and hand them to the activity
		String listName = "SoundCloud: " + type + " of '" + user.username + "'";
		_pl.setListType( listName );
		_pl.setName( listName );
		_type = type;
		_user = user;
		_tracks = null;
		_a = a;
	}
	
	public ArrayList< SoundCloudTrack > getSoundCloudTracks() { return _tracks; }

	@Override protected Boolean doInBackground( Void... params ) {
		_getSoundCloudTracks();
		return true;
	}
	
	@Override protected void onPostExecute( Boolean result ) {
		// The playlist is handed over whether or not anything was found; only a null activity
		// stops the handover.
		if( _a != null )
			_a.setLikes( _pl );
	}
	
	private void _getSoundCloudTracks() {
		if( monoKeys == null )
			return;
		_tracks = new ArrayList< SoundCloudTrack >();
		int offset = 0;
		boolean got;
		// The loop stops on an empty or unparseable page, or after two pages: offsets 0 and 50 are
		// fetched, then offset reaches 100, capping the total at 100 entries.
		do {
			got = _getTracks( offset, 50 );
			offset += 50;
		} while( got && offset < 100 );
	}
	
	private boolean _getTracks( int offset, int limit ) {
		String url;
		if( _type.equals( "Likes" ) ) {
			url = "https://api.soundcloud.com/users/" + _user.id;
			url = url + "/favorites";
			url = url + "?client_id=" + monoKeys.soundcloud;
			url = url + "&format=json";
		} else {
			url = "https://api.soundcloud.com/users/" + _user.id;
			url = url + "/tracks.json";
			url = url + "?client_id=" + monoKeys.soundcloud;
		}
		url = url + "&offset=" + Integer.toString( offset );
		url = url + "&limit=" + Integer.toString( limit );
		String retjson = MonoContext.getJSON( url );
		try {
			JSONArray json = new JSONArray( retjson );
			addJSONTracksToPlaylist( json, _pl, _type, _user.username );
			// Any non-empty page returns true, even if all its entries were skipped, so a short
			// page still leads to the next request.
			return json.length() > 0;
		} catch( JSONException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	private static void addJSONTracksToPlaylist( JSONArray tracks, MonoPlaylist pl, String text, String username ) {
		for( int i = 0; i < tracks.length(); i++ ) {
			try {
				// Fields here are read with get and casts rather than the MonoApp helpers, so a
				// missing key or a value of another type throws and the catch drops just that
				// entry.
				JSONObject jtrack = tracks.getJSONObject( i );
				if( jtrack != null ) {
					String title = getJSONString( jtrack, "title" );
					Track track = new Track();
					// For every track that ends up in the playlist, this artist is replaced below
					// by the SoundCloud username.
					track.setArtist( "SoundCloud " + text );
					track.setTitle( title );
					track.setArtistMbid( null );
					SoundCloudTrack sctrack = new SoundCloudTrack( track, null );
					sctrack.streamable = (Boolean) jtrack.get( "streamable" );
					if( sctrack.streamable != null && sctrack.streamable ) {
						sctrack.track_id = (Integer) jtrack.get( "id" );
						Object jpc = jtrack.get( "playback_count" );
						// A JSON null play count becomes Java null and then 0, while a missing key
						// throws and skips the entry.
						sctrack.playcount = jpc == JSONObject.NULL ? null : (Integer) jpc;
						if( sctrack.playcount == null )
							sctrack.playcount = 0;						sctrack.duration = (Integer) jtrack.get( "duration" );
						sctrack.user_id = (Integer) jtrack.get( "user_id" );
						sctrack.streamURL = getJSONString( jtrack, "stream_url" );
						// The stream URL comes from stream_url alone, without the "uri" fallback
						// that _extractStreamUrl uses.
						sctrack.streamURL = sctrack.streamURL + "?client_id=" + monoKeys.soundcloud;
						sctrack.waveformURL = getJSONString( jtrack, "waveform_url" );
						sctrack.cloudURL = getJSONString( jtrack, "permalink_url" );
						sctrack.userURL = getJSONString( jtrack, "artwork_url" );
						sctrack.scTitle = title;
						// The description is not read from this response, so descFetched stays
						// false, unlike in the explore parsers.
						sctrack.descFetched = false;
						JSONObject juser = getJSONObject( jtrack, "user" );
						if( juser != null ) {
							sctrack.scUser = getJSONString( juser, "username" );
							sctrack.username = getJSONString( juser, "permalink" );
							if( sctrack.userURL == null )
								sctrack.userURL = getJSONString( juser, "avatar_url" );
						}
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
			} catch( JSONException | ClassCastException e ) {
			}
		}
	}
}
