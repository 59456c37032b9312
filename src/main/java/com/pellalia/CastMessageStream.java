/*
 * Exchanges JSON strings with a cast receiver. Incoming messages are dispatched on their "event"
 * field, and outgoing messages are JSON objects whose "command" field names the action. Each play
 * method fills in the media details and the sender alias and attaches a multi-line msg2others
 * notice through _addMsgToOthers. It sends the object and then calls
 * MonoClientService.dummyRemotePlay so the local cast display shows the same item. Pause and
 * resume methods send a bare command with no other fields. The class keeps no state between calls;
 * every message is built fresh.
 */
package com.pellalia;

import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class CastMessageStream implements Cast.MessageReceivedCallback
{
    private static final String TAG = CastMessageStream.class.getSimpleName();


    @Override
    public void onMessageReceived( CastDevice castDevice, String namespace, String message )
    {
        try
        {
            // A message that is not JSON or lacks a string "event" throws JSONException, which is
            // printed and otherwise ignored; unknown event names are ignored as well.
            JSONObject jsonObject = new JSONObject( message );
            String event = jsonObject.getString( "event" );
            if( event.equals( "end" ) )
            {
                // An "end" event tells the current track player that its track finished; nothing
                // happens when no player exists.
                TrackPlayer tp = MonoApp.getTrackPlayer();
                if( tp != null )
                    tp.notifyTrackEnded();
            }
            else if( event.equals( "remotestop" ) )
            {
                // The whole parsed object is passed on, so the handler can read any extra fields
                // the receiver sent.
                MonoApp.remoteChromecastStop( jsonObject );
            }
            else if( event.equals( "message" ) )
            {
                String args = jsonObject.getString( "text" );
                MonoContext.toastThis( MonoApp.getApp(), args, Toast.LENGTH_SHORT );
            }
            else if( event.equals( "unstarted" ) )
            {
                // nothing to do
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }

    void close()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "close" );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        // The object is sent even if a put failed, carrying whatever fields were added before the
        // exception; every sender below follows the same pattern.
        sendMessage( obj );
    }

    public void setUser( String user )
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "setUser" );
            obj.put( "user", user );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );
    }

    public void setVolume( double vol )
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "setVolume" );
            // The volume is sent as a JSON number exactly as passed; no range is enforced here.
            obj.put( "volume", vol );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );
    }

    void playMediaFile( Track track )
    {
        if( track == null )
            return;

        // imageUrl stays null if encoding fails. In that case no "images" field is sent and the
        // local display update gets a null image.
        String imageUrl = null;
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "playMediaFile" );
            obj.put( "user", MonoApp.getAlias() );
            obj.put( "source", "MediaStore" );
            obj.put( "artist", track.getArtist() );
            obj.put( "title", track.getTitle() );
            obj.put( "mbid", track.getArtistMbid() );
            // SubsonicLocal tracks send their image URL as is, others go through the local server
            if( track.getSource().equals( "SubsonicLocal" ) )
            {
                imageUrl = track.getLargeImageURL();
                obj.put( "images", imageUrl );
            }
            else
            {
                try
                {
                    // For non-SubsonicLocal sources, the large image URL is passed through
                    // MonoWebServer.handOut and the returned value is URL-encoded. It then becomes
                    // an image query on port 8089 of this device's local IP, so the receiver
                    // fetches the image from the app's own web server.
                    imageUrl = "http://" + MonoApp.getApp().getLocalIpAddress()
                               + ":8089?image="
                               + URLEncoder.encode( MonoWebServer.handOut( track.getLargeImageURL() ), "UTF-8" );
                    obj.put( "images", imageUrl );
                }
                catch( UnsupportedEncodingException e )
                {
                    e.getMessage();
                }
            }
            // The audio is also served from port 8089, identified by the track's MediaStore id in
            // the path query.
            obj.put( "path", "http://" + MonoApp.getApp().getLocalIpAddress() + ":8089?path=" + track.getIdMediaStore() );

            _addMsgToOthers( obj, track.getArtist(), track.getTitle() );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );

        // we also need to update the display on the local cast device
        MonoClientService.dummyRemotePlay( imageUrl, track.getArtist(), track.getTitle() );
    }

    void playSoundCloud( SoundCloudTrack sct )
    {
        if( sct == null )
            return;

        JSONObject obj = new JSONObject();
        try
        {
            // Splitting on a literal question mark drops the query string, so a URL of the form
            // base?params leaves just base in urls[0]. streamURL must be non-null, because split
            // is called on it directly.
            String[] urls = sct.streamURL.split( "\\?" );

            obj.put( "command", "playSoundCloud" );
            // The numeric track id is sent as a string.
            obj.put( "id", String.valueOf( sct.track_id ) );
            obj.put( "url", urls[ 0 ] );
            obj.put( "user", MonoApp.getAlias() );
            obj.put( "info", sct.getChromecastText() );
            obj.put( "source", "SoundCloud" );
            obj.put( "artist", sct.artist );
            obj.put( "title", sct.title );
            obj.put( "mbid", sct.mbid );

            _addMsgToOthers( obj, sct.artist, sct.title );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        // After this send, the local display is updated with sct.userURL and sct.scUser in the
        // image and artist slots, where the other play methods pass the item's image and artist.
        sendMessage( obj );

        // we also need to update the display on the local cast device
        MonoClientService.dummyRemotePlay( sct.userURL, sct.scUser, sct.title );
    }

    void playFanburst( Track track )
    {
        if( track == null )
            return;

        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "playFanburst" );
            // The Fanburst id travels as the path, and the image URL is passed straight through
            // rather than via the local server.
            obj.put( "path", track.getIdFanburst() );
            obj.put( "user", MonoApp.getAlias() );
            obj.put( "source", "Fanburst" );
            obj.put( "artist", track.getArtist() );
            obj.put( "title", track.getTitle() );
            obj.put( "mbid", track.getArtistMbid() );
            obj.put( "images", track.getLargeImageURL() );

            _addMsgToOthers( obj, track.getArtist(), track.getTitle() );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );

        // we also need to update the display on the local cast device
            MonoClientService.dummyRemotePlay( track.getLargeImageURL(), track.getArtist(), track.getTitle() );
    }

    void playSubsonic( Track track )
    {
        if( track == null )
            return;

        JSONObject obj = new JSONObject();
        try
        {
            // SubsonicUtils.prepPlayUrl builds the playable path; the content type and file size
            // are sent alongside it.
            String msg = SubsonicUtils.prepPlayUrl( track );
            obj.put( "command", "playSubsonic" );
            obj.put( "path", msg );
            obj.put( "type", track.getContentType() );
            obj.put( "user", MonoApp.getAlias() );
            obj.put( "source", "Subsonic" );
            obj.put( "artist", track.getArtist() );
            obj.put( "title", track.getTitle() );
            obj.put( "mbid", track.getArtistMbid() );
            obj.put( "filesize", track.getFileSize() );
            obj.put( "images", track.getLargeImageURL() );

            _addMsgToOthers( obj, track.getArtist(), track.getTitle() );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );

        // we also need to update the display on the local cast device
            MonoClientService.dummyRemotePlay( track.getLargeImageURL(), track.getArtist(), track.getTitle() );
    }

    /**
     * Composes the notice for other users, one item per line: alias, "is playing", title, "by",
     * artist, then "on" plus the current cast device name. For example, alias A, title T, artist R
     * and device D give "A\nis playing\nT\nby\nR\non D". A null obj is ignored.
     */
    private void _addMsgToOthers( JSONObject obj, String artist, String title )
    {
        if( obj != null )
        {
            String msg2Others = MonoApp.getAlias() + "\nis playing\n" + title;
            msg2Others += "\nby\n" + artist;
            msg2Others += "\non " + MonoClientService.getCurrentCastName();
            try
            {
                obj.put( "msg2others", msg2Others );
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The version argument is forwarded unchanged in the "version" field.
     */
    void playYouTube( MonoVideo video, int version )
    {
        if( video == null )
            return;

        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "playYouTube" );
            obj.put( "user", MonoApp.getAlias() );
            obj.put( "vid", video.getID() );
            obj.put( "source", "YouTube" );
            obj.put( "artist", video.getArtist() );
            obj.put( "title", video.getTitle() );
            obj.put( "mbid", video.getMbid() );
            obj.put( "version", version );

            // The notice uses video.getTrack() while the "title" field uses video.getTitle(), so
            // the two can differ.
            _addMsgToOthers( obj, video.getArtist(), video.getTrack() );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );

        // we also need to update the display on the local cast device
        MonoClientService.dummyRemotePlay( video.getLargeImageURL(), video.getArtist(), video.getTitle() );
    }

    /**
     * The image notice is built inline, with the alias in single quotes. No source or artist
     * fields are sent, and no local display update follows.
     */
    void playImage( String creator, String imageURL )
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", "playImage" );
            obj.put( "image", imageURL );
            obj.put( "user", MonoApp.getAlias() );

            String msg2Others = "'" + MonoApp.getAlias() + "'\nis showing images of\n";
            msg2Others += creator + "\non Chromecast";
            obj.put( "msg2others", msg2Others );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );
    }

    void pauseFanburst()
    {
        _sendCommand( "pauseFanburst" );
    }
    void resumeFanburst()
    {
        _sendCommand( "resumeFanburst" );
    }

    void pauseSubsonic()
    {
        _sendCommand( "pauseSubsonic" );
    }
    void resumeSubsonic()
    {
        _sendCommand( "resumeSubsonic" );
    }

    void pauseSoundCloud()
    {
        _sendCommand( "pauseSoundCloud" );
    }
    void resumeSoundCloud()
    {
        _sendCommand( "resumeSoundCloud" );
    }

    void pauseMPlayer()
    {
        _sendCommand( "pauseMPlayer" );
    }
    void resumeMPlayer()
    {
        _sendCommand( "resumeMPlayer" );
    }

    void pauseYouTube()
    {
        _sendCommand( "pauseYouTube" );
    }
    void resumeYouTube()
    {
        _sendCommand( "resumeYouTube" );
    }

    /**
     * Builds an object holding only the command name; every pause and resume method routes through
     * here.
     */
    private void _sendCommand( String msg )
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( "command", msg );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        sendMessage( obj );
    }

    /**
     * Serialises the object with JSONObject.toString and hands the text to
     * MonoClientService.sendCastMessage; every outgoing message passes through here.
     */
    private final void sendMessage( JSONObject obj )
    {
        String msg = obj.toString();
        MonoClientService.sendCastMessage( msg );
    }

}
