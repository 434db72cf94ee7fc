// Stand-in for the generated mojom bindings: a media session's playback position.
package org.chromium.media_session.mojom;

import org.chromium.mojo_base.mojom.TimeDelta;
import org.chromium.mojo_base.mojom.TimeTicks;

public final class MediaPosition {
    public double playbackRate;
    public TimeDelta duration;
    public TimeDelta position;
    public TimeTicks lastUpdatedTime;
}
