/*
 * Serializable record for one track entry, holding ids, artist, title, file and location fields.
 * getMSID returns the numeric msID as text, or null when it is unset.
 */
package com.pellalia;

import java.io.Serializable;

public class MSEntry implements Serializable
    {
    public String artID;
    public String artPath;
    public Integer msID;
    public String artist;
    public Integer albumID;
    public String title;
    public String trackFile;
    public String location;
    public String filetype;
    public String trackDir;
    public String trackID;

    MSEntry ()
        {
        }

    public String getMSID()
        {
        return (msID != null ? msID.toString() : null);
        }
    }
