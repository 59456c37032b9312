// The start: runs the app in its host, Robolectric, as Android would (the manifest's Application, then its
// launcher activity), with the local replacement services running, and prints what the screen shows.
// Run: mvn -q test -Dtest=StartApp
package com.pellalia.stubs;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.boot();
        Activity home = Host.launch();
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        for (String line : Host.visibleTexts(home.getWindow().getDecorView())) System.out.println(line);
    }
}
