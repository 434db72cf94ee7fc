// Stand-in for the generated mojom bindings: a width and height.
package org.chromium.gfx.mojom;

public final class Size {
    public int width;
    public int height;
}
