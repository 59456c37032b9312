/*
 * Holds one video's data, including artist, track, id, image URLs, description and duration, and
 * passes between components as a Parcelable. writeToParcel and readFromParcel must handle the
 * fields in the same order, with dataFetched carried as a one-element boolean array. Display
 * helpers build HTML strings from the fields and fall back to other values when an image or
 * description is missing.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

class MonoVideo implements Parcelable {
	private String artist;
	private String track;
	private String id;
	private String mbid;
	private String vURL;
	private String desc;
	private String mediumImageURL;
	private String largeImageURL;
	private String uploader;
	private String author;
	private String duration;
	private String title;
	private Boolean dataFetched;
	private int trackPos;
    MonoVideo(String artist, String track, String id, String mbid ){
		this.artist = artist;
		this.track = track;
		this.id = id;
		this.mbid = mbid;
		// trackPos starts at -1 until it is set, and desc starts empty so getDisplayText and
		// getDesc2 do not meet a null description after construction.
		this.trackPos = -1;
		this.dataFetched = false;
		desc = "";
		mediumImageURL = null;
		largeImageURL = null;
		uploader = null;
		duration = null;
		title = null;
	}
	public void setDataFetched(Boolean fetch){dataFetched = fetch;}
    public Boolean getDataFetched(){return dataFetched;}
    public Boolean hasID(){
        Boolean ret = false;
        // A null id, an empty id, or the literal text "null" all count as having no id.
        if((id != null)&&(!id.isEmpty())&&(!id.equals("null"))){
            ret = true;
        }
        return ret;
    }
	public void setDesc(String val){desc=val;}
	public void setAuthor(String val){author=val;}
	public String getAuthor(){return author;}
	public void setUploader(String val){uploader=val;}
	public String getUploader(){return uploader;}
	public void setDuration(String val){duration=val;}
	public String getDuration(){return duration;}
	public void setTitle(String val){title=val;}
	public String getTitle(){return title;}
	public String getLargeImageURL(){
		// Falls back to the medium URL, which may itself be null.
		if(largeImageURL != null){
			return largeImageURL;
		} else {
			return getMediumImageURL();
		}
	}
	public String getMediumImageURL(){
		return mediumImageURL;
	}
	public void setMediumImageURL(String url){
		mediumImageURL = url;
	}
	public void setLargeImageURL(String url){
		largeImageURL = url;
	}
	public Spanned getDisplayText(){
		String txt;
		// An empty description shows artist:track with the id in small italics; otherwise the
		// description alone is rendered as HTML.
		if(desc.isEmpty()) {
            txt = String.format("%s:%s<br></br><small><i>%s</i></small>", artist, track, id);
		} else {
			txt = desc;
		}
		return Html.fromHtml(txt);
	}
	public boolean isDomainBlocked(){
        return false;
	}
	private MonoVideo(Parcel in){
		readFromParcel(in);
	}
	@Override
	public int describeContents(){
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(artist);
		dest.writeString(author);
		dest.writeString(track);
		dest.writeString(id);
		dest.writeString(vURL);
		dest.writeString(mbid);
		dest.writeString(desc);
		dest.writeString(mediumImageURL);
		dest.writeString(largeImageURL);
		dest.writeString(uploader);
		dest.writeString(duration);
		dest.writeString(title);
		// dataFetched must be non-null here because it is unboxed into the array.
		boolean[] aa = new boolean[1];
		aa[0] = dataFetched;
		dest.writeBooleanArray(aa);
		dest.writeInt(trackPos);
	}

	/**
	 * Reads must follow writeToParcel field by field, so a change to one method needs the same
	 * change in the other.
	 */
	private void readFromParcel(Parcel in) {
		artist = in.readString();
		author = in.readString();
		track = in.readString();
		id = in.readString();
		vURL = in.readString();
		mbid = in.readString();
		desc = in.readString();
		mediumImageURL = in.readString();
		largeImageURL = in.readString();
		uploader = in.readString();
		duration = in.readString();
		title = in.readString();
		boolean[] aa = new boolean[1];
		in.readBooleanArray(aa);
		dataFetched = aa[0];
		trackPos = in.readInt();
	}
	/**
	 * Used by the platform to rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
        public MonoVideo createFromParcel(Parcel source) {
            return new MonoVideo(source);
		}

		@Override
		public MonoVideo[] newArray(int size) {
			return new MonoVideo[size];
		}
	};
	public int getTrackPos(){
		return trackPos;
	}
	public void setTrackPos(int val){
		trackPos = val;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getTrack() {
		return track;
	}
	public String getID(){
		return id;
	}
	public String getMbid(){
		return mbid;
	}
	public String getDesc(){
		return desc;
	}
	public void setVURL(String url){
		vURL = url;
	}
    public String getVURL(){
        return vURL;
    }
    public String getDesc2(){
        // A description longer than 1024 characters is cut to its first 1024, followed by five
        // dots, so 1500 characters become 1024 plus ".....". A null title is rendered as the text
        // "null" by string concatenation.
        return title + "<br></br><small><i>" + ((desc.length() > 1024) ? desc.substring(0,1024) + "....." : desc) + "</i></small>";
    }
    public int getDurationInt(){
        // A null or empty duration gives 0; any other value is parsed as a decimal int, and
        // non-numeric text throws NumberFormatException.
        return ((duration == null)||(duration.isEmpty())) ? 0 : Integer.parseInt(duration);
    }
    public String getTitle2(){
        return "<b>" + artist + "</b><br>" + track;
    }
}
