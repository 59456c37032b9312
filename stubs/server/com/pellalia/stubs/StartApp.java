// The start: runs the app in its host, Robolectric, as Android would (the manifest's Application, then its
// launcher activity), with the local replacement services running, and prints what the screen shows.
// Run: mvn -q test -Dtest=StartApp
package com.pellalia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalServer.start();
        Activity home = launch();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        for (String line : visibleTexts(home.getWindow().getDecorView())) System.out.println(line);
    }

    /** The manifest's launcher activity, created and resumed. */
    public static Activity launch() throws Exception {
        android.content.Context app = ApplicationProvider.getApplicationContext();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The visible texts of a view tree, top to bottom. */
    public static List<String> visibleTexts(View root) {
        List<Object[]> found = new ArrayList<>();
        collect(root, found);
        found.sort((a, b) -> Integer.compare((int) a[0], (int) b[0]));
        List<String> texts = new ArrayList<>();
        for (Object[] f : found) texts.add((String) f[1]);
        return texts;
    }

    private static void collect(View v, List<Object[]> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            if (t != null && t.length() > 0) found.add(new Object[]{at[1], t.toString()});
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
