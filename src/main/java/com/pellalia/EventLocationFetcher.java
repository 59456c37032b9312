/*
 * Fetches one page of Songkick events near a latitude and longitude on a background thread and
 * passes them back to the calling MonoEventLocActivity. _getEvents builds the geo query for the
 * page and runs _parseLocationEvents. That method turns each event into an Event through
 * _parseEvent, and _addEventToList keeps only the current ones. onPostExecute either hands the
 * list and page number to the activity or shows a toast and tells the activity to reset its
 * fetching state. _getMetroAreaIds and _getID pick a Songkick metro-area id near the same
 * coordinates from a location-search response.
 */
package com.pellalia;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventLocationFetcher extends AsyncTask<Void, Void, Boolean>
{
	private MonoEventLocActivity        _act;
	private String						_location;
	private ArrayList<Event>            _eventList;
	private double						_lat;
	private double						_long;
	/**
	 * The page number is sent to Songkick and returned to the activity with the results, so the
	 * activity can tell which page arrived.
	 */
	private int							_page;
	//////////////////////////////////////////////////////////////////////////
	// GORY DETAILS
	//	There is nothing special about this other than the fact that it is
	//	asyncronous and runs in the background.

	//////////////////////////////////////////////////////////////////////////
	EventLocationFetcher(MonoEventLocActivity act, String location, double lat, double lng, int page)
	{
		_eventList			= new ArrayList<Event>();
		_page				= page;
		_location			= location;
		_lat				= lat;
		_long				= lng;
		_act				= act;
	}

	//////////////////////////////////////////////////////////////////////////
	protected Boolean doInBackground(Void...param)
	{
		return _getEvents();
	}

	//////////////////////////////////////////////////////////////////////////
	protected void onPostExecute(Boolean result)
	{
		if (result == false)
		{
			BusySpin.stop();
			String s = "No events found near " + _location;
			MonoContext.toastThis(_act, s, Toast.LENGTH_SHORT);
			// Lets the activity start another fetch after an empty or failed page.
			_act.resetFetchingEvents();
			return;
		}
		// No BusySpin.stop here; on success the activity receives the list and page directly.
		_act.setEventList(_eventList, _page);
	}

	//////////////////////////////////////////////////////////////////////////
	private void _parseLocationEvents(String json)
	{
		try
		{
			// get root element
			JSONObject jrootObject = new JSONObject(json);

			// get resultsPage element
			JSONObject jresultsPageObject = jrootObject.getJSONObject("resultsPage");

			// get results element
			JSONObject jresultsObject = jresultsPageObject.getJSONObject("results");

			// get event array
			try
			{
				JSONArray jeventArray = jresultsObject.getJSONArray("event");
				if (jeventArray == null)
					return;
				
				// for each event, get info
				for (int i = 0; i < jeventArray.length(); i++)
				{
					JSONObject jeventObject = jeventArray.getJSONObject(i);
					_parseEvent(jeventObject);
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private void _parseEvent(JSONObject jeventObject)
	{
		String sID = null, sdate = null, svenue = null, sURL = null, slocation = null, scity = null, 
				spopularity = null, sticket = null, soffer = null, sdisplayName = null, slat = null, slng = null, sartist = null, sMBID = null;

		if (jeventObject == null)
			return;
		try
		{
			// This Event is not used; the stored object is built in _addEventToList.
			Event newEvent = new Event();
	
			// get artist performance
			JSONArray jperformanceArray = MonoApp.getJSONArray(jeventObject, "performance");
			// Events without at least one performance are skipped, and only the first performer
			// becomes the event's artist.
			if (jperformanceArray == null || jperformanceArray.length() == 0)
				return;
			JSONObject jperformanceObject = jperformanceArray.getJSONObject(0);
			if (jperformanceObject == null)
				return;
			// getString throws when displayName is absent, so the whole event is skipped by the
			// catch below.
			sartist = jperformanceObject.getString("displayName");
	
			// get artist MBID
			JSONObject janistObject = MonoApp.getJSONObject(jperformanceObject, "artist");
			// An event whose first performance has no artist object is skipped entirely.
			if (janistObject == null)
				return;
			JSONArray jidentifierArray = MonoApp.getJSONArray(janistObject, "identifier");
			sURL = MonoApp.getJSONString(jeventObject, "uri");
			// The MBID comes from the artist's first identifier; when there is none it is ""
			// rather than null.
			if (jidentifierArray != null && jidentifierArray.length() > 0)
			{
				JSONObject jidentifierObject = jidentifierArray.getJSONObject(0);
				if (jidentifierObject != null)
					sMBID = MonoApp.getJSONString(jidentifierObject, "mbid");
				else
					sMBID = "";
			}
			else
				sMBID = "";
	
			// get the start date
			JSONObject jstartDateObject = MonoApp.getJSONObject(jeventObject, "start");
			if (jstartDateObject != null)
			{
				sdate = MonoApp.getJSONString(jstartDateObject, "date");
			}
			else
				sdate = "";
	
			// get the venue name
			JSONObject jvenueObject = MonoApp.getJSONObject(jeventObject, "venue");
			// A missing venue object gives empty strings for the venue name, id and uri.
			if (jvenueObject != null)
			{
				svenue = MonoApp.getJSONString(jvenueObject, "displayName");
				sdisplayName = MonoApp.getJSONString(jvenueObject, "uri");
				Integer jid = MonoApp.getJSONInt(jvenueObject, "id");
				if (jid != null)
					sID = Integer.toString(jid);
				else
					sID = "";
			}
			else
			{
				svenue = "";
				sID = "";
				sdisplayName = "";
			}
	
			// city and location
			JSONObject jlocationObject = MonoApp.getJSONObject(jeventObject, "location");
			// When a location object is present, both lat and lng are required and the event is
			// dropped if either is missing. A missing location object instead keeps the event with
			// empty coordinates.
			if (jlocationObject != null)
			{
				scity = MonoApp.getJSONString(jlocationObject, "city");
				Double jlat = MonoApp.getJSONDouble(jlocationObject, "lat");
				if (jlat == null)
					return;
				slat = Double.toString(jlat);
				Double jlng = MonoApp.getJSONDouble(jlocationObject, "lng");
				if (jlng == null)
					return;
				slng = Double.toString(jlng);
			}
			else
			{
				scity = "";
				slat = "";
				slng = "";
			}
			slocation = svenue + ", " + scity;
	
			// skip popularity and other metadata for now
			_addEventToList(sartist, sMBID, svenue, sID, scity, slocation, sdisplayName, sURL, sdate, spopularity, sticket, soffer, slat, slng);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private Boolean _getEvents()
	{
		if (MonoApp.monoKeys == null)
			return false;
		_eventList.clear();

		// For lat 51.5, lng -0.12 and page 2 this builds ...events.json?location=geo:51.5,-0.12
		// followed by the key, &page=2 and &per_page=50, so each page holds up to 50 events.
		String surl = "https://api.songkick.com/api/3.0/events.json?location=geo:" + String.valueOf(_lat) + "," + String.valueOf(_long);
		surl += "&apikey=YOUR_SONGKICK_API_KEY";
		surl += "&page=" + String.valueOf(_page) + "&per_page=50";
		String sjson = MonoContext.getJSON(surl);
		
		_parseLocationEvents(sjson);
		// True only if this page produced at least one current event.
		return (_eventList.size() != 0);
	}

	//////////////////////////////////////////////////////////////////////////
	private String _getMetroAreaIds(String json)
	{
		String metro_id = null;

		try
		{
			JSONObject jrootObject = new JSONObject(json);
			JSONObject jresultsPageObject = MonoApp.getJSONObject(jrootObject, "resultsPage");
			if (jresultsPageObject == null)
				return null;
			JSONObject jresultsObject = MonoApp.getJSONObject(jresultsPageObject, "results");
			if (jresultsObject == null)
				return null;

			// decode locations
			JSONArray jlocationArray = MonoApp.getJSONArray(jresultsObject, "location");
			if (jlocationArray == null || jlocationArray.length() == 0)
				return null;
			// get first metro area within range
			for (int i = 0; i < jlocationArray.length(); i++)
			{
				metro_id = _getID((JSONObject)jlocationArray.get(i), 2.0);
				if (metro_id != null)
					return metro_id;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return metro_id;
	}

	//////////////////////////////////////////////////////////////////////////
	private String _getID(JSONObject jlocationObject, Double radius)
	{
		String metro_id = null;
		
		if (jlocationObject == null)
			return null;
		// get metro area
		JSONObject jmetroObject = MonoApp.getJSONObject(jlocationObject, "metroArea");
		if (jmetroObject == null)
			return null;
		Double jlat = MonoApp.getJSONDouble(jmetroObject, "lat");
		Double jlng = MonoApp.getJSONDouble(jmetroObject, "lng");
		if (jlat == null || jlng == null)
			return null;
		// The check is a square box in degrees, not a distance: with _lat 51.5, a metro lat of
		// 53.4 (difference 1.9) passes and 53.6 (difference 2.1) fails; both lat and lng must
		// pass.
		if (Math.abs(_lat - jlat) > radius || Math.abs(_long - jlng) > radius)
			return null;
		Integer jmetroid = MonoApp.getJSONInt(jmetroObject, "id");
		if (jmetroid != null)
			metro_id = Integer.toString(jmetroid);
		else
			return null;
		return metro_id;
	}

	//////////////////////////////////////////////////////////////////////////
	private void _addEventToList(String artist, String mbid, String venue, String vID, String city, String location, 
								String veNURL, String eURL, String date, String popularity, String status, String ticket_price,
										String lat, String lng)
	{
		// Here the MBID goes in the third argument slot with null in the second, the reverse of
		// EventFetcher.
		Event	newEvent = new Event(artist, null, mbid, venue, vID, city, location, veNURL, eURL, 
									 date, popularity, status, ticket_price, lat, lng);
		if (newEvent.eventDate() == null)
			return;
		Calendar eCal = Calendar.getInstance();
		eCal.setTime(newEvent.eventDate());
		
		Calendar cCal = Calendar.getInstance();
		// Same cutoff as EventFetcher: events dated after this moment minus one day are kept, so
		// today's events stay and anything two or more days old is dropped.
		cCal.add(Calendar.DATE, -1);
		
		if (eCal.after(cCal))
			_eventList.add(newEvent);
	}
}
