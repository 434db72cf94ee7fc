// Stand-in for the generated mojom bindings: an image a media session offers.
package org.chromium.media_session.mojom;

import org.chromium.gfx.mojom.Size;
import org.chromium.mojo_base.mojom.String16;
import org.chromium.url.mojom.Url;

public final class MediaImage {
    public Url src;
    public String16 type;
    public Size[] sizes;
}
