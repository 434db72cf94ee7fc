// Stand-in for the generated mojom bindings: told of a media session's changes.
package org.chromium.media_session.mojom;

import java.util.Map;

import org.chromium.mojo.bindings.Interface;

public interface MediaSessionObserver extends Interface {
    interface Proxy extends MediaSessionObserver, Interface.Proxy {}

    /**
     * Proxies here are reflective and in-process; generated bindings serialize calls instead.
     */
    Manager<MediaSessionObserver, MediaSessionObserver.Proxy> MANAGER =
            new Manager<>(Proxy.class);

    void mediaSessionInfoChanged(MediaSessionInfo info);

    void mediaSessionActionsChanged(int[] actions);

    void mediaSessionMetadataChanged(MediaMetadata metadata);

    void mediaSessionImagesChanged(Map<Integer, MediaImage[]> images);

    void mediaSessionPositionChanged(MediaPosition position);
}
