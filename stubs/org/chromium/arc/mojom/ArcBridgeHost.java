// Stand-in for the generated mojom bindings: the ARC bridge's host side.
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface ArcBridgeHost extends Interface {
    void onMediaSessionInstanceReady(MediaSessionInstance instance);
}
