/*
 * Boots the app with a stored account and alias, primes the billing stub, launches Home, and waits
 * until MonoApp has loaded its keys and, for a paid user, confirmed the subscription.
 */
package com.pellalia;

import android.app.Activity;
import com.billing.IabHelper;
import com.pellalia.stubs.Host;

/** Test set-up shared by the job tests: a signed-in user past the subscription check. */
class Given {
    static final String ACCOUNT = "listener@mail.example";

    /** Home, started from the launcher for a user with an account and an alias; paid when asked. */
    static MonoHomeActivity home(boolean paid) throws Exception {
        Host.boot();
        Util.getSharedPreferences(MonoApp.getApp()).edit()
                .putString("accountName", ACCOUNT).putString("accountAlias", "listener").commit();
        // null leaves the billing stub with no purchase, so the subscription check fails.
        IabHelper.setPaidForTest(paid ? "mono_subscription" : null);
        // The static flag can survive from an earlier test, so it is reset; that way the wait
        // below proves the check ran for this launch.
        MonoApp.subscribedToMono = false;
        MonoHomeActivity home = (MonoHomeActivity) Host.launch();
        Host.until(() -> MonoApp.monoKeys != null);
        if (paid) Host.until(() -> MonoApp.subscribedToMono);
        return home;
    }

    static Activity follow(Activity from) throws Exception {
        return Host.follow(from);
    }
}
