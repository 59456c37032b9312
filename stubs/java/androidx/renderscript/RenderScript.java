// Stand-in for androidx.renderscript's context: the stand-in scripts run in plain Java, so it holds nothing.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing in this stub; the library releases its context here.
     */
    public void destroy() {
    }
}
