/*
 * Boots the host and launches the app as a launcher would. It then checks that the home screen is
 * shown, that MonoApp holds a service, and that a new user is sent to MonoIntroActivity for a
 * result with request code 999. It also checks that no toast begins with the Play Services
 * warning.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeBindsTheServiceAndAsksANewUserForAnAccount() throws Exception {
        Host.boot();
        Activity home = Host.launch();

        assertTrue(home instanceof MonoHomeActivity);
        assertTrue(Host.visibleTexts(home.getWindow().getDecorView()).contains("Home"));
        assertNotNull(MonoApp.monoService());
        // Reads the first started intent together with the request code it was started with.
        ShadowActivity.IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MonoIntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(999, intro.requestCode);
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) // the host's Play services are current
            assertFalse(((TextView) t.getView()).getText().toString().startsWith("Google Play Services"));
    }
}
