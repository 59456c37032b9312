/*
 * Hosts a SoundCloud playlist fragment in the fragspot container and tracks the user name under
 * the "username" key. On first creation the fragment's arguments are the launching intent's
 * extras; on recreation they are the saved state bundle. On save, the current user is read back
 * from the fragment and written to that bundle, so it reaches both onRestoreInstanceState and the
 * next fragment's arguments. The options menu opens the account, music configuration and home
 * screens or shows popup menus, and Spotify login results are forwarded to MonoApp.
 */
package com.pellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class MonoSoundCloudActivity extends AppCompatActivity
{
    private String _user;
    /**
     * A new instance is created on every onCreate, so onSaveInstanceState can always ask it for
     * the user.
     */
    private MonoSoundCloudPlaylistActivity _frag;

    //**********************************************************************************************
    //************************************ ACTIVITY LIFECYCLE **************************************
    //**********************************************************************************************
    //
    @Override
    public void onCreate(Bundle savedstate)
    {
        super.onCreate(savedstate);
        MonoApp.initActivity(this);
        setContentView(R.layout.soundcloud);

        // config
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        MonoContext.configActionBar(this, "SoundCloud");

        // create fragment
        _frag = new MonoSoundCloudPlaylistActivity();

        // helps re-create from saved state
        if (savedstate == null)
        {
            // On first launch the extras may be null; then _user stays null and the fragment gets
            // null arguments.
            Bundle args = getIntent().getExtras();

            if (args != null)
                _user = args.getString("username");

            _frag.setArguments(args);
        }
        else
        {
            // The whole saved bundle becomes the fragment's arguments, so the "username" written
            // in onSaveInstanceState arrives under the same key the intent extras use.
            _frag.setArguments(savedstate);
        }

        // add fragment
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already added to fragspot, including one restored by the
        // fragment manager, before adding the new instance.
        trans.replace(R.id.fragspot, _frag);
        trans.commit();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // save user name
        _user = _frag.getUser();
        out.putString("username", _user);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in)
    {
        super.onRestoreInstanceState(in);

        // restore user name
        _user = in.getString("username");
    }

    //**********************************************************************************************
    //********************************************* MENUS ******************************************
    //**********************************************************************************************
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.playlisttabmenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True is returned for every item, including ids not listed here, so every selection is
        // reported as handled.
        switch(item.getItemId())
        {
            case R.id.item_account:
                Intent intent = new Intent(this, MonoIntroActivity.class);
                startActivity(intent);
                break;
            case R.id.item_musicconfig:
                intent = new Intent(this, MonoMusicConfigActivity.class);
                startActivity(intent);
                break;
            case R.id.item_overflow:
                // The overflow popup is anchored to the playlist item's view.
                MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_playlistdb), true);
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;
            case android.R.id.home:
                intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
        }
        return true;
    }

    //**********************************************************************************************
    //************************************** TAGS AND LOGINS ***************************************
    //**********************************************************************************************
    //
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);

        // pass spotify login result on
        if (request == MonoApp.spotify_requestcode)
            MonoApp.onSpotifyResult(result, data);
    }
}
