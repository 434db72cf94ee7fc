// Stand-in for the generated mojom bindings: a media session that the browser controls.
package org.chromium.media_session.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo_base.mojom.TimeDelta;

public interface MediaSession extends Interface {
    interface GetMediaSessionInfoResponse extends Callbacks.Callback1<MediaSessionInfo> {}

    interface GetDebugInfoResponse extends Callbacks.Callback1<MediaSessionDebugInfo> {}

    interface GetMediaImageBitmapResponse extends Callbacks.Callback1<MediaImageBitmap> {}

    void getMediaSessionInfo(GetMediaSessionInfoResponse callback);

    void getDebugInfo(GetDebugInfoResponse callback);

    void startDucking();

    void stopDucking();

    void suspend(int suspendType);

    void resume(int suspendType);

    void stop(int suspendType);

    void previousTrack();

    void nextTrack();

    void seek(TimeDelta seekTime);

    void skipAd();

    void getMediaImageBitmap(MediaImage image, int minimumSizePx, int desiredSizePx,
            GetMediaImageBitmapResponse callback);

    void seekTo(TimeDelta seekTime);

    void scrubTo(TimeDelta seekTime);

    void enterPictureInPicture();

    void exitPictureInPicture();

    void setAudioSinkId(String id);

    void toggleMicrophone();

    void toggleCamera();

    void hangUp();

    void raise();

    void setMute(boolean mute);

    void requestMediaRemoting();

    void previousSlide();

    void nextSlide();

    void addObserver(MediaSessionObserver observer);
}
