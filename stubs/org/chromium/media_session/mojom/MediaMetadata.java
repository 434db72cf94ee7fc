// Stand-in for the generated mojom bindings: a media session's metadata.
package org.chromium.media_session.mojom;

import org.chromium.mojo_base.mojom.String16;

public final class MediaMetadata {
    public String16 title;
    public String16 artist;
    public String16 album;
    public String16 sourceTitle;
}
