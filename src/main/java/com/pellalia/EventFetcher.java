/*
 * Looks up an artist's upcoming Songkick events on a background thread and opens the event screen
 * when any are found. _getEvents resolves an MBID through MusicBrainz when none was given, falls
 * back to a Songkick name search for the artist id, then fetches that artist's calendar. Each
 * calendar entry passes through _parseSongkickEvent and the date filter in _addEventToList into
 * _eventList. onPostExecute then runs on the UI thread and hands the list to the next activity
 * through MonoApp.cacheEvents, or shows a toast when nothing survived.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventFetcher extends AsyncTask<Void, Void, Boolean>
{
	private Activity                    _activity;
	private ArrayList<Event>            _eventList;
	private String                      _artist;
	private String                      _mbid;
	//////////////////////////////////////////////////////////////////////////
	// GORY DETAILS
	//	There is nothing special about this other than the fact that it is
	//	asyncronous and runs in the background.

	//////////////////////////////////////////////////////////////////////////
	EventFetcher(Activity a, String artist, String mbid)
	{
		_eventList			= new ArrayList<Event>();
		_activity			= a;
		// The tidied name is used for the MusicBrainz lookup, the Songkick search, the toast text
		// and the intent extra.
		_artist				= MonoApp.artistTidyName(artist);
		_mbid				= mbid;
	}

	//////////////////////////////////////////////////////////////////////////
	protected Boolean doInBackground(Void...param)
	{
		// Runs on the worker thread; network and parsing happen here, and only the Boolean reaches
		// the UI thread.
		return _getEvents(_artist);
	}

	//////////////////////////////////////////////////////////////////////////
	protected void onPostExecute(Boolean result)
	{
		// False covers a missing key set, a failed artist lookup and a calendar with no current
		// events; all of these show the same toast.
		if (result == false)
		{
			BusySpin.stop();
			String s = "No events found for " + _artist;
			MonoContext.toastThis(_activity, s, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(_activity, MonoEventActivity.class);
		intent.putExtra("artist", _artist);
		// This may be an MBID that _getEvents obtained from MusicBrainz rather than the one passed
		// to the constructor.
		intent.putExtra("mbid", _mbid);
		// The list travels through this shared static field rather than the intent, so it must be
		// set before startActivity.
		MonoApp.cacheEvents			= _eventList;
		BusySpin.stop();
		_activity.startActivity(intent);
	}

	//////////////////////////////////////////////////////////////////////////
	private String _getSongkickID(String json)
	{
		try
		{
			// Walks resultsPage, then results, then artist[0].id, and returns null as soon as any
			// level is missing; malformed text is caught below and also yields null.
			JSONObject jrootObject = new JSONObject(json);
			JSONObject jresultsPageObject = MonoApp.getJSONObject(jrootObject, "resultsPage");
			if (jresultsPageObject == null)
				return null;
			JSONObject jresultsObject = MonoApp.getJSONObject(jresultsPageObject, "results");
			if (jresultsObject == null)
				return null;

			// decode artists
			try {
				JSONArray jartistArray = MonoApp.getJSONArray(jresultsObject, "artist");
				if (jartistArray == null || jartistArray.length() < 1)
					return null;
				// Only the first search match is taken, so the result depends on Songkick's
				// ranking of the name search.
				JSONObject jartistObject = jartistArray.getJSONObject(0);
				if (jartistObject == null)
					return null;
				Integer jid = MonoApp.getJSONInt(jartistObject, "id");
				if (jid != null)
					return Integer.toString(jid);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	//////////////////////////////////////////////////////////////////////////
	private void _parseSongkickArtistEvents(String json)
	{
		try
		{
			JSONObject jrootObject = new JSONObject(json);
			JSONObject jresultsPageObject = MonoApp.getJSONObject(jrootObject, "resultsPage");
			JSONObject jresultsObject = MonoApp.getJSONObject(jresultsPageObject, "results");

			// decode events
			try
			{
				// A calendar with no "event" array leaves _eventList empty, which _getEvents
				// reports as false.
				JSONArray jeventArray = MonoApp.getJSONArray(jresultsObject, "event");
				if (jeventArray == null)
					return;
				// for each event, get info
				for (int i = 0; i < jeventArray.length(); i++)
				{
					JSONObject jeventObject = jeventArray.getJSONObject(i);
					// Each event appends to _eventList itself through _parseSongkickEvent, so
					// nothing is returned here.
					_parseSongkickEvent(jeventObject);
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private void _parseSongkickEvent(JSONObject jeventObject)
	{
		// Popularity, ticket and offer are never filled and reach Event as null.
		String sID = null, sdate = null, svenue = null, sURL = null, slocation = null, scity = null, spopularity = null, sticket = null, soffer = null, sdisplayName = null, slat = null, slng = null;

		if (jeventObject == null)
			return;

		// get url
		sURL = MonoApp.getJSONString(jeventObject, "uri");
		
		// get the start date
		JSONObject jstartDateObject = MonoApp.getJSONObject(jeventObject, "start");
		if (jstartDateObject != null)
			sdate = MonoApp.getJSONString(jstartDateObject, "date");
		else
			sdate = "";

		// get the venue name
		JSONObject jvenueObject = MonoApp.getJSONObject(jeventObject, "venue");
		if (jvenueObject != null)
		{
			svenue = MonoApp.getJSONString(jvenueObject, "displayName");
			// The venue's uri, not its name, goes into this variable and is passed on in the
			// venue-URL position.
			sdisplayName = MonoApp.getJSONString(jvenueObject, "uri");
			Integer jid = MonoApp.getJSONInt(jvenueObject, "id");
			if (jid != null)
				sID = Integer.toString(jid);
			else
				sID = "";
		}
		else
		{
			// A missing venue object gives empty strings rather than nulls, so later string joins
			// do not see null from this branch.
			svenue = "";
			sdisplayName = "";
			sID = "";
		}

		// city and location
		JSONObject jlocationObject = MonoApp.getJSONObject(jeventObject, "location");
		if (jlocationObject != null)
		{
			scity = MonoApp.getJSONString(jlocationObject, "city");
			Double jlat = MonoApp.getJSONDouble(jlocationObject, "lat");
			if (jlat != null)
				slat = jlat.toString();
			else
				slat = "";
			Double jlng = MonoApp.getJSONDouble(jlocationObject, "lng");
			if (jlng != null)
				slng = jlng.toString();
			else
				slng = "";
		}
		else
		{
			scity = "";
			slat = "";
			slng = "";
		}
		// Joins venue and city, e.g. venue "Roundhouse" and city "London" give "Roundhouse,
		// London"; with no venue and no location object the result is ", ".
		slocation = svenue + ", " + scity;

		// skip popularity and other metadata for now
		_addEventToList(_artist, _mbid, svenue, sID, scity, slocation, sdisplayName, sURL, sdate, spopularity, sticket, soffer, slat, slng);
	}

	//////////////////////////////////////////////////////////////////////////
	private String _fixArtist(String name)
	{
		String s = null;
		try {
			s = URLEncoder.encode(name.replaceAll(" ", "%20"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	//////////////////////////////////////////////////////////////////////////
	private Boolean _getEvents(String artist)
	{
		// Without the key set no request is attempted.
		if (MonoApp.monoKeys == null)
			return false;
		// Clearing first means a rerun of the same task object starts from an empty list.
		_eventList.clear();

		// try to fetch MBID from MusicBrainz first
		if (_mbid == null || _mbid.isEmpty())
			_mbid = MusicBrainz.getArtistId(_artist);
		String surl = null;
		if (_mbid != null)
		{
			surl = "https://api.songkick.com/api/3.0/artists/mbid:" + _mbid + "/calendar.json?apikey=YOUR_SONGKICK_API_KEY";
		}
		else
		{
			// no MBID, so look up the Songkick artist ID by name
			String sjson = MonoContext.getJSON("https://api.songkick.com/api/3.0/search/artists.json?query=" + Uri.encode(_artist) + "&apikey=YOUR_SONGKICK_API_KEY");
			// The name is percent-encoded in the query; a null or empty id ends the fetch with
			// false.
			String sid = _getSongkickID(sjson);
			if (sid == null || sid.isEmpty())
				return false;
			surl = "https://api.songkick.com/api/3.0/artists/" + sid + "/calendar.json?apikey=YOUR_SONGKICK_API_KEY";
		}

		// go get something from Songkick
		if (surl != null)
		{
			String sjson = MonoContext.getJSON(surl);
			_parseSongkickArtistEvents(sjson);
		}

		// True only if at least one event passed the date filter in _addEventToList.
		return (_eventList.size() != 0);
	}

	//////////////////////////////////////////////////////////////////////////
	private void _addEventToList(String artist, String mbid, String venue, String vID, String city, String location, 
								String veNURL, String eURL, String date, String popularity, String status, String ticket_price,
										String lat, String lng)
	{
		// The MBID is passed in the second argument slot with null in the third;
		// EventLocationFetcher uses the opposite order.
		Event	newEvent = new Event(artist, mbid, null, venue, vID, city, location, veNURL, eURL, 
									 date, popularity, status, ticket_price, lat, lng);
		// Entries whose date Event could not turn into a Date are dropped.
		if (newEvent.eventDate() == null)
			return;
		Calendar eCal = Calendar.getInstance();
		eCal.setTime(newEvent.eventDate());
		
		Calendar cCal = Calendar.getInstance();
		// The cutoff is this moment minus one day, so events dated today are kept: at 15:00 on the
		// 10th, an event on the 10th at 00:00 passes, while one on the 9th at 00:00 is before the
		// cutoff of 15:00 on the 9th and is dropped.
		cCal.add(Calendar.DATE, -1);
		
		if (eCal.after(cCal))
			_eventList.add(newEvent);
	}
}
