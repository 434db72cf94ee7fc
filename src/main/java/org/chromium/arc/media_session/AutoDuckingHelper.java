/*
 * Ducks audio for a chosen set of uids by running a volume shaper on each of their active players.
 * setDuckedUids and every playback-configuration change both recompute which active players belong
 * to ducked uids. Each reverses the shaper on players that dropped out of that list and plays it
 * on those still in it. mLock guards only the uid set and the player list; the shaper calls run
 * outside the lock. The constructor registers the playback callback and destroy unregisters it.
 */
package org.chromium.arc.media_session;

import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.VolumeShaper;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * We manually reduce the volume using the non-exposed AudioService player framework methods
 * only available to internal system apps.  This helper class manages a set of uids
 * (representing the apps that should be ducked) and polls the active audio sessions
 * when the set changes, applying ducking to the sessions owned by the given uids.
 * The class implementation is thread safe, it can be called from any thread.
 */
public class AutoDuckingHelper {
    private static final String TAG = "AutoDuckingHelper";

    /**
     * The curve goes from volume 1.0 at x = 0 to 0.2 at x = 1 over 500 ms of clock time. Id 1 is
     * what DUCK_ID uses to find this shaper again.
     */
    private static final VolumeShaper.Configuration DUCK_VSHAPE =
            new VolumeShaper.Configuration.Builder()
                    .setId(1)
                    .setCurve(new float[] { 0f, 1f }, new float[] { 1f, 0.2f })
                    .setOptionFlags(VolumeShaper.Configuration.OPTION_FLAG_CLOCK_TIME)
                    .setDuration(500)
                    .build();
    /**
     * Carries only the id. It addresses the shaper that DUCK_VSHAPE created on a player so that it
     * can be reversed.
     */
    private static final VolumeShaper.Configuration DUCK_ID =
            new VolumeShaper.Configuration(DUCK_VSHAPE.getId());

    /**
     * createIfNeeded adds the shaper only if the player lacks one with id 1. setXOffset(1.0f) puts
     * it at x = 1.0, the end point of DUCK_VSHAPE's curve, where the volume is 0.2.
     */
    private static final VolumeShaper.Operation PLAY_CREATE_IF_NEEDED =
            new VolumeShaper.Operation.Builder(VolumeShaper.Operation.PLAY)
                    .createIfNeeded()
                    .setXOffset(1.0f)
                    .build();

    // Guard ducked players with global lock, volume updates should be rare.
    private final Object mLock = new Object();
    /**
     * Replaced wholesale by setDuckedUids with the caller's set as given; this class never mutates
     * it.
     */
    @GuardedBy("mLock")
    private HashSet<Integer> mDuckedUids = new HashSet<>();
    /**
     * The players this helper last ducked. The difference between this list and a recomputed one
     * gives the players to unduck.
     */
    @GuardedBy("mLock")
    private ArrayList<AudioPlaybackConfiguration> mDuckedPlayers = new ArrayList<>();

    private final AudioPlaybackCallback mCallback;

    private final AudioManager mAudioManager;

    /**
     * Constructs and registers the callback for updating player ducking.
     *
     * @param audioManager System audio manager.
     */
    public AutoDuckingHelper(AudioManager audioManager) {
        mCallback = new AudioPlaybackCallback();
        mAudioManager = audioManager;
        // With a null handler, the playback callbacks are delivered on the main looper.
        mAudioManager.registerAudioPlaybackCallback(mCallback, null);
    }

    /**
     * Unregisters the callback that manages ducking.
     */
    public void destroy() {
        // Only stops future updates; ducking already applied to players stays in place.
        mAudioManager.unregisterAudioPlaybackCallback(mCallback);
    }

    @VisibleForTesting
    /* package */ ArrayList<AudioPlaybackConfiguration> getDuckedPlayersForTest() {
        synchronized (mLock) {
            return mDuckedPlayers;
        }
    }

    /**
     * Updates the set of ducked uids and applies the necessary ducking/unducking to any active
     * players within those uids.
     *
     * Any player not in the given set of uids will have ducking removed. This assumes any
     * ducking applied has been applied by this class (or an instance with the identical set of
     * ducks). If ducking is applied by a different agent (or a different set of ducks) the ducks
     * that do not overlap could be removed inadvertently by calling this function. For example,
     * the volume shaper id used by DUCK_VSHAPE (and its index) make no attempt to enforce
     * instance/provider uniqueness.
     *
     * @param duckedUids Set of uids that should be reducing volume when active.
     */
    public void setDuckedUids(HashSet<Integer> duckedUids) {
        Log.d(TAG, "setDuckedUids: " + duckedUids);
        // Get all the players that need ducking outside of the lock.
        ArrayList<AudioPlaybackConfiguration> duckedPlayers =
                getDuckedPlayers(mAudioManager.getActivePlaybackConfigurations(), duckedUids);
        HashSet<AudioPlaybackConfiguration> playersToUnduck;
        synchronized (mLock) {
            mDuckedUids = duckedUids;
            playersToUnduck = new HashSet<>(mDuckedPlayers); // duplicates must be removed
            playersToUnduck.removeAll(duckedPlayers);
            mDuckedPlayers = duckedPlayers;
        }
        // Unducking runs before ducking, on the set difference, so a player in both lists is never
        // reversed.
        removePlayerDucking(playersToUnduck);
        applyPlayerDucking(duckedPlayers);
    }

    private static ArrayList<AudioPlaybackConfiguration> getDuckedPlayers(
            List<AudioPlaybackConfiguration> activePlayers, HashSet<Integer> duckedUids) {
        Log.v(TAG, "getDuckedPlayers");
        ArrayList<AudioPlaybackConfiguration> duckedPlayers = new ArrayList<>();
        // If this needs to be optimized it is probably possible to keep a current list of ducked
        // players, odds are they aren't changing during the middle of fades and this can manage
        // diff'ing the list as opposed to generating a new list.
        for (AudioPlaybackConfiguration apc : activePlayers) {
            // Matching is by client uid, so every active player of a ducked uid is ducked, however
            // many there are.
            if (duckedUids.contains(apc.getClientUid())) {
                duckedPlayers.add(apc);
            }
        }
        return duckedPlayers;
    }

    private static void applyPlayerDucking(
            Collection<AudioPlaybackConfiguration> playerConfigurations) {
        for (AudioPlaybackConfiguration configuration : playerConfigurations) {
            try {
                // The catch is per player, so one player rejecting the shaper does not stop the
                // rest of the loop.
                configuration.getPlayerProxy().applyVolumeShaper(DUCK_VSHAPE,
                        PLAY_CREATE_IF_NEEDED);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to apply ducking to player", e);
            }
        }
    }

    private static void removePlayerDucking(
            Collection<AudioPlaybackConfiguration> playerConfigurations) {
        for (AudioPlaybackConfiguration configuration : playerConfigurations) {
            try {
                // REVERSE runs the existing id-1 shaper back toward full volume.
                configuration.getPlayerProxy().applyVolumeShaper(DUCK_ID,
                        VolumeShaper.Operation.REVERSE);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to remove ducking from player", e);
            }
        }
    }

    private final class AudioPlaybackCallback extends AudioManager.AudioPlaybackCallback {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            Log.v(TAG, "onPlaybackConfigChanged");
            HashSet<AudioPlaybackConfiguration> playersToUnduck;
            ArrayList<AudioPlaybackConfiguration> duckedPlayers;
            synchronized (mLock) {
                // Need to remove the ducking from any players that are no longer around.
                playersToUnduck = new HashSet<>(mDuckedPlayers);
                // Uses the uid set current at this moment, so a concurrent setDuckedUids is seen
                // either wholly before or wholly after.
                mDuckedPlayers = getDuckedPlayers(configs, mDuckedUids);
                duckedPlayers = mDuckedPlayers;
            }
            playersToUnduck.removeAll(duckedPlayers);
            removePlayerDucking(playersToUnduck);
            applyPlayerDucking(duckedPlayers);
        }
    }
}
