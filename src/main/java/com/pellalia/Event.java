/*
 * Holds one concert listing as strings and builds the texts shown for it. The display methods
 * start from eventDate, which parses the stored yyyy-MM-dd string, and _eventDateTxt, which
 * reformats it. Lists get HTML-styled Spanned text, while sharing and plain views get plain
 * strings. The type is Parcelable: writeToParcel and readFromParcel move the same fifteen strings
 * in the same order. The attached adapter, which setImageURL refreshes, stays out of the parcel.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Event implements Parcelable {

    private String _artist;
    private String _mbid;
    private String _title;
    private String _venue;
    private String _venueId;
    private String _city;
    private String _fullAddress;
    private String _venueURL;
    private String _eventURL;
    private String _smallImageURL;
    private String _mediumImageURL;
    private String _largeImageURL;
    private String _eventDate;
    private String _lat;
    private String _lon;
    /**
     * Optional list adapter refreshed when the small image URL changes; never written to the
     * parcel.
     */
    private RecyclerView.Adapter _adapter;

    Event() {
        _adapter=null;
    }

    Event(final String artist, final String mbid,
                 final String title,
          final String venue, final String venueId,
          final String city, final String fullAddress, final String venueURL, final String eventURL,
          final String eventDate, final String sImageURL, final String mImageURL,
          final String lImageURL, final String lat, final String lon) {

        _artist = artist;
        _mbid=mbid;
        _title = title;
        _venue = venue;
        _venueId = venueId;
        _city = city;
        _fullAddress = fullAddress;
        _venueURL = venueURL;
        _eventURL = eventURL;
        _eventDate = eventDate;
        _smallImageURL = sImageURL;
        _mediumImageURL = mImageURL;
        _largeImageURL = lImageURL;
        _lat=lat;
        _lon=lon;
        _adapter=null;
    }

    String eventName() {
        return _artist +" Concert";
    }

    String location() {
        return _venue +", "+ _city;
    }

    public String getArtist() {
        return _artist;
    }

    public String getMbid() {
        return _mbid;
    }

    public String getTitle() {
        return _title;
    }

    public String getLat() {
    return _lat;
  }

    public String getLon() {
        return _lon;
    }

    public String getVenue() {

        return _venue;
    }

    public String getVenueId() {
        return _venueId;
    }

    public String getVenueURL() {

        return _venueURL;
    }

    public String getEventURL() {

        return _eventURL;
    }

    public String getFullAddress() {

        return _fullAddress;
    }
	
	/**
	 * Parses with the app's configured locale; returns null for a missing or empty string, and
	 * also null when parsing fails.
	 */
	Date eventDate() {
        SimpleDateFormat sdf;
        Locale locale;
        locale = MonoApp.getApp().getResources().getConfiguration().locale;

        sdf = new SimpleDateFormat("yyyy-MM-dd", locale);

        Date eventDate = null;
        if(_eventDate==null || _eventDate.isEmpty()) {
            return null;
        }
        try {
            eventDate=sdf.parse(_eventDate);
        }
        catch(ParseException e){
            e.printStackTrace();
        }
        return eventDate;
    }

    /**
     * Reformats with the default locale, so 2014-07-05 becomes Sat, 05 Jul 2014 in English.
     */
    private String _eventDateTxt() {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy");
        return sdf.format(eventDate());
    }

    public Spanned getDisplayText() {

        String temp;
        // <br></br> breaks lines in Html.fromHtml output; the city is set small and italic on the
        // third line.
        temp=_eventDateTxt()+"<br></br>";
        temp+=_venue+"<br></br>";
        temp+="<small><i>"+_city +"</i></small>";
        return Html.fromHtml(temp);
    }

    public Spanned getArtistDisplayText() {
        // Names longer than 30 characters are cut to their first 30 and marked with " ...".
        int artLen=30;
        String artShort=_artist;
        if(artShort.length()>artLen){
            artShort=artShort.substring(0, artLen) +" ...";
        }
        String temp="<b>"+artShort+"</b>";
        return Html.fromHtml(temp);
    }

    public Spanned getDetailsDisplayText() {

        String temp;
        temp=_eventDateTxt()+"<br></br><i>";
        temp+=getVenueString()+"</i></small>";
        // The <small> opened here is closed at the end of temp, so the whole date and venue text
        // is small.
        return Html.fromHtml("<small>"+temp);
    }

    public String getVenueString() {
        // Only the city text before its first comma is kept: venue Town Hall with city Leeds, UK
        // gives Town Hall, Leeds.
        return _venue+", "+_city.split(",")[0];
    }

    public String getShareText() {

        return _eventDateTxt()+", "+_venue+", "+_city;
    }

    public String getPlainDisplayText() {

        String temp;
        temp=_eventDateTxt()+"\n";
        temp+=_venue+"\n";
        temp+= _city +"\n";
        temp+=_eventURL;
        return temp;
    }

    public String getSmallImageURL() {
        return _smallImageURL;
    }

    public String getMediumImageURL() {
        return _mediumImageURL;
    }

    /**
     * Falls back from large to medium to small, so null comes back only when all three are null.
     */
    public String getLargeImageURL() {
        String temp;
        temp=_largeImageURL;
        if(temp==null) {
            temp=_mediumImageURL;
            if(temp==null) {
                temp=_smallImageURL;
            }
        }
        return temp;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        _adapter = adapter;
    }

    /**
     * Notifying the adapter makes bound rows redraw with the new image URL.
     */
    public void setImageURL(String imageURL) {
        _smallImageURL = imageURL;
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Raw Creator that rebuilds an Event through the private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        @Override
        public Event createFromParcel(Parcel in) {
            Event v=new Event(in);
            // The adapter is not part of the parcel
            v._adapter=null;
            return v;
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private Event(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly, since a Parcel is read back by
        // position; a new field must be added to both at the same place.
        dest.writeString(_artist);
        dest.writeString(_mbid);
        dest.writeString(_title);
        dest.writeString(_venue);
        dest.writeString(_venueId);
        dest.writeString(_city);
        dest.writeString(_fullAddress);
        dest.writeString(_venueURL);
        dest.writeString(_eventURL);
        dest.writeString(_eventDate);
        dest.writeString(_smallImageURL);
        dest.writeString(_mediumImageURL);
        dest.writeString(_largeImageURL);
        dest.writeString(_lat);
        dest.writeString(_lon);
    }

    private void readFromParcel(final Parcel src) {
        _artist=src.readString();
        _mbid=src.readString();
        _title=src.readString();
        _venue=src.readString();
        _venueId=src.readString();
        _city=src.readString();
        _fullAddress=src.readString();
        _venueURL=src.readString();
        _eventURL=src.readString();
        _eventDate=src.readString();
        _smallImageURL=src.readString();
        _mediumImageURL=src.readString();
        _largeImageURL=src.readString();
        _lat=src.readString();
        _lon=src.readString();
    }
}
