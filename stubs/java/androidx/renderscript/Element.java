// Stand-in for androidx.renderscript's element: the stand-in works on ARGB pixels only.
package androidx.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
