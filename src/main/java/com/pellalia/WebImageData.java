/*
 * Holds a pair of image URLs, a thumbnail and a full image, and moves them between components
 * either as a JSON object or through an Android Parcel. writeToParcel and readFromParcel must keep
 * the same order, thumb then image, because parcel strings are read back by position. CREATOR
 * rebuilds an instance through the private Parcel constructor.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebImageData implements Parcelable
{
    public String thumb = null;
    public String image = null;

    public WebImageData()
    {
    }

    public WebImageData(String thumb, String image)
    {
        this.thumb = thumb;
        this.image = image;
    }

    /**
     * A null field is not stored, because JSONObject.put with a null value drops the key, so
     * readers must treat a missing key as null.
     */
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("thumb", thumb);
            json.put("image", image);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // Any exception while building from the parcel is swallowed and null is returned instead
        // of a half-read object.
        public WebImageData createFromParcel(Parcel input)
        {
            WebImageData id = null;
            try
            {
                id = new WebImageData(input);
            }
            catch (Exception e)
            {
            }
            return id;
        }

        public WebImageData[] newArray(int size)
        {
            return new WebImageData[size];
        }
    };

    public void writeToParcel(Parcel parcel, int flags)
    {
        try
        {
            parcel.writeString(thumb);
            parcel.writeString(image);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void readFromParcel(Parcel parcel)
    {
        try
        {
            thumb = parcel.readString();
            image = parcel.readString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private WebImageData(Parcel input)
    {
        readFromParcel(input);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    public int describeContents()
    {
        return 0;
    }

}
