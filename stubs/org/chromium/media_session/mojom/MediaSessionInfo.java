// Stand-in for the generated mojom bindings: a media session's state.
package org.chromium.media_session.mojom;

public final class MediaSessionInfo {
    public static final class SessionState {
        public static final int ACTIVE = 0;
        public static final int DUCKING = 1;
        public static final int SUSPENDED = 2;
        public static final int INACTIVE = 3;
    }

    public int state;
    public boolean forceDuck;
    public int playbackState;
    public boolean isControllable;
    public boolean preferStopForGainFocusLoss;
}
