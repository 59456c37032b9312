/*
 * Builds the About screen entirely in code. It runs the shared activity setup and sets the action
 * bar title, then reads the installed version name, the account and the alias. It renders them as
 * one HTML block under the logo and wraps the whole column in a ScrollView, so the text stays
 * reachable on short screens. The only interaction handled here is the action bar's home button,
 * which closes the screen.
 */
package com.pellalia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The About screen: the app, its version, the account in use, the sources it draws on and the
 * privacy policy.
 */
public class MonoInfoActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        MonoContext.configActionBar(this, "About");

        // version stays null when the package lookup fails. The header then reads just "Mono" with
        // no trailing space; otherwise it is "Mono", a space and the version name.
        String version = null;
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // The alias may be null, and then the account line has no parenthesised part after the
        // account name.
        String alias = MonoApp.getAlias();

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mlogo);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        // setPadding takes raw pixels, not dp, so this margin looks smaller on denser screens.
        text.setPadding(32, 32, 32, 32);
        text.setText(Util.fromHtml("<b>Mono" + (version == null ? "" : " " + version) + "</b><br><br>"
                + "Account: " + MonoApp.accountName() + (alias == null ? "" : " (" + alias + ")") + "<br><br>"
                + "Music and data from Last.fm, MusicBrainz, the Cover Art Archive, Songkick, Billboard, Hype Machine, "
                + "Spotify, SoundCloud, YouTube, Fanburst and your own Subsonic server or device.<br><br>"
                + "<a href=\"http://cloud.example/privacypolicy.html\">Privacy policy</a>"));
        // Without LinkMovementMethod the anchor would still be drawn as a link, but tapping it
        // would open nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, 48, 0, 0);
        layout.addView(logo);
        layout.addView(text);
        // A ScrollView takes a single direct child, which is why the logo and text sit in the
        // LinearLayout first.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the action bar's home affordance; finishing returns to the previous
        // screen instead of starting a new one. Every other item goes to the superclass unchanged.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
