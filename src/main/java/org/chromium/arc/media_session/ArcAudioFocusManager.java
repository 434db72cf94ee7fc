/*
 * Acts as the device's audio focus policy and keeps one ArcMediaSession per focus client ID. The
 * framework routes focus requests and abandons to an inner listener, which creates or looks up the
 * session, lets it decide, and reports the result back through AudioManager. The constructor only
 * builds the policy, so initialize() must run before any focus traffic arrives, and destroy()
 * unregisters it and closes every session. mLock guards the session map only: session methods are
 * always called after the lock is released, on a snapshot or a single looked-up session. Per-UID
 * system ducking is recomputed from all sessions and pushed to the ducking helper.
 */
package org.chromium.arc.media_session;

import android.content.Context;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.chromium.media_session.mojom.AudioFocusManager;

/**
 * Used to get/release audio focus for ARC++ apps by acting as the audio focus policy and
 * forwarding focus requests to the mojo AudioFocusManager.
 */
public class ArcAudioFocusManager {
    private static final String TAG = "ArcAudioFocusManager";
    private final Object mLock = new Object();

    private final Context mContext;
    private final AudioFocusManager mAudioFocusManager;
    private final AudioManager mAudioManager;
    private AutoDuckingHelper mDuckingHelper;
    private final ArcMediaControllerManager mMediaControllerManager;
    private final AudioPolicy mAudioPolicy;

    // Maps from client ID string to ArcMediaSession.
    @GuardedBy("mLock")
    private final HashMap<String, ArcMediaSession> mMediaSessions =
            new HashMap<String, ArcMediaSession>();

    ArcAudioFocusManager(Context context, AudioFocusManager afm, AudioManager am) {
        Log.i(TAG, "init");
        mContext = context;
        mAudioFocusManager = afm;
        mAudioManager = am;
        // Tests replace this helper through setDuckingHelperForTest, which is why it is not final.
        mDuckingHelper = new AutoDuckingHelper(mAudioManager);
        mMediaControllerManager = new ArcMediaControllerManager(context, afm);
        mMediaControllerManager.initialize();

        ArcAudioPolicyFocusListener listener = new ArcAudioPolicyFocusListener();
        AudioPolicy.Builder builder = new AudioPolicy.Builder(mContext);
        builder.setAudioPolicyFocusListener(listener);
        // Marking the policy as the focus policy makes the framework send focus decisions to the
        // listener instead of deciding them itself.
        builder.setIsAudioFocusPolicy(true);
        mAudioPolicy = builder.build();
    }

    private class ArcAudioPolicyFocusListener extends AudioPolicy.AudioPolicyFocusListener {
        @Override
        public void onAudioFocusRequest(AudioFocusInfo afi, int requestResult) {
            Log.i("ArcAudioPolicyFocusListener", "onAudioFocusRequest: " + afi);

            int result;
            ArcMediaSession session;

            synchronized (mLock) {
                // One session per client ID: later requests from the same client reuse the session
                // created by the first one.
                session = mMediaSessions.get(afi.getClientId());
                if (session == null) {
                    session = new ArcMediaSession(afi, ArcAudioFocusManager.this, mAudioManager,
                            mAudioPolicy, mAudioFocusManager);
                    mMediaSessions.put(afi.getClientId(), session);
                }
            }

            // The session decides outside mLock. The decision must then be handed back with
            // setFocusRequestResult, or the requesting app never receives an answer.
            result = session.requestAudioFocus(afi);
            mAudioManager.setFocusRequestResult(afi, result, mAudioPolicy);
        }

        @Override
        public void onAudioFocusAbandon(AudioFocusInfo afi) {
            Log.e("ArcAudioPolicyFocusListener", "onAudioFocusAbandon: " + afi);
            ArcMediaSession session;
            synchronized (mLock) {
                // Removing the session before abandoning means a repeated abandon for the same
                // client ID takes the error path below.
                session = mMediaSessions.remove(afi.getClientId());
            }

            if (session == null) {
                Log.e("ArcAudioPolicyFocusListener",
                        "Tried to abandon focus for a session we do not have");
                return;
            }
            session.abandonAudioFocus();
        }
    }

    public void initialize() {
        Log.i(TAG, "initialize");
        // A failed registration is only logged, so the manager keeps running without receiving
        // focus callbacks.
        int result = mAudioManager.registerAudioPolicy(mAudioPolicy);
        if (result != AudioManager.SUCCESS) {
            Log.e(TAG, "registerAudioPolicy failed: " + result);
        }
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        mAudioManager.unregisterAudioPolicyAsync(mAudioPolicy);

        mMediaControllerManager.destroy();
        mDuckingHelper.destroy();

        ArrayList<ArcMediaSession> prevSessions;
        synchronized (mLock) {
            // Snapshots and clears the map under the lock, then closes the sessions after
            // releasing it, so session code never runs while mLock is held.
            prevSessions = new ArrayList<>(mMediaSessions.values());
            mMediaSessions.clear();
        }

        for (ArcMediaSession s : prevSessions) {
            s.close();
        }
    }

    @VisibleForTesting
    void setDuckingHelperForTest(AutoDuckingHelper duckingHelper) {
        mDuckingHelper = duckingHelper;
    }

    @VisibleForTesting
    HashMap<String, ArcMediaSession> getMediaSessionsForTest() {
        synchronized (mLock) {
            // Returns the live map, so the lock covers only the read of the reference and not the
            // caller's later use of the map.
            return mMediaSessions;
        }
    }

    void abandonAudioFocusForUid(int abandoningUid) {
        Log.i(TAG, "abandonAudioFocusForUid");
        ArrayList<ArcMediaSession> prevSessions = new ArrayList<ArcMediaSession>();

        synchronized (mLock) {
            // Removes through the iterator so that sessions can be dropped while the map is being
            // traversed. Every session of the UID is collected, then abandoned after the lock is
            // released.
            for (Iterator<ArcMediaSession> iter = mMediaSessions.values().iterator();
                    iter.hasNext();) {
                ArcMediaSession session = iter.next();
                if (session.getClientUid() != abandoningUid) continue;

                prevSessions.add(session);
                iter.remove();
            }
        }

        for (ArcMediaSession s : prevSessions) {
            s.abandonAudioFocus();
        }
    }

    void removeMediaSession(String id) {
        synchronized (mLock) {
            mMediaSessions.remove(id);
        }
    }

    void applySystemDucking() {
        Log.i(TAG, "applySystemDucking");
        HashSet<Integer> newDuckedUids = new HashSet<Integer>();
        HashSet<Integer> forbiddenUids = new HashSet<Integer>();
        synchronized (mLock) {
            for (ArcMediaSession session : mMediaSessions.values()) {
                // An eligible session nominates its UID, but any active, speech or pending session
                // of the same UID vetoes it. For example, UID 10 with one eligible session and one
                // active session ends up not ducked.
                if (session.isEligibleForSystemDucking()) {
                    newDuckedUids.add(session.getClientUid());
                } else if (session.isActive() || session.isSpeechContentType()
                        || session.hasPendingRequest()) {
                    // A uid with any such session is never ducked by the system.
                    forbiddenUids.add(session.getClientUid());
                }
            }
            newDuckedUids.removeAll(forbiddenUids);
            for (ArcMediaSession session : mMediaSessions.values()) {
                // Every session gets its flag, including sessions of UIDs that are no longer
                // ducked, which clears any earlier setting.
                session.setDuckedBySystem(newDuckedUids.contains(session.getClientUid()));
            }
        }
        // The helper receives the final UID set after the lock is released.
        mDuckingHelper.setDuckedUids(newDuckedUids);
    }
}
