// Host fidelity under Robolectric: on Android (target SDK below 30) a text toast has a view holding its
// message, which the app looks up; Robolectric's own toast has none. Registered in robolectric.properties.
package com.pellalia.stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        // Android inflates a styled toast layout; here the view is one bare TextView.
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
