/*
 * Parcelable record of one news story's artist, source, date, title, image, link, summary and
 * author strings. It is written and read field by field in a fixed order.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;

class NewsItem implements Parcelable
{
	String artist;
	String source;
	String sourceimage;
	String sourceurl;
	
	String date;
	String title;
	String image;
	String url;
	
	String summary;
	String author;
	
	public NewsItem()
	{
	
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// -- Parcelable
	// ..........................................................................
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public NewsItem createFromParcel(Parcel source)
		{
			// Returns null instead of throwing when reading from the parcel fails.
			NewsItem item = null;
			try { item = new NewsItem(source); }
			catch (Exception e) { }
			return item;
		}
		
		@Override
		public NewsItem[] newArray(int size)
		{ return new NewsItem[size]; }
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Writes the ten strings in the order that readFromParcel reads them back. Reordering either
	 * side shifts every later field into the wrong member.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		try
		{
			dest.writeString(artist);
			dest.writeString(source);
			dest.writeString(sourceimage);
			dest.writeString(sourceurl);
			
			dest.writeString(date);
			dest.writeString(title);
			dest.writeString(image);
			dest.writeString(url);
			
			dest.writeString(summary);
			dest.writeString(author);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void readFromParcel(Parcel in)
	{
		try
		{
			artist = in.readString();
			source = in.readString();
			sourceimage = in.readString();
			sourceurl = in.readString();
			
			date = in.readString();
			title = in.readString();
			image = in.readString();
			url = in.readString();
			
			summary = in.readString();
			author = in.readString();
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private NewsItem(Parcel r)
	{
		readFromParcel(r);
	}
}
