/*
 * Static helpers used across the app. There is one private preferences file under a fixed name,
 * and a builder for a RequestFactory client aimed at the cloud's /gwtRequest endpoint. There is
 * also an HTML-to-Spanned conversion that picks the Html API matching the running Android release.
 */
package com.pellalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.google.web.bindery.event.shared.SimpleEventBus;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.vm.RequestFactorySource;
import com.google.web.bindery.requestfactory.vm.testing.UrlRequestTransport;

import java.net.URL;

/**
 * App-wide helpers: the one preferences file, the Mono cloud's RequestFactory client, HTML text.
 */
public class Util {
    /**
     * Action string for broadcasts that ask the UI to refresh.
     */
    public static final String UPDATE_UI_INTENT = "com.pellalia.UPDATE_UI";

    private static final String PREFS_NAME = "com.pellalia";

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller shares this one MODE_PRIVATE file, so keys must not collide across
        // features.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The Mono cloud's address is the system property mono.cloud.url, else MonoApp.PROD_URL.
     * Null when the client can't be built.
     */
    public static <T extends RequestFactory> T getRequestFactory(Context context, Class<T> factoryClass) {
        try {
            // The endpoint is the base address with "/gwtRequest" appended. Setting the
            // mono.cloud.url system property points the client at another server without
            // rebuilding.
            String base = System.getProperty("mono.cloud.url", MonoApp.PROD_URL);
            T factory = RequestFactorySource.create(factoryClass);
            factory.initialize(new SimpleEventBus(), new UrlRequestTransport(new URL(base + "/gwtRequest")));
            return factory;
        } catch (Exception e) {
            // Any failure, including a malformed base address, is printed and returns null, so
            // callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // From Android N the flags overload is used in legacy mode. Earlier releases only have the
        // one-argument form, which later releases deprecate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }
}
