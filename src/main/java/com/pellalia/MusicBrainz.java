/*
 * Queries the MusicBrainz web service for artist ids, release groups and album matches, and
 * returns the parsed JSON. Every URL is built from the shared static MBSITE and fetched by
 * _getResponse. On an I/O failure, _switchMBSITE moves MBSITE to the next of three sites and
 * rewrites the URL, and the request is tried once more. Because MBSITE is global, a switch changes
 * the host for every later call until the scheduled reversion task runs.
 */
package com.pellalia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicBrainz
{
	public static String MBALT = "http://musicbrainz-mirror.eu:5000";
	public static String MBHEADPHONES = "https://musicbrainz.codeshy.com";
	public static int MBLIMIT = 100;
	public static String MBORG = "https://www.musicbrainz.org";

	/**
	 * The rotation order is MB1, MB2, MB3, then back to MB1, and _switchMBSITE finds the current
	 * site by string equality against these.
	 */
	public static String MB3 = MBHEADPHONES;
	public static String MB1 = MBORG;
	public static String MB2 = MBALT;
	public static String MBSITE = MB1;		// Initially, query against the primary site

	MusicBrainz() {}

	public static String getSite(){
		String s[] = MBSITE.split("//");
		return s!=null && s.length>1 ? s[1] : null;
	}

	public static String countString()
	{
		return "release-group-count";
	}

	/**
	 * Reads the body as UTF-8 and drops the line breaks. Read and connect timeouts are
	 * InterruptedIOException subclasses, so they are caught first and return null without
	 * switching sites. Any other IOException switches sites and retries with allowRetry false, so
	 * the recursion goes at most one level deep.
	 */
	static private String _getResponse(String loc, Boolean allowRetry)
	{
		String r = null;
		URL url = null;
		StringBuilder sb;
		try
		{
			url = new URL(loc);
			final HttpURLConnection connection;
			// The headphones site is opened as HTTPS and sent an Authorization header; the other
			// sites are opened as a plain HttpURLConnection.
			boolean isheadphones = MBSITE.equals(MBHEADPHONES);

			if (isheadphones)
				connection = (HttpsURLConnection) url.openConnection();
			else
				connection = (HttpURLConnection) url.openConnection();

			if (isheadphones)
				connection.setRequestProperty("Authorization", "Basic YOUR_CREDENTIALS");

			connection.setReadTimeout(10000);
			connection.setConnectTimeout(4000);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "com.pellalia/v2.22 ( support@app.example )");
			try
			{
				InputStream in = new BufferedInputStream(connection.getInputStream());
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				sb = new StringBuilder();
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					sb.append(inputStr);
				r = sb.toString();
				streamReader.close();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (InterruptedIOException err)
		{
			err.printStackTrace();
		}
		catch (IOException err)
		{
			if (!allowRetry)
				return null;
			r = _getResponse(_switchMBSITE(loc),false);
		}
		return r;
	}

	/**
	 * Returns a JSONObject, or null when the request failed, the body was empty or the JSON did
	 * not parse; callers cast the result directly.
	 */
	public static Object getJSON(String loc)
	{
		String r = _getResponse(loc,true);
		if (r != null && !r.isEmpty()) {
			try
			{
				Object jo = new JSONObject(r);
				return jo;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Replacing the prefix works only because loc was built from the current MBSITE. Each call
	 * starts a new Timer whose task fires once after 10000 ms.
	 */
	private static String _switchMBSITE(String loc)
	{
		if (MBSITE.equals(MB1)){
			loc=loc.replace(MB1,MB2);
			MBSITE = MB2;
		}
		else if (MBSITE.equals(MB2)){
			loc=loc.replace(MB2,MB3);
			MBSITE = MB3;
		}
		else if (MBSITE.equals(MB3)){
			loc=loc.replace(MB3,MB1);
			MBSITE = MB1;
		}
		// Ensure change is only temporal -- say 10 seconds.
		Timer timer = new Timer();
		TimerTask task = new DelayedMBSiteReversion();
		timer.schedule(task,10000L);
		return loc;
	}

	/**
	 * Example: the album Abbey Road is quoted and encoded as %22Abbey+Road%22, then %20AND%20arid:
	 * and the artist value are appended, with the artist value left unencoded.
	 */
	static JSONObject getAlbumQuery(String artistName,String albumName)
	{
		String release = MBSITE+"/ws/2/release-group?fmt=json&query=";

		String releaseName = "\""+albumName+"\"";
		try { releaseName = URLEncoder.encode(releaseName,"utf-8"); }catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		String loc = release+releaseName + "%20AND%20arid:"+artistName;
		return (JSONObject)getJSON(loc);
	}

	static JSONObject getReleases(String artistId,int offset)
	{
		String loc = buildDiscReq(artistId,offset);
		Object jo = getJSON(loc);
		if (jo !=null)
			return (JSONObject)jo;
		return null;
	}


	/**
	 * Keeps only artists whose score is exactly "100". A JSONException ends the scan and returns
	 * the ids gathered so far, so the list is never null but may be empty.
	 */
	public static List<String> getArtistIds(String artistName) {
		List<String> ids = new ArrayList<>();
		String release = MBSITE+"/ws/2/artist/?fmt=json&query=artist:";
		JSONObject article = (JSONObject)getJSON(release+DiscographyFetcher.fixArtist(MonoApp.artistMap(artistName)));
		try {
			if (article != null) {
				JSONArray ja = MonoApp.getJSONArray(article, "artists");
				if (ja != null) {
					for (int i=0;i<ja.length();++i) {
						JSONObject jo = ja.getJSONObject(i);
						String scoreStr = MonoApp.getJSONString(jo,"score");
						if (scoreStr != null && scoreStr.equals("100"))
							ids.add(MonoApp.getJSONString(jo,"id"));
					}
				}
			}
		} catch (JSONException e) {}
		return ids;
	}

	/**
	 * Fetches the first page of releases for each candidate in turn and returns the first one
	 * whose release-group-count is above zero, or null if none has any.
	 */
	public static String getArtistId(String artistName) {
		List<String> ids = getArtistIds(artistName);
		if (ids != null && ids.size() > 0) {
			for (String id : ids) {
				JSONObject releases = getReleases(id, 0);
				if (releases != null && (MonoApp.getJSONInt(releases, countString()) > 0))
					return id;
			}
		}
		return null;
	}

	private static String buildDiscReq(String artistId,int offset)
	{
		// Example: offset 0 gives .../ws/2/release-group?fmt=json&offset=0&limit=100&artist=
		// followed by the id.
		String discog = MBSITE+"/ws/2/release-group?fmt=json&offset="+offset+"&limit="+ MBLIMIT +"&artist="+artistId;
		return discog;
	}

}
