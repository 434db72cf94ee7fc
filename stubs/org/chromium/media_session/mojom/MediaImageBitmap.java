// Stand-in for the generated mojom bindings: the pixels of a media image.
package org.chromium.media_session.mojom;

public final class MediaImageBitmap {
    public int width;
    public int height;
    public byte[] pixelData;
}
