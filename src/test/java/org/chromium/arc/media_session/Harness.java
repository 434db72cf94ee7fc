package org.chromium.arc.media_session;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.audiopolicy.AudioPolicy;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.StandInBridgeHost;
import org.chromium.media_session.mojom.MediaImage;
import org.chromium.media_session.mojom.MediaMetadata;
import org.chromium.media_session.mojom.MediaPosition;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.media_session.mojom.MediaSessionObserver;
import org.chromium.mojo.system.MojoException;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android and the browser host around the service: the Receiver gets broadcasts, the
 * service is built from the intent it starts, a mock IAudioService stands in for Android's audio
 * service, and focus requests arrive through the registered audio policy.
 */
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    final IAudioService audioService = mock(IAudioService.class);
    final StandInBridgeHost host = new StandInBridgeHost();
    private ServiceController<ArcMediaSessionService> mController;

    Harness(int hostVersion) {
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", audioService);
        ArcBridgeSupport.getInstance().setHost(host, hostVersion);
    }

    /** Starts the service at boot, with the host enabling audio focus. */
    static Harness started() {
        Harness harness = new Harness(43);
        harness.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return harness;
    }

    /** Delivers the broadcast to the Receiver and runs the service command it starts. */
    ArcMediaSessionService broadcast(Intent intent) {
        deliver(intent);
        Intent started = shadowOf(app).getNextStartedService();
        if (mController == null) {
            mController = Robolectric.buildService(ArcMediaSessionService.class, started).create();
        }
        mController.withIntent(started).startCommand(0, 1);
        settle();
        return mController.get();
    }

    /**
     * Robolectric registers the manifest's receivers by action only, so an intent with data is
     * handed to the Receiver itself.
     */
    void deliver(Intent intent) {
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
        } else {
            new ArcMediaSessionService.Receiver().onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    ArcMediaSessionService service() {
        return mController.get();
    }

    ArcAudioFocusManager focusManager() {
        return service().getAudioFocusManagerForTest();
    }

    /** Runs the mojo thread and the main looper until both are idle. */
    static void settle() {
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            ArcBridgeSupport.getInstance().runOnMojoThread(latch::countDown);
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The focus policy of the current ArcAudioFocusManager. */
    AudioPolicy policy() {
        return ReflectionHelpers.getField(focusManager(), "mAudioPolicy");
    }

    List<AudioPolicy> policies() {
        Map<String, AudioPolicy> policies =
                ReflectionHelpers.getField(shadowOf(audioManager()), "registeredAudioPolicies");
        return new ArrayList<>(policies.values());
    }

    static AudioFocusInfo focusInfo(int uid, String clientId, int gainRequest) {
        return focusInfo(uid, clientId, "com.example.app", gainRequest, 0, 30,
                AudioAttributes.CONTENT_TYPE_MUSIC);
    }

    static AudioFocusInfo focusInfo(int uid, String clientId, String packageName, int gainRequest,
            int flags, int sdk, int contentType) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(contentType).build();
        return new AudioFocusInfo(attributes, uid, clientId, packageName, gainRequest, 0, flags,
                sdk);
    }

    /** Android's side of an app's focus request: the policy listener, then the answer given. */
    int requestFocus(AudioFocusInfo afi) throws Exception {
        policy().cb().notifyAudioFocusRequest(afi, AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        settle();
        ArgumentCaptor<Integer> result = ArgumentCaptor.forClass(Integer.class);
        verify(audioService, atLeastOnce())
                .setFocusRequestResultFromExtPolicy(eq(afi), result.capture(), any());
        return result.getValue();
    }

    void abandonFocus(AudioFocusInfo afi) throws Exception {
        policy().cb().notifyAudioFocusAbandon(afi);
        settle();
    }

    /** The last focus change the service dispatched to Android for afi's client. */
    int lastFocusChange(AudioFocusInfo afi) throws Exception {
        ArgumentCaptor<AudioFocusInfo> info = ArgumentCaptor.forClass(AudioFocusInfo.class);
        ArgumentCaptor<Integer> change = ArgumentCaptor.forClass(Integer.class);
        verify(audioService, atLeastOnce()).dispatchFocusChange(info.capture(), change.capture(),
                any());
        for (int i = info.getAllValues().size() - 1; i >= 0; i--) {
            if (info.getAllValues().get(i).getClientId().equals(afi.getClientId())) {
                return change.getAllValues().get(i);
            }
        }
        throw new AssertionError("no focus change for " + afi.getClientId());
    }

    /** An Android media session of the given app, reached through a mock session binder. */
    MediaController mediaController(String packageName, ISessionController binder) {
        when(binder.asBinder()).thenReturn(mock(IBinder.class));
        MediaController controller =
                new MediaController(app, new MediaSession.Token(10001, binder));
        shadowOf(controller).setPackageName(packageName);
        return controller;
    }

    /** Lists the given sessions as the active ones, as the media session service does. */
    void setActiveSessions(MediaController... controllers) {
        // Android hands the whole list in one call; the shadow's add and clear each call once.
        Set<MediaSessionManager.OnActiveSessionsChangedListener> listeners =
                ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "listeners");
        for (MediaSessionManager.OnActiveSessionsChangedListener listener
                : new ArrayList<>(listeners)) {
            listener.onActiveSessionsChanged(List.of(controllers));
        }
        settle();
    }

    /** Records what a browser-side observer hears, in order. */
    static final class Observer implements MediaSessionObserver {
        final List<Object> events = new ArrayList<>();
        MediaSessionInfo info;
        int[] actions;
        MediaMetadata metadata;
        Map<Integer, MediaImage[]> images;
        MediaPosition position;

        @Override
        public synchronized void mediaSessionInfoChanged(MediaSessionInfo info) {
            events.add("info");
            this.info = info;
        }

        @Override
        public synchronized void mediaSessionActionsChanged(int[] actions) {
            events.add("actions");
            this.actions = actions;
        }

        @Override
        public synchronized void mediaSessionMetadataChanged(MediaMetadata metadata) {
            events.add("metadata");
            this.metadata = metadata;
        }

        @Override
        public synchronized void mediaSessionImagesChanged(Map<Integer, MediaImage[]> images) {
            events.add("images");
            this.images = images;
        }

        @Override
        public synchronized void mediaSessionPositionChanged(MediaPosition position) {
            events.add("position");
            this.position = position;
        }

        @Override
        public void close() {}

        @Override
        public void onConnectionError(MojoException e) {}
    }
}
