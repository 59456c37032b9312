/*
 * Holds a Spotify category's name, ID and image URL, and makes it Parcelable so it can be passed
 * between Android components. The three strings are written and read in the same order: name, then
 * id, then imageUrl.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotifyCategory implements Parcelable {
    public String name;
    public String id;
    public String imageUrl;

    public SpotifyCategory(String name, String id, String imageUrl) {
        this.name = name;
        this.id = id;
        this.imageUrl = imageUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int f) {
        // The write order here must match the read order in readFromParcel.
        try{
            out.writeString(name);
            out.writeString(id);
            out.writeString(imageUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel returns null if reading throws.
     */
    public static final Creator CREATOR = new Creator(){
        public SpotifyCategory createFromParcel (Parcel in) {
            SpotifyCategory c = null;
            try {
                c = new SpotifyCategory(in);
            }
            catch (Exception e) {

            }
            return c;
        }

        public SpotifyCategory[] newArray(int size) {
            return new SpotifyCategory[size];
        }
    };

    private void readFromParcel(Parcel in){
        try {
            name = in.readString();
            id = in.readString();
            imageUrl = in.readString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so only CREATOR builds instances from a Parcel.
     */
    private SpotifyCategory(Parcel in){
        readFromParcel(in);
    }
}
