// Stand-in for the generated mojom bindings: one granted or pending focus request.
package org.chromium.media_session.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

public interface AudioFocusRequestClient extends Interface {
    interface Proxy extends AudioFocusRequestClient, Interface.Proxy {}

    /**
     * Proxies here are reflective and in-process; generated bindings serialize calls instead.
     */
    Manager<AudioFocusRequestClient, AudioFocusRequestClient.Proxy> MANAGER =
            new Manager<>(Proxy.class);

    interface RequestAudioFocusResponse extends Callbacks.Callback0 {}

    void requestAudioFocus(MediaSessionInfo sessionInfo, int type,
            RequestAudioFocusResponse callback);

    void abandonAudioFocus();

    void mediaSessionInfoChanged(MediaSessionInfo sessionInfo);
}
