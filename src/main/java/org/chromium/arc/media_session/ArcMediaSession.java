/*
 * Connects one Android app's audio focus request to Chrome's media session service and keeps the
 * two sides in step. requestAudioFocus is called from Android and blocks for up to
 * mRequestTimeoutMs while Chrome answers on the mojo thread. Chrome then drives the session
 * through the mojo methods, such as suspend, resume, stop and the ducking calls. Each change
 * recomputes one Android focus state and dispatches it only when it differs, while observers and
 * the focus client get MediaSessionInfo updates on the main thread. mLock guards the client,
 * pending and abandoned flags, and once focus is abandoned or closed the session can never request
 * focus again.
 */
package org.chromium.arc.media_session;

import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.arc.CancellationRelay;
import org.chromium.arc.FutureCallback;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.media_session.mojom.AudioFocusRequestClient;
import org.chromium.media_session.mojom.MediaImage;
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

/**
 * This is part of implementation to forward audio focus of Android apps on ARC to Chrome
 * MediaSession.
 * This class is for MediaSession mojo interface. When there are states which need to be synced
 * with Android and Chrome, this handles them.
 */
class ArcMediaSession implements MediaSession {
    private static final String TAG = "ArcMediaSession";
    /**
     * The timeout unit applies to mRequestTimeoutMs, so the default wait in requestAudioFocus is
     * 200 milliseconds.
     */
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    // Timeout value of audio focus request.
    private static long mRequestTimeoutMs = 200;
    // Minimum SDK API version to support system ducking.
    private static int mSystemDuckingApiLevel = Build.VERSION_CODES.O;
    // Media session client id.
    private final String mClientId;
    /**
     * Guards only mClient, mPendingRequest and mAbandoned; the state and ducking fields are read
     * and written without it.
     */
    private final Object mLock = new Object();
    // Used as an owned reference to a AudioFocusRequestClient. This is null in two cases.
    // One: The Chrome-side isn't bound yet.
    // Two: This Android-side object has been told to abandon focus.
    @GuardedBy("mLock")
    private AudioFocusRequestClient mClient;
    // Session state: 0 (Active), 2 (Suspended) or 3 (Inactive).
    // The reported state becomes "1 (Ducking)" while ducking mode is on.
    private int mState = MediaSessionInfo.SessionState.INACTIVE;
    // True if ducking mode is on, which means MediaSession is ducking at least one
    // (and maybe some more) other MediaSessions.
    private boolean mIsDucking = false;
    // True if other MediaSessions are ducking this MediaSession.
    private boolean mIsDuckedBySystem = false;
    // Used to cancel audio focus mojo calls when the connection goes down.
    private final CancellationRelay mCancellationRelay = new CancellationRelay();
    // Last focus state dispatched to Android. -1 if there is none.
    private int mAndroidState = -1;
    // Follows MediaSession client's UID.
    private final int mClientUid;
    // Follows MediaSession client's SDK target.
    private final int mSdkTarget;
    // Keep mPackageName for debugging purpose.
    private final String mPackageName;
    // List of MediaSessionObservers registered through mojo.
    private final ArrayList<ObserverHolder> mObservers = new ArrayList<ObserverHolder>();
    // Indicates that the client is waiting for a result of requestAudioFocus.
    // Once a result is received, it is set back to false.
    @GuardedBy("mLock")
    private boolean mPendingRequest = false;
    // True if focus is abandoned. Once audio focus is abandoned,
    // it can't be requested again and the object is simply discarded.
    @GuardedBy("mLock")
    private boolean mAbandoned = false;
    // Keep AudioFocusInfo updated for sending Android Audio Focus events.
    // If any updates happen onto the info, please refresh mAudioFocusInfo.
    private AudioFocusInfo mAudioFocusInfo;
    // Reference to ArcAudioFocusManager to send audio focus event to the Android App.
    private final ArcAudioFocusManager mArcAudioFocusManager;
    // Reference to AudioManager to dispatch focus changes to Android.
    private final AudioManager mAudioManager;
    // Audio policy used to dispatch focus changes.
    private final AudioPolicy mAudioPolicy;
    // Chrome's audio focus manager.
    private final AudioFocusManager mAudioFocusManager;
    // Handler to run internal methods on main thread.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Last MediaSessionInfo, which is constructed by the object.
    // Keeping the state of object to prevent sending duplicated events.
    private MediaSessionInfo mObserverMediaSessionInfo = null;

    /**
     * Creates an ArcMediaSession.
     *
     * @param audioFocusInfo The AudioFocusInfo of the client.
     * @param arcAudioFocusManager The ArcAudioFocusManager for Android focus events.
     * @param audioManager The AudioManager to send Android focus changes.
     * @param audioPolicy Used to dispatch focus state to the Android side.
     * @param audioFocusManager Chrome's audio focus manager.
     */
    ArcMediaSession(AudioFocusInfo audioFocusInfo, ArcAudioFocusManager arcAudioFocusManager,
            AudioManager audioManager, AudioPolicy audioPolicy, AudioFocusManager audioFocusManager) {
        // The identity fields are copied once from the first AudioFocusInfo, and every later
        // requestAudioFocus must match them, while mAudioFocusInfo itself is replaced on each
        // granted request.
        Log.i(TAG, "Created ArcMediaSession");
        mAudioFocusInfo = audioFocusInfo;
        mArcAudioFocusManager = arcAudioFocusManager;
        mAudioManager = audioManager;
        mAudioPolicy = audioPolicy;
        mAudioFocusManager = audioFocusManager;
        mClientId = mAudioFocusInfo.getClientId();
        mClientUid = mAudioFocusInfo.getClientUid();
        mSdkTarget = mAudioFocusInfo.getSdkTarget();
        mPackageName = mAudioFocusInfo.getPackageName();
    }

    /**
     * Changes the static timeout, so it affects every instance, not only the one under test.
     */
    @VisibleForTesting
    static void setTimeoutForTest(long timeout) {
        mRequestTimeoutMs = timeout;
    }

    /**
     * Lowers or raises the SDK target that isEligibleForSystemDucking requires, for all instances.
     */
    @VisibleForTesting
    static void setSystemDuckingApiLevelForTest(int apiLevel) {
        mSystemDuckingApiLevel = apiLevel;
    }

    /**
     * sets the object in the pending request state for tests.
     */
    @VisibleForTesting
    void simulatePendingRequestForTest() {
        // Also sets the state to INACTIVE, so the session looks like it is still waiting for its
        // first grant.
        mState = MediaSessionInfo.SessionState.INACTIVE;
        synchronized (mLock) {
            mPendingRequest = true;
        }
    }

    /**
     * @return CancellationRelay object for tests.
     */
    @VisibleForTesting
    CancellationRelay getCancellationRelayForTest() {
        return mCancellationRelay;
    }

    /**
     * @return observers for tests.
     */
    @VisibleForTesting
    ArrayList<ObserverHolder> getObserversForTest() {
        return mObservers;
    }

    /**
     * @return MainHandler for tests.
     */
    @VisibleForTesting
    Handler getMainHandlerForTest() {
        return mMainHandler;
    }

    /**
     * Used by code outside this class to match a session to its Android app.
     */
    int getClientUid() {
        return mClientUid;
    }

    /**
     * Returns whether the MediaSession is in active state or not.
     *
     * @return True if MediaSession is in ACTIVE state, otherwise false.
     */
    public boolean isActive() {
        // DUCKING is never stored in mState, so a session that is ducking others still counts as
        // active here.
        return mState == MediaSessionInfo.SessionState.ACTIVE;
    }

    /**
     * Returns whether the MediaSession waits for a result of a focus request.
     *
     * @return True if waiting. Otherwise false.
     */
    public boolean hasPendingRequest() {
        // Reads the flag under mLock because it is set on the calling thread and cleared from the
        // request callback.
        synchronized (mLock) {
            return mPendingRequest;
        }
    }

    // Implementation of MediaSession mojo interface methods.
    @Override
    public void getMediaSessionInfo(GetMediaSessionInfoResponse callback) {
        // Built fresh on each call, so the reply reflects the ducking flag and state at this
        // moment.
        Log.i(TAG, "getMediaSessionInfo");
        callback.call(getMediaSessionInfoSync());
    }

    @Override
    public void getDebugInfo(GetDebugInfoResponse callback) {
        Log.i(TAG, "getDebugInfo");

        // The name is the whole AudioFocusInfo as text and the owner is the package name kept from
        // construction.
        MediaSessionDebugInfo debugInfo = new MediaSessionDebugInfo();
        debugInfo.name = mAudioFocusInfo.toString();
        debugInfo.owner = mPackageName;
        // Shows automatic ducking only when another session ducks this one; ducking others is not
        // shown here.
        debugInfo.state = mIsDuckedBySystem ? "Ducking(Automatic)" : "";

        callback.call(debugInfo);
    }

    @Override
    public void startDucking() {
        Log.i(TAG, "startDucking");
        // Repeated calls are ignored, so observers and Android are only told once per change.
        if (mIsDucking) return;

        mIsDucking = true;
        // The info is built on the calling thread before posting, so it captures the DUCKING state
        // even if it changes before the main thread runs.
        MediaSessionInfo info = getMediaSessionInfoSync();
        runOnMainThread(() -> notifyMediaSessionInfoChanged(info));

        // Called after mIsDucking changes, so the focus manager sees the new value when it applies
        // system ducking.
        mArcAudioFocusManager.applySystemDucking();
        // With ducking on and no system ducking, this sends AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to
        // the app.
        updateAndroidState();
    }

    @Override
    public void stopDucking() {
        Log.i(TAG, "stopDucking");
        // Ignored when not ducking, so a stray stopDucking sends no events.
        if (!mIsDucking) return;

        mIsDucking = false;

        MediaSessionInfo info = getMediaSessionInfoSync();
        runOnMainThread(() -> notifyMediaSessionInfoChanged(info));

        // Lets the focus manager apply system ducking again now that this session no longer ducks
        // others.
        mArcAudioFocusManager.applySystemDucking();
        // Android falls back to the state-based value, for example LOSS_TRANSIENT if suspended or
        // the gain request if active.
        updateAndroidState();
    }

    /**
     * Returns true if MediaSession is playing speech content.
     *
     * @return True for speech content, otherwise false.
     */
    public boolean isSpeechContentType() {
        // Reads the content type from the latest focus info, which changes when a new request is
        // granted.
        return mAudioFocusInfo.getAttributes().getContentType()
                == android.media.AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    /**
     * Returns true if an ARC MediaSession can be ducked.
     *
     * @return True if it is eligible for ducking other MediaSessions.
     */
    public boolean isEligibleForSystemDucking() {
        // All four checks must hold: ducking others, an SDK target at or above
        // mSystemDuckingApiLevel (O unless a test changes it), no pause-on-duckable-loss flag, and
        // non-speech content.
        return mIsDucking && mSdkTarget >= mSystemDuckingApiLevel
                && (mAudioFocusInfo.getFlags() & AudioManager.AUDIOFOCUS_FLAG_PAUSES_ON_DUCKABLE_LOSS) == 0
                && !isSpeechContentType();
    }

    /**
     * Mark if an ARC MediaSession ducked by the other MediaSession.
     *
     * @param value True if the other MediaSessin ducks this ARC MediaSession.
     */
    public void setDuckedBySystem(boolean value) {
        // Called by code outside this class to mark that another session ducks this one.
        Log.i(TAG, "setDuckedBySystem: " + Boolean.toString(value));

        // Skips work when the value is unchanged, so repeated calls dispatch nothing to Android.
        if (mIsDuckedBySystem == value) return;
        mIsDuckedBySystem = value;

        // When ducked by system, a Chrome ducking no longer sends CAN_DUCK, and the state-based
        // focus is used instead.
        updateAndroidState();
    }

    @Override
    public void suspend(int suspendType) {
        Log.i(TAG, "suspend");
        // Only suspend type 0 is accepted.
        if (suspendType != 0) {
            // Any other type is logged and dropped, leaving the state and Android focus as they
            // were.
            Log.w(TAG, "Suspend recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }

        // setState notifies observers only if the state really changed, while updateAndroidState
        // sends LOSS_TRANSIENT unless Chrome ducking takes precedence.
        setState(MediaSessionInfo.SessionState.SUSPENDED);
        updateAndroidState();
    }

    @Override
    public void resume(int suspendType) {
        Log.i(TAG, "resume");
        if (suspendType != 0) {
            // Non-zero types are dropped, as in suspend.
            Log.w(TAG, "Suspend recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }

        // Going ACTIVE sends the gain request from mAudioFocusInfo to Android, unless Chrome
        // ducking is on.
        setState(MediaSessionInfo.SessionState.ACTIVE);
        updateAndroidState();
    }

    @Override
    public void stop(int suspendType) {
        Log.i(TAG, "stop");
        if (suspendType != 0) {
            // Non-zero types are dropped, and nothing is abandoned or removed.
            Log.w(TAG, "Suspend recieved an invalid suspendType: " + Integer.toString(suspendType));
            return;
        }

        // Captured before clearing the flag so system ducking can be reapplied below if this
        // session was ducking others.
        boolean hadDuckedSessions = mIsDucking;
        mIsDucking = false;

        // mIsDucking is already false, so the info sent here reports INACTIVE rather than DUCKING.
        setState(MediaSessionInfo.SessionState.INACTIVE);
        // With INACTIVE and no ducking the computed Android state is -1, which is dispatched if
        // the last value differed.
        updateAndroidState();

        // If mState was already INACTIVE, setState sent nothing, but the reported state still went
        // from DUCKING to INACTIVE, so this notify carries that change; duplicates are dropped by
        // the equality check.
        if (hadDuckedSessions) {
            mArcAudioFocusManager.applySystemDucking();
            MediaSessionInfo info = getMediaSessionInfoSync();
            runOnMainThread(() -> notifyMediaSessionInfoChanged(info));
        }

        // Abandon the focus and remove this session from the focus manager.
        abandonAudioFocus();
        // Runs even when abandonAudioFocus returned early because no client was bound.
        mArcAudioFocusManager.removeMediaSession(mClientId);
    }

    @Override
    public void previousTrack() {
        // Track, seek and ad controls are accepted but do nothing for Android sessions.
        Log.i(TAG, "previousTrack");
        // No-op.
    }

    @Override
    public void nextTrack() {
        Log.i(TAG, "nextTrack");
        // No-op.
    }

    @Override
    public void seek(TimeDelta seekTime) {
        Log.i(TAG, "seek");
        // No-op.
    }

    @Override
    public void skipAd() {
        Log.i(TAG, "skipAd");
        // No-op.
    }

    @Override
    public void getMediaImageBitmap(
            MediaImage image, int minSizePx, int desiredSizePx, GetMediaImageBitmapResponse callback) {
        Log.i(TAG, "getMediaImageBitmap");
        // No artwork is ever provided, so the callback always gets null.
        callback.call(null);
    }

    @Override
    public void seekTo(TimeDelta seekTime) {
        // This and the following methods log an error-level message and do nothing else.
        Log.wtf(TAG, "seekTo should never be called from Chrome");
    }

    @Override
    public void scrubTo(TimeDelta scrubToTime) {
        Log.wtf(TAG, "scrubTo should never be called from Chrome");
    }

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
        Log.wtf(TAG, "raise should never be called from Chrome");
    }

    @Override
    public void setMute(boolean mute) {
        Log.wtf(TAG, "setMute should never be called from Chrome");
    }

    @Override
    public void requestMediaRemoting() {
        Log.wtf(TAG, "requestMediaRemoting should never be called from Chrome");
    }

    @Override
    public void previousSlide() {
        Log.wtf(TAG, "previousSlide should never be called from Chrome");
    }

    @Override
    public void nextSlide() {
        Log.wtf(TAG, "nextSlide should never be called from Chrome");
    }

    @Override
    public void addObserver(MediaSessionObserver observer) {
        Log.i(TAG, "addObserver");

        // The proxy is built with a null third argument, and the lambda receives the usable proxy
        // and its version and hands the proxy to addObserverInternal.
        ArcBridgeSupport.buildThreadSafeProxy(observer, MediaSessionObserver.MANAGER,
                null, (impl, baseVersion) -> {
            Log.i(TAG, "MediaSessionObserver version " + baseVersion);
            addObserverInternal(impl);
        });
    }

    /**
     * Implementation of addObserver.
     * This is moved to another method in order to test addObserver without having version
     * specific behavior to cover.
     */
    @VisibleForTesting
    void addObserverInternal(MediaSessionObserver impl) {
        // Notify the element once for each event type.
        MediaSessionInfo info = getMediaSessionInfoSync();
        // The info is captured first, and the five initial events are sent before the holder is
        // added, so a concurrent notify cannot reach the observer ahead of its first state.
        runOnMainThread(() -> {
            impl.mediaSessionInfoChanged(info);
            impl.mediaSessionActionsChanged(new int[0]);
            // Empty metadata, no actions, no images and a null position are sent because Android
            // sessions expose none of these.
            impl.mediaSessionMetadataChanged(AndroidToMojoUtils.getMediaMetadata(null, null));
            impl.mediaSessionImagesChanged(new HashMap<>());
            impl.mediaSessionPositionChanged(null);

            // mObservers is only changed on the main thread here and in ObserverHolder, which is
            // why notifyMediaSessionInfoChanged can iterate it there.
            mObservers.add(new ObserverHolder(impl));
        });
    }

    @Override
    public void close() {
        Log.i(TAG, "close");
        // Cancels waiting requests and blocks any new ones, but leaves the session registered with
        // ArcAudioFocusManager.
        closeInternal();
    }

    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "onConnectionError", e);
        // Unlike close, a broken connection also removes the session from the focus manager before
        // closing it.
        mArcAudioFocusManager.removeMediaSession(mClientId);
        closeInternal();
    }

    /**
     * Handles an Android audio focus request for this MediaSession.
     *
     * @param focusInfo AudioFocusInfo of this MediaSession.
     * @return Result of the focus request. It will be either 0 (Failed), 1 (Granted),
     *         or 2 (Deferred).
     */
    public int requestAudioFocus(AudioFocusInfo focusInfo) {
        // Returns DELAYED when a request is still pending, FAILED after abandonment, on identity
        // mismatch or on a failed wait, and GRANTED once Chrome answers within the timeout.
        Log.i(TAG, "requestAudioFocus");

        // Reject requests whose identity does not match this session.
        if (!mClientId.equals(focusInfo.getClientId())) {
            // The four checks compare the new request with the identity fixed in the constructor;
            // any mismatch fails at once with no mojo call.
            Log.e(TAG, "requestAudioFocus failed due to different client id");
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }

        if (mClientUid != focusInfo.getClientUid()) {
            Log.e(TAG, "requestAudioFocus failed due to different client uid");
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }

        if (mSdkTarget != focusInfo.getSdkTarget()) {
            Log.e(TAG, "requestAudioFocus failed due to different sdk target");
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }

        if (!mPackageName.equals(focusInfo.getPackageName())) {
            Log.e(TAG, "requestAudioFocus failed due to different package name");
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }

        // Completed when the result of the request arrives. It is cancelled
        // if the connection goes down while the request is running.
        final FutureCallback<Void> requestCallback = new FutureCallback<>(mCancellationRelay);
        // Read under mLock below; null means Chrome is not bound yet, or focus was abandoned,
        // which the mAbandoned check catches first.
        AudioFocusRequestClient client = null;

        synchronized (mLock) {
            // A closed or abandoned session never asks again; the caller must create a new
            // session.
            if (mAbandoned) return AudioManager.AUDIOFOCUS_REQUEST_FAILED;

            // A second request while one is in flight, including one that timed out, is answered
            // DELAYED and not sent to Chrome.
            if (mPendingRequest) return AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
            mPendingRequest = true;
            client = mClient;
        }

        if (client == null) {
            // The first request binds a new client on the mojo thread while this thread blocks on
            // the callback below.
            ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
                Pair<AudioFocusRequestClient.Proxy, InterfaceRequest<AudioFocusRequestClient>> result =
                        AudioFocusRequestClient.MANAGER.getInterfaceRequest(
                                CoreImpl.getInstance());
                synchronized (mLock) {
                    // Stored before the request goes out so info updates and abandonAudioFocus can
                    // reach the client while Chrome is still answering.
                    mClient = result.first;
                }
                mAudioFocusManager.requestAudioFocus(result.second, this, getMediaSessionInfoSync(),
                        getAudioFocusType(focusInfo), (requestId) -> {
                                handleAudioFocusRequestResult(requestCallback, focusInfo);
                        });
            });
        } else {
            // A client is already bound, so the request is sent straight through it with the
            // current info and focus type.
            client.requestAudioFocus(getMediaSessionInfoSync(), getAudioFocusType(focusInfo),
                    () -> {
                            handleAudioFocusRequestResult(requestCallback, focusInfo);
                    });
        }

        try {
            // Blocks the Android caller; for example with the default 200 ms, a reply after 250 ms
            // returns DELAYED here, and the later handler still marks the session ACTIVE.
            requestCallback.get(mRequestTimeoutMs, TIMEOUT_UNIT);
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (TimeoutException e) {
            Log.e(TAG, "requestAudioFocus timed out");
            // The request stays pending; mClient is kept.
            return AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        } catch (Exception e) {
            Log.e(TAG, "requestAudioFocus failed", e);
            // Only a first request, which had no bound client, removes the session from the focus
            // manager; a failed re-request keeps it registered.
            if (client == null) mArcAudioFocusManager.removeMediaSession(mClientId);
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
    }

    /**
     * Abandons the audio focus.
     */
    public void abandonAudioFocus() {
        Log.i(TAG, "abandonAudioFocus");
        synchronized (mLock) {
            // Without a bound client nothing is sent and closeInternal is skipped, so mAbandoned
            // stays as it was.
            if (mClient == null) return;
            // Tells Chrome first, then clears the reference under the same lock so no update races
            // onto a released client.
            mClient.abandonAudioFocus();
            mAbandoned = true;
            mClient = null;
        }
        // Also cancels any request still blocking in requestAudioFocus.
        closeInternal();
    }

    /**
     * Get the MediaSessionInfo of the class synchronously.
     *
     * @return The MediaSessionInfo of this MediaSession.
     */
    public MediaSessionInfo getMediaSessionInfoSync() {
        Log.i(TAG, "getMediaSessionInfoSync");
        MediaSessionInfo mediaSessionInfo = new MediaSessionInfo();
        // The ducking flag overrides the stored state, so an ACTIVE session that ducks others is
        // reported as DUCKING.
        mediaSessionInfo.state = mIsDucking ? MediaSessionInfo.SessionState.DUCKING : mState;
        // These two fields are the same for every Android session; only the state varies.
        mediaSessionInfo.preferStopForGainFocusLoss = true;
        mediaSessionInfo.isControllable = false;
        return mediaSessionInfo;
    }

    private void setState(int state) {
        Log.i(TAG, "setState");
        // The new state is stored even when equal, but observers are only notified on a real
        // change.
        boolean stateChanged = mState != state;
        mState = state;

        if (!stateChanged) return;

        // Built after mState is set so the posted info reflects the new state, with DUCKING still
        // taking precedence.
        MediaSessionInfo info = getMediaSessionInfoSync();
        runOnMainThread(() -> notifyMediaSessionInfoChanged(info));
    }

    private void closeInternal() {
        Log.i(TAG, "closeInternal");
        synchronized (mLock) {
            // Cancelling the relay unblocks a requestAudioFocus wait tied to it; the flags then
            // make every later request fail.
            mCancellationRelay.cancel(true);
            mClient = null;
            mAbandoned = true;
        }
    }

    /**
     * Handles audio focus request result.
     *
     * @param callback Callback to return to audio focus request caller.
     * @param audioFocusInfo Keep audio focus info.
     */
    private void handleAudioFocusRequestResult(FutureCallback<Void> callback,
            AudioFocusInfo audioFocusInfo) {
        Log.i(TAG, "handleAudioFocusRequestResult");
        // The granted request's info replaces the stored one, so later Android dispatches use its
        // gain request and flags.
        mAudioFocusInfo = audioFocusInfo;

        // Set before the dispatch below so updateAndroidState sees ACTIVE and sends the new gain
        // request.
        setState(MediaSessionInfo.SessionState.ACTIVE);

        synchronized (mLock) {
            // Cleared before completing the callback, so hasPendingRequest is already false when
            // requestAudioFocus returns GRANTED.
            mPendingRequest = false;
        }

        updateAndroidState();
        // Completing last wakes the blocked requestAudioFocus only after the state and Android
        // focus are updated.
        callback.call(null);
    }

    /**
     * Sends the current focus state to Android if it has changed.
     */
    private void updateAndroidState() {
        Log.i(TAG, "updateAndroidState");
        // Stays -1 when the session is INACTIVE and not ducking others.
        int androidState = -1;
        if (mIsDucking && !mIsDuckedBySystem) {
            // Send AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to Android when it enters
            // ducking mode by Chrome.
            androidState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        } else if (mState == MediaSessionInfo.SessionState.SUSPENDED) {
            // Send AUDIOFOCUS_LOSS_TRANSIENT to Android when the Android App goes into
            // suspend.
            androidState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        } else if (mState == MediaSessionInfo.SessionState.ACTIVE) {
            // An active session gets back its own gain request, for example
            // AUDIOFOCUS_GAIN_TRANSIENT if it asked for that.
            androidState = mAudioFocusInfo.getGainRequest();
        }

        // Do not send focus change event to Android if the state has not changed.
        if (mAndroidState == androidState) {
            return;
        }
        mAndroidState = androidState;

        // Uses the latest mAudioFocusInfo so Android matches the event to the current request.
        mAudioManager.dispatchAudioFocusChange(mAudioFocusInfo, androidState, mAudioPolicy);
    }

    /**
     * Notifies the focus request client and the observers of the new MediaSessionInfo.
     *
     * @param info New mediaSessionInfo.
     */
    private void notifyMediaSessionInfoChanged(MediaSessionInfo info) {
        Log.i(TAG, "notifyMediaSessionInfoChanged");
        // Runs only on the main thread, so mObserverMediaSessionInfo needs no lock; equal info, as
        // when two paths report the same state, is dropped.
        if (AndroidToMojoUtils.mediaSessionInfoEquals(info, mObserverMediaSessionInfo)) {
            return;
        }

        mObserverMediaSessionInfo = info;

        // Focus request client; mClient is guarded by mLock.
        synchronized (mLock) {
            // The client hears the change only while it is bound; after abandonment or close only
            // observers are told.
            if (mClient != null) mClient.mediaSessionInfoChanged(info);
        }

        // Observers.
        // We need to clone as a snapshot because the observer set can be modified during iterating.
        ArrayList<ObserverHolder> snapshot = new ArrayList<>(mObservers);
        for (ObserverHolder holder : snapshot) {
            // Iterates a copy so an observer removed by an error during this loop does not break
            // the iteration.
            holder.get().mediaSessionInfoChanged(info);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, otherwise it is queued, so posted updates keep
        // their call order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    // Maps the Android gain request to Chrome's audio focus type.
    private static int getAudioFocusType(AudioFocusInfo focusInfo) {
        // Any gain request other than the two listed, such as AUDIOFOCUS_GAIN, maps to the default
        // 0.
        final int gainRequest = focusInfo.getGainRequest();
        switch (gainRequest) {
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                return 1;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Helper class to capture Closeable and ConnectionErrorHandler interfaces of
     * an observer.
     */
    class ObserverHolder implements ConnectionErrorHandler {
        /**
         * Holds the proxy so it can be called and removed from mObservers when its connection
         * fails.
         */
        private final MediaSessionObserver mObserver;

        ObserverHolder(MediaSessionObserver observer) {
            // The cast requires a MediaSessionObserver.Proxy, as built in addObserver, and
            // registers this holder as its error handler.
            mObserver = observer;
            ((MediaSessionObserver.Proxy) mObserver).getProxyHandler().setErrorHandler(this);
        }

        /**
         * Returns the same proxy that was registered, which notify calls directly.
         */
        public MediaSessionObserver get() {
            return mObserver;
        }

        @Override
        public void onConnectionError(MojoException e) {
            Log.e(TAG, "onConnectionError", e);
            // Removal is posted to the main thread so it never runs during another thread's use of
            // mObservers.
            runOnMainThread(() -> mObservers.remove(ObserverHolder.this));
        }
    }
}
