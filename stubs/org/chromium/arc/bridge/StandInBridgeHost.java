// Stand-in for the browser host behind the ARC bridge. Given the media session instance, it
// enables audio focus with its FocusManager, which records every focus request and keeps the
// session it came with so a caller can drive it. It has no focus policy of its own.
package org.chromium.arc.bridge;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.MediaSessionInstance;
import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.media_session.mojom.AudioFocusRequestClient;
import org.chromium.media_session.mojom.MediaSession;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.mojo.bindings.InterfaceRequest;
import org.chromium.mojo.system.MojoException;
import org.chromium.mojo_base.mojom.UnguessableToken;

public class StandInBridgeHost implements ArcBridgeHost {
    public final FocusManager focusManager = new FocusManager();
    public volatile MediaSessionInstance instance;

    @Override
    public void onMediaSessionInstanceReady(MediaSessionInstance instance) {
        this.instance = instance;
        instance.enableAudioFocus(focusManager);
    }

    @Override
    public void close() {}

    @Override
    public void onConnectionError(MojoException e) {}

    /** The browser's audio focus manager: grants every request. */
    public static class FocusManager implements AudioFocusManager {
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        private final SecureRandom mRandom = new SecureRandom();

        @Override
        public void requestAudioFocus(InterfaceRequest<AudioFocusRequestClient> client,
                MediaSession session, MediaSessionInfo info, int type,
                RequestAudioFocusResponse callback) {
            Request request = new Request(session, info, type);
            requests.add(request);
            AudioFocusRequestClient.MANAGER.bind(request, client);
            UnguessableToken requestId = new UnguessableToken();
            requestId.high = mRandom.nextLong();
            requestId.low = mRandom.nextLong();
            callback.call(requestId);
        }

        @Override
        public void close() {}

        @Override
        public void onConnectionError(MojoException e) {}
    }

    /** One focus request as the browser sees it. */
    public static class Request implements AudioFocusRequestClient {
        public final MediaSession session;
        public volatile MediaSessionInfo info;
        public volatile int type;
        public volatile boolean abandoned;

        Request(MediaSession session, MediaSessionInfo info, int type) {
            this.session = session;
            this.info = info;
            this.type = type;
        }

        @Override
        public void requestAudioFocus(MediaSessionInfo info, int type,
                RequestAudioFocusResponse callback) {
            this.info = info;
            this.type = type;
            callback.call();
        }

        @Override
        public void abandonAudioFocus() {
            abandoned = true;
        }

        @Override
        public void mediaSessionInfoChanged(MediaSessionInfo info) {
            this.info = info;
        }

        @Override
        public void close() {}

        @Override
        public void onConnectionError(MojoException e) {}
    }
}
