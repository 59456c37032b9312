/*
 * Mutable record of one query result's names, ids, path, track length and status; nothing is set
 * by default.
 */
package com.pellalia;

class QueryItem
{
	String album;
	String albumart;
	String artist;
	String date;
	String display;
	String idAlbum;
	String idArtist;
	String idTrack;
	String idPlaylist;
	String trackpath;
	int trackLength;
	String track;
	String type;
	String status;
	String disambiguation;
	public QueryItem()
	{
	}

}
