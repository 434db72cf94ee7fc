// Stand-in for the generated mojom bindings: the browser's audio focus manager.
package org.chromium.media_session.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo.bindings.InterfaceRequest;
import org.chromium.mojo_base.mojom.UnguessableToken;

public interface AudioFocusManager extends Interface {
    interface Proxy extends AudioFocusManager, Interface.Proxy {}

    /**
     * Proxies here are reflective and in-process; generated bindings serialize each call instead.
     */
    Manager<AudioFocusManager, AudioFocusManager.Proxy> MANAGER = new Manager<>(Proxy.class);

    interface RequestAudioFocusResponse extends Callbacks.Callback1<UnguessableToken> {}

    void requestAudioFocus(InterfaceRequest<AudioFocusRequestClient> client,
            MediaSession mediaSession, MediaSessionInfo sessionInfo, int type,
            RequestAudioFocusResponse callback);
}
