/*
 * Exercises how the service handles app audio focus through the Harness. Requests and abandons
 * enter through the registered audio policy. The answers and focus changes given to apps are read
 * back from the calls recorded on the IAudioService mock, and the host's recorded requests show
 * what the browser side saw. Sessions handed to the host are driven directly, and each test
 * settles the mojo thread and main looper before it checks anything. The ducking tests place
 * playback configurations in the AudioManager shadow by reflection, so volume shaping can be
 * checked on IPlayer mocks.
 */
package org.chromium.arc.media_session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.IPlayer;
import android.media.PlayerBase;
import android.media.VolumeShaperOperation;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.StandInBridgeHost;
import org.chromium.media_session.mojom.MediaSessionDebugInfo;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.media_session.mojom.MediaSessionInfo.SessionState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 3 to 6: focus requests, abandons, the host driving sessions, and system ducking. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own service, started by a
     * boot broadcast with host version 43.
     */
    private final Harness mHarness = Harness.started();

    @After
    public void resetTimeout() {
        // The timeout is set through a static method, so the per-test Harness does not reset it.
        // This puts it back to 200 after slowHostAnswerIsDelayedThenPendingThenGranted lowers it
        // to 50.
        ArcMediaSession.setTimeoutForTest(200);
    }

    /**
     * The index-th request the host's focus manager recorded, in order of arrival; index 0 is the
     * first session opened in the test.
     */
    private StandInBridgeHost.Request request(int index) {
        return mHarness.host.focusManager.requests.get(index);
    }

    @Test
    public void appRequestIsGrantedByHost() throws Exception {
        AudioFocusInfo afi = Harness.focusInfo(10001, "client",
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // The first request of a client opens one host request, recorded with type 2 and ACTIVE
        // state. The app is then dispatched the transient gain it asked for.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, mHarness.requestFocus(afi));
        assertEquals(2, request(0).type);
        assertEquals(SessionState.ACTIVE, request(0).info.state);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, mHarness.lastFocusChange(afi));

        // A second request of the same client goes through the bound client.
        AudioFocusInfo again = Harness.focusInfo(10001, "client",
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, mHarness.requestFocus(again));
        // There is still one host request: the repeat did not open another, and the recorded type
        // of the existing one now reads 1.
        assertEquals(1, mHarness.host.focusManager.requests.size());
        assertEquals(1, request(0).type);
    }

    @Test
    public void requestWithOtherIdentityFails() throws Exception {
        mHarness.requestFocus(Harness.focusInfo(10001, "client", AudioManager.AUDIOFOCUS_GAIN));

        // Each of these three requests reuses the client id "client" but differs from the first
        // request in one field: uid 10002, package com.other, or target SDK 29 instead of 30.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, mHarness.requestFocus(
                Harness.focusInfo(10002, "client", AudioManager.AUDIOFOCUS_GAIN)));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, mHarness.requestFocus(
                Harness.focusInfo(10001, "client", "com.other", AudioManager.AUDIOFOCUS_GAIN,
                        0, 30, AudioAttributes.CONTENT_TYPE_MUSIC)));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, mHarness.requestFocus(
                Harness.focusInfo(10001, "client", "com.example.app",
                        AudioManager.AUDIOFOCUS_GAIN, 0, 29, AudioAttributes.CONTENT_TYPE_MUSIC)));
        // None of the refused requests reached the host.
        assertEquals(1, mHarness.host.focusManager.requests.size());
    }

    @Test
    public void slowHostAnswerIsDelayedThenPendingThenGranted() throws Exception {
        // With a wait of 50 and the mojo thread blocked, the host cannot answer in time, so
        // Android is answered DELAYED.
        ArcMediaSession.setTimeoutForTest(50);
        AudioFocusInfo afi = Harness.focusInfo(10001, "client", AudioManager.AUDIOFOCUS_GAIN);
        CountDownLatch blocked = new CountDownLatch(1);
        // Holds the mojo thread until blocked is counted down, so nothing the service posts there
        // runs before the countDown below.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            try {
                blocked.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // Calls the policy listener directly instead of Harness.requestFocus, because that helper
        // settles, and settling waits on the blocked mojo thread.
        mHarness.policy().cb().notifyAudioFocusRequest(afi, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The same request again while the first is unanswered: it is also answered DELAYED and
        // does not open a second host request.
        mHarness.policy().cb().notifyAudioFocusRequest(afi, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the mojo thread lets the queued host calls run; settle then carries the host's
        // grant back to the main looper.
        blocked.countDown();
        Harness.settle();

        ArgumentCaptor<Integer> results = ArgumentCaptor.forClass(Integer.class);
        // Exactly two result calls, one DELAYED per notification. The later grant reaches the app
        // only as the GAIN focus change checked below.
        verify(mHarness.audioService, times(2))
                .setFocusRequestResultFromExtPolicy(any(), results.capture(), any());
        assertEquals(Arrays.asList(AudioManager.AUDIOFOCUS_REQUEST_DELAYED,
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED), results.getAllValues());
        assertEquals(1, mHarness.host.focusManager.requests.size());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, mHarness.lastFocusChange(afi));
    }

    @Test
    public void appAbandonAndUidAbandonReleaseFocus() throws Exception {
        // Clients a and b share uid 10001, and c has uid 10002. This lets the uid-wide release be
        // told apart from a single abandon.
        AudioFocusInfo first = Harness.focusInfo(10001, "a", AudioManager.AUDIOFOCUS_GAIN);
        mHarness.requestFocus(first);
        mHarness.requestFocus(Harness.focusInfo(10001, "b", AudioManager.AUDIOFOCUS_GAIN));
        mHarness.requestFocus(Harness.focusInfo(10002, "c", AudioManager.AUDIOFOCUS_GAIN));

        mHarness.abandonFocus(first);
        assertTrue(request(0).abandoned);
        assertFalse(request(1).abandoned);

        // The intent has data, so Harness.deliver hands it to the Receiver directly. EXTRA_UID
        // selects uid 10001, whose remaining session b is released.
        mHarness.broadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED,
                Uri.parse("package:com.example.app")).putExtra(Intent.EXTRA_UID, 10001));
        assertTrue(request(1).abandoned);
        assertFalse(request(2).abandoned);
        // The sessions map is keyed by client id; only c, of uid 10002, is left.
        assertEquals(Set.of("c"), mHarness.focusManager().getMediaSessionsForTest().keySet());

        // An abandoned session cannot ask again; a new request opens a new session.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, mHarness.requestFocus(first));
        // Four host requests: a, b and c, plus the new session opened for a's repeated request.
        assertEquals(4, mHarness.host.focusManager.requests.size());
    }

    @Test
    public void hostDrivesFocusSession() throws Exception {
        // Speech content keeps this session out of system ducking (see
        // ineligibleOrVetoedSessionsAreNotSystemDucked), so ducking reaches the app as a focus
        // change.
        AudioFocusInfo afi = Harness.focusInfo(10001, "client", "com.example.app",
                AudioManager.AUDIOFOCUS_GAIN, 0, 30, AudioAttributes.CONTENT_TYPE_SPEECH);
        mHarness.requestFocus(afi);
        StandInBridgeHost.Request request = request(0);
        ArcMediaSession session = (ArcMediaSession) request.session;

        // Type 0 is acted on here, whereas the next test shows types 1 and 2 being ignored by a
        // focus session.
        session.suspend(0);
        Harness.settle();
        assertEquals(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, mHarness.lastFocusChange(afi));
        assertEquals(SessionState.SUSPENDED, request.info.state);

        session.resume(0);
        Harness.settle();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, mHarness.lastFocusChange(afi));

        session.startDucking();
        Harness.settle();
        assertEquals(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                mHarness.lastFocusChange(afi));
        assertEquals(SessionState.DUCKING, request.info.state);
        MediaSessionInfo[] info = new MediaSessionInfo[1];
        // This is read without settling, so the test relies on the callback running before
        // getMediaSessionInfo returns.
        session.getMediaSessionInfo(value -> info[0] = value);
        assertEquals(SessionState.DUCKING, info[0].state);
        MediaSessionDebugInfo[] debug = new MediaSessionDebugInfo[1];
        session.getDebugInfo(value -> debug[0] = value);
        // The debug owner is the package name from the focus info.
        assertEquals("com.example.app", debug[0].owner);

        Harness.Observer observer = new Harness.Observer();
        session.addObserver(observer);
        Harness.settle();
        // A newly added observer is sent the current state straight away, one call for each kind,
        // in this order.
        assertEquals(Arrays.asList("info", "actions", "metadata", "images", "position"),
                observer.events);
        session.stopDucking();
        Harness.settle();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, mHarness.lastFocusChange(afi));
        assertEquals(SessionState.ACTIVE, observer.info.state);

        session.stop(0);
        Harness.settle();
        // Stopping abandons the host request and removes the session from the manager's map.
        assertTrue(request.abandoned);
        assertTrue(mHarness.focusManager().getMediaSessionsForTest().isEmpty());
    }

    @Test
    public void closedSessionRefusesFocusAndInvalidTypesAreIgnored() throws Exception {
        AudioFocusInfo afi = Harness.focusInfo(10001, "client", AudioManager.AUDIOFOCUS_GAIN);
        mHarness.requestFocus(afi);
        ArcMediaSession session = (ArcMediaSession) request(0).session;

        // Types 1 and 2 are ignored: the app keeps GAIN and the request is not abandoned.
        session.suspend(1);
        session.stop(2);
        Harness.settle();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, mHarness.lastFocusChange(afi));
        assertFalse(request(0).abandoned);

        session.close();
        // After close, the same client's request is refused instead of opening a new session.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, mHarness.requestFocus(afi));
    }

    /**
     * Static, so player ids keep rising across tests in the same JVM. Each configuration built
     * here gets a distinct id, starting at 1.
     */
    private static int sPlayerId;

    /**
     * Builds an AudioPlaybackConfiguration for uid around the given player through the hidden
     * PlayerIdCard constructor; asBinder is stubbed so the player gives a non-null binder.
     */
    private static AudioPlaybackConfiguration player(int uid, IPlayer player) {
        when(player.asBinder()).thenReturn(mock(IBinder.class));
        AudioAttributes attributes = new AudioAttributes.Builder().build();
        PlayerBase.PlayerIdCard card = ReflectionHelpers.callConstructor(
                PlayerBase.PlayerIdCard.class, ClassParameter.from(int.class, 2),
                ClassParameter.from(AudioAttributes.class, attributes),
                ClassParameter.from(IPlayer.class, player), ClassParameter.from(int.class, 0));
        return new AudioPlaybackConfiguration(card, ++sPlayerId, uid, 1);
    }

    /**
     * Replaces the shadow's active configurations and calls every registered playback callback
     * with the same list, as Android's audio service reports a change.
     */
    private void setPlayers(AudioPlaybackConfiguration... players) {
        ReflectionHelpers.setField(shadowOf(mHarness.audioManager()),
                "activePlaybackConfigurations", new ArrayList<>(Arrays.asList(players)));
        Set<AudioManager.AudioPlaybackCallback> callbacks = ReflectionHelpers.getField(
                shadowOf(mHarness.audioManager()), "audioPlaybackCallbacks");
        // Iterates over a copy, so a callback that changes the set while it is called does not
        // break the loop.
        for (AudioManager.AudioPlaybackCallback callback : new ArrayList<>(callbacks)) {
            callback.onPlaybackConfigChanged(Arrays.asList(players));
        }
    }

    /**
     * Verification counts every call made so far, so the list grows as more shaper operations
     * reach the same player. atLeastOnce fails if there are none.
     */
    private static List<Integer> shaperFlags(IPlayer player) throws Exception {
        ArgumentCaptor<VolumeShaperOperation> ops =
                ArgumentCaptor.forClass(VolumeShaperOperation.class);
        verify(player, atLeastOnce()).applyVolumeShaper(any(), ops.capture());
        List<Integer> flags = new ArrayList<>();
        for (VolumeShaperOperation op : ops.getAllValues()) flags.add(op.flags);
        return flags;
    }

    @Test
    public void systemDuckingShapesPlayersOfDuckedUid() throws Exception {
        AudioPlaybackConfiguration.sPlayerDeathMonitor = piid -> {};
        IPlayer ducked = mock(IPlayer.class);
        IPlayer other = mock(IPlayer.class);
        // Only the uid-10001 player belongs to the session that will be ducked; the uid-10002
        // player must stay untouched.
        setPlayers(player(10001, ducked), player(10002, other));
        AudioFocusInfo afi = Harness.focusInfo(10001, "client", AudioManager.AUDIOFOCUS_GAIN);
        mHarness.requestFocus(afi);
        ArcMediaSession session = (ArcMediaSession) request(0).session;

        session.startDucking();
        Harness.settle();
        // One shaper operation reaches the ducked uid's player and none reaches the other uid's
        // player.
        assertEquals(1, shaperFlags(ducked).size());
        verify(other, never()).applyVolumeShaper(any(), any());
        // The system ducks the volume, so the app is not told to duck itself.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, mHarness.lastFocusChange(afi));

        IPlayer started = mock(IPlayer.class);
        // A player of the ducked uid that appears while ducking is on is shaped at once, when the
        // configuration change arrives.
        setPlayers(player(10001, ducked), player(10001, started));
        assertEquals(1, shaperFlags(started).size());

        session.stopDucking();
        Harness.settle();
        // stopDucking adds a second operation to the new player, with flags different from the
        // first one.
        List<Integer> flags = shaperFlags(started);
        assertEquals(2, flags.size());
        assertTrue(flags.get(0) != flags.get(1));
    }

    @Test
    public void ineligibleOrVetoedSessionsAreNotSystemDucked() throws Exception {
        // Each of the first four sessions differs from the system-ducked case above in one way:
        // speech content, target SDK 25, the pauses-on-duckable-loss flag, or, for vetoed, a
        // second session of its uid (active) that is not ducking.
        AudioFocusInfo speech = Harness.focusInfo(10001, "speech", "com.example.app",
                AudioManager.AUDIOFOCUS_GAIN, 0, 30, AudioAttributes.CONTENT_TYPE_SPEECH);
        AudioFocusInfo oldSdk = Harness.focusInfo(10002, "old", "com.example.app",
                AudioManager.AUDIOFOCUS_GAIN, 0, 25, AudioAttributes.CONTENT_TYPE_MUSIC);
        AudioFocusInfo pauses = Harness.focusInfo(10003, "pauses", "com.example.app",
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_FLAG_PAUSES_ON_DUCKABLE_LOSS,
                30, AudioAttributes.CONTENT_TYPE_MUSIC);
        AudioFocusInfo vetoed = Harness.focusInfo(10004, "vetoed", AudioManager.AUDIOFOCUS_GAIN);
        AudioFocusInfo active = Harness.focusInfo(10004, "active", AudioManager.AUDIOFOCUS_GAIN);
        for (AudioFocusInfo afi : Arrays.asList(speech, oldSdk, pauses, vetoed, active)) {
            mHarness.requestFocus(afi);
        }
        // Ducks the first four sessions only, leaving active un-ducked.
        for (int i = 0; i < 4; i++) ((ArcMediaSession) request(i).session).startDucking();
        Harness.settle();

        for (AudioFocusInfo afi : Arrays.asList(speech, oldSdk, pauses, vetoed)) {
            // The client id is the failure message, so a failure names the session that was system
            // ducked.
            assertEquals(afi.getClientId(), AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                    mHarness.lastFocusChange(afi));
        }
    }
}
