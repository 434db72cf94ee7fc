// Stand-in for the generated mojom bindings: the Android side of ARC media sessions.
package org.chromium.arc.mojom;

import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.mojo.bindings.Interface;

public interface MediaSessionInstance extends Interface {
    void enableAudioFocus(AudioFocusManager focusManager);

    void disableAudioFocus();
}
