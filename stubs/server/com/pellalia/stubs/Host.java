// The host's part of the start under Robolectric: the local replacement services, the device's media store, the app's
// bound service (which Android itself would create and bind), the manifest's launcher activity, and what a screen shows.
package com.pellalia.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.pellalia.MonoClientService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** Starts the local services and the media store, and lets MonoApp's bindService reach a created MonoClientService. */
    public static void boot() throws Exception {
        // A new process has no spinner yet. One that an earlier test in this JVM left showing sits in a window of that
        // test's looper, and dismissing it now would fail, so it is forgotten instead.
        Field spin = Class.forName("com.pellalia.BusySpin").getDeclaredField("_theSpin");
        spin.setAccessible(true);
        spin.set(null, null);
        LocalServer.start();
        DeviceMediaStore.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MonoClientService.class);
        MonoClientService service = Robolectric.buildService(MonoClientService.class, intent).create().get();
        // The service is created and its onBind run here at boot, before any bindService call, and
        // every bind then receives this one binder; Android creates the service only when a bind
        // with BIND_AUTO_CREATE arrives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonoClientService.class), service.onBind(intent));
    }

    /** The manifest's launcher activity, created and resumed. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Runs the main looper, letting background work go on, until the condition holds (or fails after 20 s). */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Starts, as Android would, the activity that the given one started last, and returns it created and resumed. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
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
