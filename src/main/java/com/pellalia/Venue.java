/*
 * Holds one venue's fields as read from a venue search, and renders them as HTML-styled or plain
 * strings for lists, maps and sharing. It is Parcelable so it can be passed between components.
 * The writer and reader handle fields in one fixed order, and nullable boxed numbers go through
 * writeValue/readValue so null values survive. The attached RecyclerView adapter is never written
 * to the parcel.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import androidx.recyclerview.widget.RecyclerView;

class Venue implements Parcelable {
	/**
	 * An unparceled venue gets no adapter, because the adapter reference is not part of the
	 * parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Venue createFromParcel(Parcel in) {
        	Venue v = new Venue(in);
            v.setAdapter(null);
            return v;
        }

        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
	
	public String 	name;
	public Long 	id;
	public String 	skURL;
	public String 	venueURL;
	public String 	country;
	public String 	city;
	public Long 	cityId;
	public String 	metro;
	public Long 	metroId;
	public String 	metroURL;
	public String 	street;
	public String 	zip;
	public String 	address;
	public Double 	lat;
	public Double 	lon;
	
	private RecyclerView.Adapter mAdapter = null;
	
	Venue() {
	}

	public Spanned getNameText() {
		return Html.fromHtml("<b>" + name + "</b>");
	}
	
	/**
	 * The street is left out when null or empty. With street "1 Main St", city "Oslo" and country
	 * "Norway" the result is "<small>1 Main St, Oslo, Norway</small>".
	 */
	public Spanned getDisplayText() {
		String t = "";
		if(street != null && !street.isEmpty()) {
			t = "<small>" + street + ", ";
		}
		else {
			t = "<small>";
		}
		t += city + ", " + country + "</small>";
		return Html.fromHtml(t);
	}
	
	public String getMapText() {
		String ret = name + ", ";
		if(street != null && !street.isEmpty()) {
			ret += " " + street + ", ";
		}
		ret += city + ", " + country;
		return ret;
	}
	
	public String getShareText() {
		return name + ", " + city;
	}
	
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }
  
	private Venue(Parcel in) {
		readFromParcel(in);
	}
    
	public int describeContents() {
		return 0;
	}

    /**
     * The field order here must match readFromParcel exactly, metroURL included right after
     * venueURL. id is written as a primitive long, so it must be set before parceling.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeString(skURL);
        dest.writeString(venueURL);
        dest.writeString(metroURL);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeValue(cityId);
        dest.writeString(metro);
        dest.writeValue(metroId);
        dest.writeString(street);
        dest.writeString(zip);
        dest.writeString(address);
        dest.writeValue(lat);
        dest.writeValue(lon);
    }
    
    private void readFromParcel(Parcel in) {
    	name = in.readString();
    	id = in.readLong();
    	skURL = in.readString();
    	venueURL = in.readString();
    	metroURL = in.readString();
    	country = in.readString();
    	city = in.readString();
    	cityId = (Long) in.readValue(Long.class.getClassLoader());
    	metro = in.readString();
    	metroId = (Long) in.readValue(Long.class.getClassLoader());
    	street = in.readString();
    	zip = in.readString();
    	address = in.readString();
    	lat = (Double) in.readValue(Double.class.getClassLoader());
    	lon = (Double) in.readValue(Double.class.getClassLoader());
    }
}
