package org.chromium.arc.media_session;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.GraphicBuffer;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.app.TaskStackListener;
import android.window.TaskSnapshot;

import org.chromium.arc.bridge.StandInBridgeHost;
import org.chromium.mojo_base.mojom.TimeDelta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 9 and 11: active Android sessions, host commands and task snapshots. */
@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    private final Harness mHarness = Harness.started();

    private static PlaybackState playing(long position) {
        return new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, position, 1f).build();
    }

    @Test
    public void playingSessionOpensHostRequestAndTakesCommands() throws Exception {
        ISessionController binder = mock(ISessionController.class);
        MediaController controller = mHarness.mediaController("com.example.player", binder);
        shadowOf(controller).setPlaybackState(playing(12000));

        mHarness.setActiveSessions(controller);
        assertEquals(1, mHarness.host.focusManager.requests.size());
        StandInBridgeHost.Request request = mHarness.host.focusManager.requests.get(0);
        assertEquals(3, request.type);

        request.session.suspend(1);
        request.session.seek(timeDelta(-5000000));
        request.session.seekTo(timeDelta(-1));
        Harness.settle();
        verify(binder).pause(anyString());
        verify(binder).seekTo(anyString(), eq(7000L));
        verify(binder, never()).seekTo(anyString(), eq(-1L));
    }

    private static TimeDelta timeDelta(long microseconds) {
        TimeDelta delta = new TimeDelta();
        delta.microseconds = microseconds;
        return delta;
    }

    @Test
    public void taskSnapshotBufferIsReleased() throws Exception {
        Object controllerManager =
                ReflectionHelpers.getField(mHarness.focusManager(), "mMediaControllerManager");
        TaskStackListener listener = ReflectionHelpers.getField(controllerManager, "mListener");
        TaskSnapshot snapshot = mock(TaskSnapshot.class);
        GraphicBuffer buffer = mock(GraphicBuffer.class);
        when(snapshot.getSnapshot()).thenReturn(buffer);

        listener.onTaskSnapshotChanged(1, snapshot);
        verify(buffer).destroy();
    }
}
