/*
 * Covers how the service follows Android's active media sessions. A playing controller listed
 * through the Harness opens a host request, and commands on that request's session reach the
 * ISessionController mock. Sessions that are stopped or leave the active list are abandoned. The
 * tests also check that raise starts the app only when a launcher activity resolves, and that the
 * task snapshot listener frees the snapshot's buffer.
 */
package org.chromium.arc.media_session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.GraphicBuffer;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.app.TaskStackListener;
import android.window.TaskSnapshot;

import org.chromium.arc.bridge.StandInBridgeHost;
import org.chromium.media_session.mojom.MediaSession;
import org.chromium.mojo_base.mojom.TimeDelta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 9 and 11: active Android sessions, host commands and task snapshots. */
@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own service at boot with
     * host version 43.
     */
    private final Harness mHarness = Harness.started();

    private final ISessionController mBinder = mock(ISessionController.class);
    /**
     * Verifications on mBinder show which host commands reached the app's session.
     */
    private final MediaController mController =
            mHarness.mediaController("com.example.player", mBinder);

    /** Lists the controller as playing at position and returns the request the host got. */
    private StandInBridgeHost.Request listPlaying(long position) {
        // The state is set first, so it is already in place when the active list is published.
        shadowOf(mController).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, position, 1f).build());
        mHarness.setActiveSessions(mController);
        return mHarness.host.focusManager.requests.get(0);
    }

    @Test
    public void playingSessionOpensHostRequestAndTakesCommands() throws Exception {
        StandInBridgeHost.Request request = listPlaying(12000);
        assertEquals(1, mHarness.host.focusManager.requests.size());
        // A listed controller session is recorded with type 3, while app focus sessions get type
        // 2.
        assertEquals(3, request.type);

        // Type 1 is what a controller session acts on; the focus sessions in AudioFocusTest act on
        // type 0 instead.
        request.session.suspend(1);
        // From position 12000 ms, a seek of -5000000 µs (-5000 ms) lands at 7000, the value
        // verified below.
        request.session.seek(timeDelta(-5000000));
        request.session.seekTo(timeDelta(-1));
        Harness.settle();
        verify(mBinder).pause(anyString());
        verify(mBinder).seekTo(anyString(), eq(7000L));
        // The seekTo with a negative time does not reach the binder as -1.
        verify(mBinder, never()).seekTo(anyString(), eq(-1L));
    }

    @Test
    public void closedControllersAreRebuiltAndGoneOnesDestroyed() throws Exception {
        StandInBridgeHost.Request first = listPlaying(0);
        mHarness.setActiveSessions(mController);
        // Listing the same controller again does not open a second host request.
        assertEquals(1, mHarness.host.focusManager.requests.size());

        first.session.stop(1);
        Harness.settle();
        verify(mBinder).stop(anyString());
        // Stop is forwarded to the app and also abandons the host request.
        assertTrue(first.abandoned);

        mHarness.setActiveSessions(mController);
        // After a stop, the same controller listed again is rebuilt into a new host request.
        assertEquals(2, mHarness.host.focusManager.requests.size());
        StandInBridgeHost.Request second = mHarness.host.focusManager.requests.get(1);
        mHarness.setActiveSessions();
        // An empty active list abandons the session that was dropped.
        assertTrue(second.abandoned);
    }

    @Test
    public void invalidTypesAreIgnoredAndRaiseNeedsALauncher() throws Exception {
        MediaSession session = listPlaying(0).session;

        // Type 0 is ignored here, and raise starts nothing while no launcher activity resolves for
        // the package.
        session.suspend(0);
        session.stop(0);
        session.raise();
        Harness.settle();
        verify(mBinder, never()).pause(anyString());
        verify(mBinder, never()).stop(anyString());
        assertNull(shadowOf(mHarness.app).getNextStartedActivity());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.player";
        launcher.activityInfo.name = "com.example.player.Main";
        // Registers a MAIN/LAUNCHER activity for com.example.player, so raise can resolve it.
        shadowOf(mHarness.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage("com.example.player"), launcher);
        session.raise();
        Harness.settle();
        Intent started = shadowOf(mHarness.app).getNextStartedActivity();
        assertEquals("com.example.player.Main", started.getComponent().getClassName());
        // Masks the flags so only these two are compared; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * TimeDelta carries microseconds, so 5 seconds is 5000000.
     */
    private static TimeDelta timeDelta(long microseconds) {
        TimeDelta delta = new TimeDelta();
        delta.microseconds = microseconds;
        return delta;
    }

    @Test
    public void taskSnapshotBufferIsReleased() throws Exception {
        // Reaches the private controller manager and its listener by reflection, to call the
        // listener as the system would.
        Object controllerManager =
                ReflectionHelpers.getField(mHarness.focusManager(), "mMediaControllerManager");
        TaskStackListener listener = ReflectionHelpers.getField(controllerManager, "mListener");
        TaskSnapshot snapshot = mock(TaskSnapshot.class);
        GraphicBuffer buffer = mock(GraphicBuffer.class);
        when(snapshot.getSnapshot()).thenReturn(buffer);

        // Task id 1 with a snapshot whose buffer must be destroyed once it has been handled.
        listener.onTaskSnapshotChanged(1, snapshot);
        verify(buffer).destroy();
    }
}
