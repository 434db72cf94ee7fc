/*
 * Bridges one Android MediaController to the mojo MediaSession interface. Android callbacks are
 * turned by AndroidToMojoUtils into mojo info, actions, metadata, images and position, which go to
 * the registered observer proxies only when they differ from cached copies. Incoming mojo commands
 * such as suspend, resume, seek and raise are posted to the main looper and become
 * TransportControls calls or a launch intent. Audio focus is held through an
 * AudioFocusRequestClient that maybeStartAudioFocusSession builds on the mojo thread;
 * abandonAudioFocus releases it and close drops it. mLock guards that client, the playback state
 * and the closed flag, which both threads touch, and destroy must be called to unregister the
 * Android callback that construction registers.
 */
package org.chromium.arc.media_session;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.media_session.mojom.AudioFocusRequestClient;
import org.chromium.media_session.mojom.MediaImage;
import org.chromium.media_session.mojom.MediaPosition;
import org.chromium.media_session.mojom.MediaSession;
import org.chromium.media_session.mojom.MediaSessionDebugInfo;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.media_session.mojom.MediaSessionObserver;
import org.chromium.mojo.bindings.ConnectionErrorHandler;
import org.chromium.mojo.bindings.InterfaceRequest;
import org.chromium.mojo.system.MojoException;
import org.chromium.mojo.system.Pair;
import org.chromium.mojo.system.impl.CoreImpl;
import org.chromium.mojo_base.mojom.TimeDelta;
import org.chromium.mojo_base.mojom.UnguessableToken;

class ArcMediaController implements MediaSession {
    private static final String TAG = "ArcMediaController";

    // Accesses to mClient should be protected by mLock.
    private final Object mLock = new Object();
    @GuardedBy("mLock")
    private int mMediaPlaybackState;
    @GuardedBy("mLock")
    private AudioFocusRequestClient mClient;
    @GuardedBy("mLock")
    private boolean mClosed;

    /**
     * Observers are added and removed through posts to mMainHandler and cleared by
     * abandonAudioFocus; the change callbacks iterate a copy of this list.
     */
    private final ArrayList<ObserverHolder> mObservers = new ArrayList<>();
    private AudioFocusManager mAudioFocusManager;
    // Media Controller associated with this object.
    private final MediaController mController;
    // The application name associated with this controller.
    private final String mApplicationName;
    private final String mPackageName;
    // A debugging name for this media controller. Intended to include the package
    // name and other session info.
    private final String mDebugName;
    // Collection of encoded media images.
    private final MediaImagesCollection mMediaImagesCollection;
    // This is the observer's cached copy of the media session actions.
    private int[] mObserverActions;
    // Handler pointing to the main Looper.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last metadata sent to observers. It starts null and is replaced only after an
     * onMetadataChanged call that notified.
     */
    private org.chromium.media_session.mojom.MediaMetadata mObserverMediaMetadata;
    /**
     * Last position sent to observers. Both callbacks write it, so each compares against whichever
     * of them ran last.
     */
    private MediaPosition mObserverMediaPosition;
    // Context object for accessing Android services.
    private Context mContext;

    // Android callback for monitoring media session changes.
    private final MediaController.Callback mControllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            Log.i(TAG, "onPlaybackStateChanged");
            // The conversion runs outside the lock; only the compare-and-store below needs mLock,
            // because getMediaSessionInfoSync may read the state from another thread.
            int newMediaPlaybackState = AndroidToMojoUtils.getMediaPlaybackState(state);

            boolean stateChanged = false;
            synchronized (mLock) {
                if (newMediaPlaybackState != mMediaPlaybackState) {
                    stateChanged = true;
                }
                mMediaPlaybackState = newMediaPlaybackState;
            }
            // Built after the new state is stored, so the info carries the new playbackState.
            MediaSessionInfo mediaSessionInfo = getMediaSessionInfoSync();
            int[] mediaSessionActions = AndroidToMojoUtils.getMediaSessionActions(state);
            // Arrays.equals treats a null cache as unequal to any non-null array, so the first
            // callback always reports actions.
            boolean actionsChanged = !Arrays.equals(mediaSessionActions, mObserverActions);
            MediaPosition mediaPosition = AndroidToMojoUtils.getMediaPosition(
                    state, mController.getMetadata());
            boolean positionChanged = !AndroidToMojoUtils.mediaPositionEquals(
                    mObserverMediaPosition, mediaPosition);

            if (stateChanged || actionsChanged || positionChanged) {
                // Two copies of the observers is kept here so that it can be safely iterated
                // over. A copy is made such that if during this loop any observers are removed
                // then it doesn't interfere with the for loop.
                ArrayList<ObserverHolder> currentObservers = new ArrayList<ObserverHolder>(
                        mObservers);
                for (ObserverHolder holder : currentObservers) {
                    if (actionsChanged) {
                        // Each observer gets its own clone, so no receiver holds the array that
                        // becomes the cached mObserverActions.
                        holder.get().mediaSessionActionsChanged(mediaSessionActions.clone());
                    }
                    if (stateChanged) {
                        holder.get().mediaSessionInfoChanged(mediaSessionInfo);
                    }
                    if (positionChanged) {
                        holder.get().mediaSessionPositionChanged(mediaPosition);
                    }
                }
            }

            // The request client and the audio focus react only to playback-state changes, not to
            // action or position changes.
            if (stateChanged) {
                synchronized (mLock) {
                    // If the session is closing it is possible that it has no requestClient to
                    // notify.
                    if (mClient != null) {
                        mClient.mediaSessionInfoChanged(mediaSessionInfo);
                    }
                }
                // If we're playing, then request audio focus. We don't check if we currently have
                // focus, we always request it, since user action can cause multiple updates without
                // changes in media session component and we don't want to leave unlucky cases with
                // no audio focus.
                // If paused, for an active session, we retain focus. For closed/destroyed session
                // we will abandon focus.
                if (newMediaPlaybackState == 1) {
                    // Client creation runs asynchronously on the mojo thread, so the
                    // requestUpdatedAudioFocus just after it can still find mClient null and
                    // return early. In that case the requestAudioFocus inside
                    // maybeStartAudioFocusSession is the request that takes focus.
                    maybeStartAudioFocusSession();
                    requestUpdatedAudioFocus();
                }
            }

            // The caches are updated whether or not anything was sent, so the next callback
            // compares against the latest Android values.
            mObserverActions = mediaSessionActions;
            mObserverMediaPosition = mediaPosition;
        }

        @Override
        public void onMetadataChanged(MediaMetadata newMediaMetadata) {
            Log.i(TAG, "onMetadataChanged");
            org.chromium.media_session.mojom.MediaMetadata observerMediaMetadata =
                AndroidToMojoUtils.getMediaMetadata(newMediaMetadata, mApplicationName);
            boolean metadataChanged = !AndroidToMojoUtils.mediaMetadataEquals(
                    observerMediaMetadata, mObserverMediaMetadata);
            // update runs before the early return, so the image collection follows every metadata
            // change; its result tells whether a new image was parsed.
            boolean newImageParsed = mMediaImagesCollection.update(newMediaMetadata);
            MediaPosition mediaPosition = AndroidToMojoUtils.getMediaPosition(
                    mController.getPlaybackState(), newMediaMetadata);
            boolean positionChanged = !AndroidToMojoUtils.mediaPositionEquals(
                    mObserverMediaPosition, mediaPosition);

            // When nothing changed, the caches stay as they were.
            if (!metadataChanged && !newImageParsed && !positionChanged) {
                return;
            }

            // Two copies of the observers is kept here so that it can be safely iterated over. A
            // copy is made such that if during this loop any observers are removed then it doesn't
            // interfere with the for loop.
            ArrayList<ObserverHolder> currentObservers = new ArrayList<ObserverHolder>(
                    mObservers);
            for (ObserverHolder holder : currentObservers) {
                if (metadataChanged) {
                    holder.get().mediaSessionMetadataChanged(observerMediaMetadata);
                }
                if (newImageParsed) {
                    // When there is an updated media image, e.g. in the case of switching to
                    // a new audio track, we send the whole map of images again, instead of only
                    // the newly updated images, to the observer. This way we don't need to keep
                    // track of what images have been sent through mojo to the observers.
                    holder.get().mediaSessionImagesChanged(mMediaImagesCollection.getTypeImageMap());
                }
                if (positionChanged) {
                    holder.get().mediaSessionPositionChanged(mediaPosition);
                }
            }
            // The caches are replaced only after a round of notifications.
            mObserverMediaMetadata = observerMediaMetadata;
            mObserverMediaPosition = mediaPosition;
        }
    };

    /**
     * Handles updates and removal of observers.
     */
    class ObserverHolder implements ConnectionErrorHandler {
        private final MediaSessionObserver mObserver;

        /**
         * The cast requires the observer to be a MediaSessionObserver.Proxy, as
         * addObserverInternal receives from the thread-safe proxy builder; any other type would
         * throw ClassCastException here.
         */
        ObserverHolder(MediaSessionObserver observer) {
            mObserver = observer;
            ((MediaSessionObserver.Proxy) mObserver)
                    .getProxyHandler()
                    .setErrorHandler(this);
        }

        public MediaSessionObserver get() {
            return mObserver;
        }

        // ConnectionErrorHandler implementation.
        @Override
        public void onConnectionError(MojoException e) {
            Log.e(TAG, "onConnectionError", e);
            // Removal is posted to the main looper, the thread addObserverInternal runs on,
            // instead of changing the list on the error callback's thread.
            mMainHandler.post(() -> mObservers.remove(this));
        }
    }

    /**
     * Order matters here. The playback state and the initial images are seeded before
     * registerCallback, so the first callbacks compare against real values.
     * maybeStartAudioFocusSession runs last, so its getMediaSessionInfoSync sees the seeded state.
     */
    ArcMediaController(
            AudioFocusManager manager,
            MediaController controller,
            String applicationName,
            Drawable defaultArtwork,
            Context context) {
        Log.i(TAG, "Created ArcMediaController");
        mAudioFocusManager = manager;
        mController = controller;
        mApplicationName = applicationName;
        mContext = context;
        mPackageName = mController.getPackageName();
        mDebugName = mController.toString();
        mMediaPlaybackState = AndroidToMojoUtils.getMediaPlaybackState(
                mController.getPlaybackState());
        mMediaImagesCollection = new MediaImagesCollection(mContext.getContentResolver(),
                defaultArtwork);
        // Load in the initial artwork images.
        mMediaImagesCollection.update(mController.getMetadata());

        mController.registerCallback(mControllerCallback);

        // Starts a focus session at once if the controller already reports a non-zero playback
        // state.
        maybeStartAudioFocusSession();
    }

    @VisibleForTesting
    void setClientForTest(AudioFocusRequestClient client) {
        synchronized (mLock) {
            mClient = client;
        }
    }

    @VisibleForTesting
    void setContextForTesting(Context context) {
        mContext = context;
    }

    /**
     * The manager reads this to avoid reusing a wrapper whose client was dropped.
     */
    public boolean isClosed() {
        synchronized (mLock) {
            return mClosed;
        }
    }

    /**
     * Asks the controller each time rather than returning the mPackageName captured at
     * construction.
     */
    public String getPackageName() {
        return mController.getPackageName();
    }

    /**
     * Re-sends a focus request over the existing client with the current session info. It does
     * nothing when there is no client, for example before the mojo thread has built one or after
     * close.
     */
    public void requestUpdatedAudioFocus() {
        Log.i(TAG, "requestUpdatedAudioFocus");
        AudioFocusRequestClient client;
        // The client is copied under the lock and called outside it, so the mojo call is not made
        // while mLock is held.
        synchronized (mLock) {
            client = mClient;
        }
        if (client == null) {
            return;
        }
        client.requestAudioFocus(getMediaSessionInfoSync(),
                3,
                () -> Log.i(TAG, "requestUpdatedAudioFocus success"));
    }

    // MediaSession methods.
    @Override
    public void getMediaSessionInfo(GetMediaSessionInfoResponse callback) {
        Log.i(TAG, "getMediaSessionInfo");
        callback.call(getMediaSessionInfoSync());
    }

    @Override
    public void getDebugInfo(GetDebugInfoResponse callback) {
        Log.i(TAG, "getDebugInfo");
        // The name comes from MediaController.toString and the owner from the package name; both
        // were captured at construction.
        MediaSessionDebugInfo debugInfo = new MediaSessionDebugInfo();
        debugInfo.name = mDebugName;
        debugInfo.owner = mPackageName;
        // Leaving the state field empty.
        debugInfo.state = "";
        callback.call(debugInfo);
    }

    /**
     * Ducking requests, here and in stopDucking, are only logged; the Android session's volume is
     * not changed.
     */
    @Override
    public void startDucking() {
        Log.i(TAG, "startDucking");
    }

    @Override
    public void stopDucking() {
        Log.i(TAG, "stopDucking");
    }

    @Override
    public void suspend(int suspendType) {
        Log.i(TAG, "suspend");
        // Only suspend type 1 is acted on; any other value is logged and ignored, and resume and
        // stop apply the same check.
        if (suspendType != 1) {
            Log.w(TAG, "Suspend recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }
        // TransportControls are always invoked from the main looper through mMainHandler, whatever
        // thread the mojo call arrived on.
        mMainHandler.post(() -> mController.getTransportControls().pause());
    }

    @Override
    public void resume(int suspendType) {
        Log.i(TAG, "resume");
        if (suspendType != 1) {
            Log.w(TAG, "Resume recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }
        mMainHandler.post(() -> mController.getTransportControls().play());
    }

    @Override
    public void stop(int suspendType) {
        Log.i(TAG, "stop");
        if (suspendType != 1) {
            Log.w(TAG, "Stop recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }
        // stop also abandons focus. That clears the observers and the client and marks this
        // wrapper closed, so the manager will not reuse it on its next active-sessions update.
        mMainHandler.post(() -> {
            mController.getTransportControls().stop();
            abandonAudioFocus();
        });
    }

    @Override
    public void previousTrack() {
        Log.i(TAG, "previousTrack");
        mMainHandler.post(() -> mController.getTransportControls().skipToPrevious());
    }

    @Override
    public void nextTrack() {
        Log.i(TAG, "nextTrack");
        mMainHandler.post(() -> mController.getTransportControls().skipToNext());
    }

    @Override
    public void seek(TimeDelta time) {
        Log.i(TAG, "seek");
        // The current position is read when the posted task runs, not when the request arrives.
        mMainHandler.post(() -> {
            PlaybackState state = mController.getPlaybackState();
            // Without a playback state there is no base position, so the relative seek is dropped.
            if (state == null) {
                return;
            }
            // Android positions are in milliseconds, so we must divide microseconds by 1000.
            long offset = time.microseconds / 1000;
            // This is a relative seek. For example, -5,000,000 microseconds becomes an offset of
            // -5000 ms, so a position of 12000 ms seeks to 7000. Integer division truncates toward
            // zero.
            mController.getTransportControls().seekTo(state.getPosition() + offset);
        });
    }

    @Override
    public void skipAd() {
        Log.i(TAG, "skipAd");
    }

    @Override
    public void getMediaImageBitmap(MediaImage mediaImage, int minSizePx, int desiredSizePx,
            GetMediaImageBitmapResponse callback) {
        Log.i(TAG, "getMediaImageBitmap");
        // Only desiredSizePx reaches the image collection; minSizePx is not passed on.
        callback.call(mMediaImagesCollection.getBitmapForImage(mediaImage, desiredSizePx));
    }

    @Override
    public void seekTo(TimeDelta seekTime) {
        Log.i(TAG, "seekTo");
        // Unlike seek, this target is absolute and must be non-negative. For example, 90,500,000
        // microseconds seeks to 90500 ms.
        if (seekTime.microseconds < 0) {
            Log.w(TAG, "seekTo received a negative seekTime: " + seekTime.microseconds);
            return;
        }
        // seekTo() uses milliseconds, so we divide microseconds by 1000.
        mMainHandler.post(() -> mController.getTransportControls().seekTo(
                seekTime.microseconds / 1000));
    }

    @Override
    public void scrubTo(TimeDelta scrubTime) {
        // This should never be called as it is only used in Chrome and not the call sites in
        // android. The equivalent would be seekTo instead.
        Log.wtf(TAG, "scrubTo should never be called by Chrome");
    }

    /**
     * This call and the others answered only by Log.wtf are reported as unexpected and otherwise
     * do nothing.
     */
    @Override
    public void enterPictureInPicture() {
        Log.wtf(TAG, "enterPictureInPicture should never be called from Chrome");
    }

    @Override
    public void exitPictureInPicture() {
        Log.wtf(TAG, "exitPictureInPicture should never be called from Chrome");
    }

    @Override
    public void setAudioSinkId(String audioSinkId) {
        Log.wtf(TAG, "setAudioSinkId should never be called from Chrome");
    }

    @Override
    public void toggleMicrophone() {
        Log.wtf(TAG, "toggleMicrophone should never be called from Chrome");
    }

    @Override
    public void toggleCamera() {
        Log.wtf(TAG, "toggleCamera should never be called from Chrome");
    }

    @Override
    public void hangUp() {
        Log.wtf(TAG, "hangUp should never be called from Chrome");
    }

    @Override
    public void raise() {
        Log.i(TAG, "Raise");
        // The activity launch in moveApplicationToFront is posted to the main looper like the
        // transport commands.
        mMainHandler.post(() -> moveApplicationToFront());
    }

    @Override
    public void setMute(boolean mute) {
        // This should never be called as it is only used in Chrome and not the call sites in
        // android.
        Log.wtf(TAG, "setMute should never be called from Chrome");
    }

    @Override
    public void requestMediaRemoting() {
        // This should never be called as it is only used in Chrome and not the call sites in
        // android.
        Log.wtf(TAG, "requestMediaRemoting should never be called from Chrome");
    }

    @Override
    public void previousSlide() {
        // This should never be called as it is only used in Chrome and not the call sites in
        // android.
        Log.wtf(TAG, "previousSlide should never be called from Chrome");
    }

    @Override
    public void nextSlide() {
        // This should never be called as it is only used in Chrome and not the call sites in
        // android.
        Log.wtf(TAG, "nextSlide should never be called from Chrome");
    }

    /**
     * ArcBridgeSupport wraps the incoming observer in a thread-safe proxy. When the proxy is
     * built, its callback receives the proxy and its version, and registration continues on the
     * main looper.
     */
    @Override
    public void addObserver(MediaSessionObserver observer) {
        Log.i(TAG, "addObserver");

        ArcBridgeSupport.buildThreadSafeProxy(observer, MediaSessionObserver.MANAGER, null,
                (proxyObserver, observerVersion) -> {
                    Log.i(TAG, "MediaSessionObserver version " + observerVersion);
                    mMainHandler.post(() -> addObserverInternal(proxyObserver));
                });
    }

    /**
     * A new observer first receives a full snapshot of info, actions, metadata, images and
     * position, computed fresh from the controller rather than from the cached copies. Only then
     * is it added to mObservers.
     */
    @VisibleForTesting
    void addObserverInternal(MediaSessionObserver observer) {
        observer.mediaSessionInfoChanged(getMediaSessionInfoSync());
        observer.mediaSessionActionsChanged(
                AndroidToMojoUtils.getMediaSessionActions(mController.getPlaybackState()));
        observer.mediaSessionMetadataChanged(AndroidToMojoUtils.getMediaMetadata(
                mController.getMetadata(), mApplicationName));
        observer.mediaSessionImagesChanged(mMediaImagesCollection.getTypeImageMap());
        observer.mediaSessionPositionChanged(AndroidToMojoUtils.getMediaPosition(
                mController.getPlaybackState(), mController.getMetadata()));
        mObservers.add(new ObserverHolder(observer));
    }

    /**
     * close only drops the client and marks the wrapper closed. It does not call abandonAudioFocus
     * on the client or unregister the Android callback; destroy does both.
     */
    @Override
    public void close() {
        Log.i(TAG, "close");
        synchronized (mLock) {
            // After abandoning focus, remove the client.
            mClient = null;
            mClosed = true;
        }
    }

    /**
     * When the mojo connection for this session fails, this makes the same state change as close.
     */
    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "onConnectionError", e);
        synchronized (mLock) {
            // After abandoning focus, remove the client.
            mClient = null;
            mClosed = true;
        }
    }

    /**
     * The manager calls this when the session leaves its set. Focus is abandoned before the
     * Android callback is unregistered.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        abandonAudioFocus();
        mController.unregisterCallback(mControllerCallback);
    }

    // This function allows us to deduplicate the list of controllers. However
    // it does not handle the case of if a media session creates multiple
    // sessions each with a new MediaController. Each of these MediaControllers
    // will acquire its own MediaSession binder and will be seen as different.
    // If that situation arrives, this code will need improved.
    public boolean controlsSameSession(MediaController controller) {
        return mController.controlsSameSession(controller);
    }

    /**
     * Reads the playback state fresh from the controller instead of using mMediaPlaybackState. The
     * mClient check under mLock ensures repeated calls from onPlaybackStateChanged build at most
     * one client; a call that loses simply lets its interface pair go out of scope. Clearing
     * mClosed here is what lets the manager reuse this wrapper again.
     */
    private void maybeStartAudioFocusSession() {
        Log.i(TAG, "maybe start audio focus session");
        // Create a session only if we have a valid MediaPlaybackState.
        if (AndroidToMojoUtils.getMediaPlaybackState(mController.getPlaybackState()) == 0) {
            return;
        }

        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            Pair<AudioFocusRequestClient.Proxy, InterfaceRequest<AudioFocusRequestClient>> pair =
                    AudioFocusRequestClient.MANAGER.getInterfaceRequest(CoreImpl.getInstance());

            synchronized (mLock) {
                if (mClient != null) {
                    return;
                }
                // Android MediaSession might be inactive, but we presume it as active, because it
                // has it's own Play button, which we've pressed.
                mClosed = false;
                mClient = AudioFocusRequestClient.MANAGER.buildThreadSafeProxy(pair.first);
            }

            // The request end of the pair goes to the AudioFocusManager with this object as the
            // MediaSession. The proxy kept in mClient carries later updates such as
            // requestUpdatedAudioFocus.
            mAudioFocusManager.requestAudioFocus(
                    pair.second,
                    this,
                    getMediaSessionInfoSync(),
                    3,
                    (UnguessableToken requestId) -> {
                        Log.i(TAG, "requestAudioFocus success");
                    });
        });
    }

    private void abandonAudioFocus() {
        Log.i(TAG, "abandon audio focus");
        // Observers are dropped here as well, so after stop or destroy no observer gets updates
        // from this wrapper until another one is added.
        mObservers.clear();

        synchronized (mLock) {
            if (mClient != null) {
                mClient.abandonAudioFocus();
                mClient = null;
            }
            mClosed = true;
        }
    }

    private void moveApplicationToFront() {
        Log.i(TAG, "moveApplicationToFront");
        // getLaunchIntentForPackage returns null when the package has no launchable activity; in
        // that case nothing is started.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
        if (intent == null) return;
        // NEW_TASK allows starting from a Context that is not an Activity. REORDER_TO_FRONT brings
        // an existing instance forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Only playbackState varies. state is always ACTIVE and isControllable is always true, whatever
     * the focus or closed status.
     */
    private MediaSessionInfo getMediaSessionInfoSync() {
        Log.i(TAG, "getMediaSessionInfoSync");
        MediaSessionInfo info = new MediaSessionInfo();
        info.state = MediaSessionInfo.SessionState.ACTIVE;
        info.isControllable = true;
        synchronized (mLock) {
            info.playbackState = mMediaPlaybackState;
        }
        return info;
    }
}
