/*
 * Holds the SoundCloud data found for one track, next to the artist, title and artist mbid copied
 * from the source Track, and carries it between Android components as a Parcelable. writeToParcel
 * and readFromParcel handle the fields in one fixed order, so the CREATOR's createFromParcel can
 * rebuild the object from a parcel. Two renderers turn the SoundCloud title, user, playcount and
 * description into HTML: getDisplayTxt feeds getDisplayText's Spanned, and getChromecastText
 * returns a version built from styled paragraphs.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.text.NumberFormat;

//
// SoundCloudTrack is a Parcelable object holding the SoundCloud data found
// for a Track (artist, title and mbid come from the Track itself)

class SoundCloudTrack implements Parcelable {
	
	/**
	 * artist, title and mbid are copied from the Track by the two-argument constructor; the sc*
	 * fields and the rest are filled from SoundCloud JSON by the fetchers.
	 */
	String artist;
	String mbid;
	String title;
	String scTitle; // from SoundCloud
	String scUser;
	String description;
	/**
	 * These four Integers are unboxed by writeToParcel, so they must be non-null when the object
	 * is parcelled; _initNums starts them at zero.
	 */
	Integer user_id;
	Integer duration;
	Integer track_id;
	Integer playcount;
	Boolean streamable;
	/**
	 * SoundCloudTrackInfoFetcher sets this to true when it stores a description.
	 */
	Boolean descFetched;
    String imageURL;
    String streamURL;
    String waveformURL;
    String userURL;
    String cloudURL;
    String username;
	
	public SoundCloudTrack()
	{
        _initNums();
        descFetched = false;
	}
	
	SoundCloudTrack(Track t, String track_id)
	{
		artist = t.getArtist();
		title = t.getTitle();
		mbid = t.getArtistMbid();
		descFetched = false;
		_initNums();
        // The id arrives as text, and the literal "null" is treated the same as a missing id, so
        // track_id stays 0. For example "12345" becomes 12345; text that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        if (track_id != null && !track_id.equals("null"))
            this.track_id = Integer.valueOf(track_id);
	}
	
	/**
	 * Zero and false defaults let writeToParcel unbox every number and flag without a null check.
	 */
	private void _initNums() {
        user_id = 0;
        duration = 0;
        track_id = 0;
        playcount = 0;
        streamable = false;
	}
	
    private SoundCloudTrack(Parcel p) {
    	readFromParcel(p);
    }
    
    public Integer getID() { return track_id; }
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel line for line, because a Parcel has no
		// field names.
		try {
		    dest.writeString(artist);
		    dest.writeString(mbid);
		    dest.writeString(title);
		    dest.writeString(scTitle);
		    dest.writeString(scUser);
		    dest.writeString(description);
		    dest.writeInt(user_id);
		    dest.writeInt(duration);
		    dest.writeInt(track_id);
            // playcount alone is written as 0 when it is null; user_id, duration and track_id are
            // unboxed directly.
            if (playcount == null)
                dest.writeInt(0);
            else
                dest.writeInt(playcount);
	        // Each flag is written as a one-element array, so the reader must pass an array of
	        // exactly that length.
	        dest.writeBooleanArray(new boolean[] { streamable });
	        dest.writeBooleanArray(new boolean[] { descFetched });
	        dest.writeString(imageURL);
	        dest.writeString(userURL);
	        dest.writeString(waveformURL);
	        dest.writeString(streamURL);
	        dest.writeString(cloudURL);
	        dest.writeString(username);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
    private void readFromParcel(Parcel p) {
    	try {
	    	artist = p.readString();
	    	mbid = p.readString();
	    	title = p.readString();
	    	scTitle = p.readString();
	    	scUser = p.readString();
	    	description = p.readString();
	    	user_id = p.readInt();
	    	duration = p.readInt();
	    	track_id = p.readInt();
	    	playcount = p.readInt();
	        // readBooleanArray needs an array whose length equals the length that was written (1
	        // here), or it throws.
	        boolean[] bools = new boolean[1];
	    	p.readBooleanArray(bools);
	    	streamable = bools[0];
	        bools = new boolean[1];
	    	p.readBooleanArray(bools);
	    	descFetched = bools[0];
	    	imageURL = p.readString();
	    	userURL = p.readString();
	    	waveformURL = p.readString();
	    	streamURL = p.readString();
	    	cloudURL = p.readString();
	    	username = p.readString();
    	} catch (Exception e) { e.printStackTrace(); }
    }
   
    // HTML display text: title, creator, playcount and description
    public String getDisplayTxt() {
		// _html turns a null field into the text "null" before escaping, so a missing description
		// shows as "null" here.
		String t = _html(scTitle) + "<br></br><small>";
		t += "<i> Created by '" + _html(scUser) + "'</i><br></br>";
		// The integer format uses the default locale's grouping, so 12345 shows as "12,345" in an
		// English locale.
		t += "Playcount: " + NumberFormat.getIntegerInstance().format(playcount);
		t += "<br></br>" + _html(description);
		return t;
    }

    /**
     * String.valueOf maps null to "null", and htmlEncode escapes <, >, & and quotes, so SoundCloud
     * text cannot add markup.
     */
    private static String _html(String s) {
    	return TextUtils.htmlEncode(String.valueOf(s));
    }
    	
    public Spanned getDisplayText() {
    	return Html.fromHtml(getDisplayTxt());
    }
    
    /**
     * Android finds this creator by the field name CREATOR when it unparcels the class.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public SoundCloudTrack createFromParcel(Parcel in) {
            return new SoundCloudTrack(in);
        }

        @Override
        public SoundCloudTrack[] newArray(int size) {
            return new SoundCloudTrack[size];
        }

    };
    
	public String getChromecastText() {
		String t = "";
		// This changes the stored field itself: a null or "null" description stays "" after the
		// call, and later getDisplayTxt output sees that value.
		if (description == null || description.equals("null"))
			description = "";
		t = "<p style=\"line-height:110%; margin-top:0px; margin-bottom:0px\">" + _html(scTitle) + "</p>";
		// These empty paragraphs with a 1% line height act as small vertical spacers between
		// blocks.
		t += "<p style=\"line-height:1%; margin-top:0px; margin-bottom:0px\"> </p>";
		t += "<small>";
		t += "<p style=\"line-height:110%; margin-top:10px; margin-bottom:0px\"><i>Created by '" + _html(scUser) + "'</i></p>";
		t += "</small>";
		t += "<p style=\"line-height:1%; margin-top:0px; margin-bottom:0px\"> </p>";
		t += "<small><small>";
		t += "<p style=\"line-height:110%; margin-top:5px; margin-bottom:12px\">Playcount: " + NumberFormat.getIntegerInstance().format(playcount) + "</p>";
		t += "<p style=\"line-height:115%\"><i>" + _html(description) + "</i></p>";
		t += "</small></small>";
		return t;
	}



}
