// Stand-in for androidx.renderscript's type: an allocation's width and height.
package androidx.renderscript;

public class Type {
    final int width, height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
