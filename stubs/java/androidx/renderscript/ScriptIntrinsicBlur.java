// Stand-in for androidx.renderscript's blur: a box blur of the given radius, one pass along rows and one along columns.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float _radius = 5;
    private Allocation _input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * No range check in this stub; the library throws if the radius is not above 0 and at most 25.
     */
    public void setRadius(float radius) {
        _radius = radius;
    }

    public void setInput(Allocation input) {
        _input = input;
    }

    public void forEach(Allocation out) {
        int w = _input.type.width, h = _input.type.height, r = Math.round(_radius);
        int[] rows = new int[w * h];
        _pass(_input.pixels, rows, h, w, w, 1, r);
        _pass(rows, out.pixels, w, h, 1, w, r);
    }

    /** Averages each pixel with its r neighbours on either side along each line. */
    private static void _pass(int[] src, int[] dst, int lines, int len, int lineStep, int step, int r) {
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                    int p = src[l * lineStep + k * step];
                    a += p >>> 24;
                    red += (p >> 16) & 255;
                    g += (p >> 8) & 255;
                    b += p & 255;
                }
                dst[l * lineStep + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
