/*
 * Robolectric tests that drive the app through the Host stub. The first walks the intro screen
 * from the account pick, through a refused alias and an accepted one, to Home and the
 * unpaid-subscription toast. The second starts from a Home with unpaid keys and checks that a
 * gated tile opens a retry dialog instead of an activity. It then marks the purchase paid,
 * retries, and checks that the same tile now opens a playlist. IabHelper.setPaidForTest decides
 * what the billing stub reports for each run.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.billing.IabHelper;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: a new user's account and alias; the keys and the subscription gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The toast text for a failed subscription check; both tests wait for it.
     */
    static final String UNPAID = "Mono Subscription Error\nUser canceled.";

    @Test
    public void newUserPicksAnAccountIsRefusedATakenAliasTakesAFreeOneAndProceedsHome() throws Exception {
        // With null passed before boot, this run ends expecting the unpaid toast and
        // subscribedToMono false.
        IabHelper.setPaidForTest(null);
        Host.boot();
        Activity home = Host.launch();
        MonoIntroActivity intro = (MonoIntroActivity) Host.follow(home);
        Intent picker = shadowOf(intro).getNextStartedActivity();
        String account = "new.listener@mail.example";
        // Feeds the account picker's result back under the extra "authAccount", which the intro
        // screen reads as the chosen account.
        shadowOf(intro).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        assertEquals(account, ((TextView) intro.findViewById(R.id.account)).getText().toString());
        // Host.until polls until the condition holds. status reads the alias status image's
        // resource id, so the tick means the current alias was accepted.
        Host.until(() -> status(intro) == R.drawable.tick);

        EditText alias = intro.findViewById(R.id.alias);
        alias.setText("marafan");
        // The cross marks the typed alias as taken. Proceeding must then only show the toast and
        // keep the intro screen open.
        Host.until(() -> status(intro) == R.drawable.cross);
        intro.findViewById(R.id.proceed).performClick();
        Host.until(() -> "Choose an account and a unique alias to proceed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(intro.isFinishing());

        alias.setText("newlistener");
        // The test waits for both the tick and the private _okToProceed flag, because a click
        // before the flag is set would be refused like the taken alias.
        Host.until(() -> status(intro) == R.drawable.tick && ReflectionHelpers.<Boolean>getField(intro, "_okToProceed"));
        intro.findViewById(R.id.proceed).performClick();
        assertTrue(intro.isFinishing());
        assertEquals("proceed", shadowOf(intro).getResultIntent().getStringExtra("action"));
        assertEquals(account, MonoApp.accountName());
        assertEquals("newlistener", MonoApp.getAlias());
        Activity next = Host.follow(intro);
        assertTrue(next instanceof MonoHomeActivity);
        assertEquals("newlistener", ((TextView) next.findViewById(R.id.accountName)).getText().toString());
        // Once Home is up, the keys arrive and the billing check fails, so the unpaid toast shows
        // and subscribedToMono stays false.
        Host.until(() -> MonoApp.monoKeys != null && ShadowToast.showedToast(UNPAID));
        assertFalse(MonoApp.subscribedToMono);
    }

    @Test
    public void keysArriveUnpaidSoAGatedActionShowsTheDialogAndRunsOncePaid() throws Exception {
        MonoApp.subscribedToMono = false; // a new process: statics outlive a Robolectric test
        MonoHomeActivity home = Given.home(false);
        assertFalse(MonoApp.monoKeys.isFreeForLife());
        Host.until(() -> ShadowToast.showedToast(UNPAID));
        tapTile(home, MonoHomeActivity.LASTFM_TOPTRACKS);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        // A gated action shows this retry dialog and starts no activity.
        assertEquals("Not Connected to the Mono Cloud\nRetry?", shadowOf(gate).getMessage().toString());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // With the stub now reporting the "mono_subscription" purchase, pressing the positive
        // button rechecks and sets subscribedToMono, so the same tile then opens the playlist
        // screen.
        IabHelper.setPaidForTest("mono_subscription");
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> MonoApp.subscribedToMono);
        tapTile(home, MonoHomeActivity.LASTFM_TOPTRACKS);
        Host.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(Host.follow(home) instanceof MonoPlaylistActivity);
    }

    private static int status(MonoIntroActivity intro) {
        ImageView v = intro.findViewById(R.id.aliasstatus);
        // getCreatedFromResId gives the drawable's resource id, so the tick and the cross can be
        // told apart. An empty image gives 0, which matches neither.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Taps a Home tile: a touch down and up over it, as the tile grid's touch listener reads them. */
    static void tapTile(MonoHomeActivity home, String label) {
        RecyclerView rv = home.findViewById(R.id.launcher);
        // Measuring the grid at exactly 1080 by 20000 pixels makes the RecyclerView create a view
        // for every tile, so tiles below the first screen can be found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View tile = rv.getChildAt(i);
            if (!Host.visibleTexts(tile).contains(label)) continue;
            // The tap lands at the tile's centre: a down, then an up 50 ms later at the same
            // point, which the grid's touch listener reads as a tap. If no tile shows the label,
            // the loop ends in fail.
            float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        fail("no tile " + label);
    }
}
