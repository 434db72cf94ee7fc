package org.chromium.arc.media_session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.net.Uri;

import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.media_session.mojom.AudioFocusRequestClient;
import org.chromium.media_session.mojom.MediaSession;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.mojo.bindings.InterfaceRequest;
import org.chromium.mojo.system.MojoException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 and 2: the start, and the host enabling and disabling audio focus. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void bootStartsServiceAndHandsItToHost() {
        Harness harness = Harness.started();

        assertSame(harness.service(), harness.host.instance);
        assertNotNull(harness.focusManager());
    }

    @Test
    public void receiverCopiesOnlyTheUid() {
        // Version 43 is accepted here and 42 is rejected below; the bridge stub rejects when
        // version < minVersion, so the service asks for 43.
        Harness harness = new Harness(43);
        harness.deliver(new Intent(Intent.ACTION_PACKAGE_RESTARTED,
                Uri.parse("package:com.example.app")).putExtra(Intent.EXTRA_UID, 10001));

        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(ArcMediaSessionService.class.getName(), started.getComponent().getClassName());
        // Only the uid extra is carried over, and the package-restart action is not.
        assertEquals(10001, started.getIntExtra(Intent.EXTRA_UID, -1));
        assertNull(started.getAction());
    }

    @Test
    public void oldHostGetsVersionMismatch() {
        Harness harness = new Harness(42);
        harness.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(harness.host.instance);
        assertNull(harness.focusManager());
        assertTrue(ShadowLog.getLogsForTag("ArcMediaSessionService").stream().anyMatch(
                log -> log.msg.contains("host bridge version 42")));
    }

    @Test
    public void hostEnablesRebuildsAndDisablesAudioFocus() throws Exception {
        Harness harness = Harness.started();
        ArcAudioFocusManager first = harness.focusManager();
        AudioPolicy firstPolicy = harness.policy();
        assertTrue(harness.policies().contains(firstPolicy));

        // Enabling again with the same host manager still builds a new focus manager and registers
        // a new policy.
        harness.host.instance.enableAudioFocus(harness.host.focusManager);
        Harness.settle();
        assertNotSame(first, harness.focusManager());
        assertTrue(harness.policies().contains(harness.policy()));
        // The first policy is unregistered through its callback once it has been replaced.
        verify(harness.audioService).unregisterAudioPolicyAsync(firstPolicy.cb());

        AudioPolicy secondPolicy = harness.policy();
        harness.host.instance.disableAudioFocus();
        // This is checked without settling first, so disabling is expected to take effect at once.
        assertNull(harness.focusManager());
        verify(harness.audioService).unregisterAudioPolicyAsync(secondPolicy.cb());
    }

    @Test
    public void connectionErrorDisablesAudioFocus() throws Exception {
        Harness harness = Harness.started();
        // A host whose focus manager breaks its pipe on the first request.
        harness.service().enableAudioFocus(new AudioFocusManager() {
            @Override
            public void requestAudioFocus(InterfaceRequest<AudioFocusRequestClient> client,
                    MediaSession session, MediaSessionInfo info, int type,
                    RequestAudioFocusResponse callback) {
                // The throw breaks the message pipe, which passes the error to the proxy's error
                // handler.
                throw new IllegalStateException("host gone");
            }

            @Override
            public void close() {}

            @Override
            public void onConnectionError(MojoException e) {}
        });
        Harness.settle();
        // A 50 timeout makes the unanswered request fail quickly; finally puts back 200 so later
        // tests are not affected.
        ArcMediaSession.setTimeoutForTest(50);
        try {
            assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, harness.requestFocus(
                    Harness.focusInfo(10001, "client", AudioManager.AUDIOFOCUS_GAIN)));
        } finally {
            ArcMediaSession.setTimeoutForTest(200);
        }
        // Settles so that the connection error has been handled before the focus manager is
        // checked.
        Harness.settle();

        assertNull(harness.focusManager());
    }
}
