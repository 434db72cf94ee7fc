/*
 * Runs an Android service that makes itself ARC's MediaSessionInstance and, when the host asks,
 * keeps an ArcAudioFocusManager alive. On creation it requests the ARC bridge at version 43 or
 * newer, and onBridgeReady hands this service to the host. enableAudioFocus wraps the host's
 * AudioFocusManager in a thread-safe proxy and builds a fresh ArcAudioFocusManager from it.
 * disableAudioFocus, a connection error or onDestroy destroys that manager. The nested Receiver
 * starts the service with an optional uid, and onStartCommand passes that uid to
 * abandonAudioFocusForUid.
 * mLock guards the manager across all of these paths.
 */
package org.chromium.arc.media_session;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.MediaSessionInstance;
import org.chromium.media_session.mojom.AudioFocusManager;
import org.chromium.mojo.system.MojoException;

/**
 * Service for talking to ARC over a mojom.MediaSessionInstance instance.
 */
public class ArcMediaSessionService extends Service implements
        ArcService, MediaSessionInstance {
    private static final String TAG = "ArcMediaSessionService";

    /**
     * Created once per service instance; onBind hands out this same LocalBinder every time, so
     * tests can reach the running service.
     */
    private final IBinder mBinder = new LocalBinder();
    private final Object mLock = new Object();

    /**
     * Null while audio focus is disabled; any non-null value has already had initialize() called
     * under mLock.
     */
    @GuardedBy("mLock")
    private ArcAudioFocusManager mArcAudioFocusManager;

    /**
     * Receiver for handling intents that trigger bringing up the service.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, ArcMediaSessionService.class);
            // Only EXTRA_UID is copied. The -1 default is used only when the extra is present but
            // does not hold an int.
            if (intent.hasExtra(Intent.EXTRA_UID)) {
                serviceIntent.putExtra(
                        Intent.EXTRA_UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
            }
            // startService creates the service if needed, which runs onCreate and the bridge
            // request, and then delivers serviceIntent to onStartCommand.
            context.startService(serviceIntent);
        }
    }

    /**
     * Binder exposed from the service. This provides access methods for testing.
     */
    public class LocalBinder extends Binder {
        ArcMediaSessionService getServiceForTest() {
            return ArcMediaSessionService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Starting service...");
        // The bridge request is asynchronous, and its outcome arrives later through onBridgeReady
        // or onBridgeVersionMismatch.
        super.onCreate();
        // 43 is the minimum host bridge version that supports MediaSessionInstance.
        ArcBridgeSupport.getInstance()
                .requestArcBridgeProxyAsync(getApplicationContext(), this, 43);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service...");
        // The audio focus manager must not outlive the service.
        disableAudioFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Holding the lock keeps disableAudioFocus or enableAudioFocusInternal from destroying the
        // manager between the null check and the call. Without a manager, the uid is dropped.
        synchronized (mLock) {
            if (intent != null && intent.hasExtra(Intent.EXTRA_UID)
                    && mArcAudioFocusManager != null) {
                // Pass intent uid to AudioFocusManager.
                mArcAudioFocusManager.abandonAudioFocusForUid(
                        intent.getIntExtra(Intent.EXTRA_UID, -1));
            }
            // With START_STICKY the system may restart the service with a null intent, which is
            // why the intent is null-checked above.
            return START_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onBridgeReady(ArcBridgeHost bridgeHost) {
        // Registers this object with the host as the MediaSessionInstance. The host then drives
        // enableAudioFocus and disableAudioFocus.
        bridgeHost.onMediaSessionInstanceReady(this);
    }

    public void onBridgeVersionMismatch(int version) {
        Log.e(TAG, "MediaSessionInstance not supported on host bridge version " + version
                + ", need at least version 43");
    }

    // Implement MediaSessionInstance
    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
    }

    @Override
    public void onConnectionError(MojoException e) {
        // Ensure audio focus is disabled.
        Log.e(TAG, "Mojo connection error", e);
        // Destroys the manager so it does not outlive the broken connection.
        disableAudioFocus();
    }

    @VisibleForTesting
    /* package */ void setAudioFocusManagerForTest(
            ArcAudioFocusManager arcAudioFocusManager) {
        synchronized (mLock) {
            mArcAudioFocusManager = arcAudioFocusManager;
        }
    }

    @VisibleForTesting
    /* package */ ArcAudioFocusManager getAudioFocusManagerForTest() {
        synchronized (mLock) {
            return mArcAudioFocusManager;
        }
    }

    @Override
    public void enableAudioFocus(AudioFocusManager focusManager) {
        Log.i(TAG, "enableAudioFocus");

        // The proxy's callback receives the wrapped manager and its version. The version is only
        // logged, and the wrapped manager is passed to enableAudioFocusInternal.
        ArcBridgeSupport.buildThreadSafeProxy(focusManager, AudioFocusManager.MANAGER,
                this, (manager, version) -> {
                    Log.e(TAG, "AudioFocusManager version " + version);
                    enableAudioFocusInternal(manager);
                });
    }

    @VisibleForTesting
    /* package */ void enableAudioFocusInternal(AudioFocusManager focusManager) {
        // Any previous manager is destroyed before its replacement is built, so two managers never
        // exist at once. Building and initializing inside the lock means onStartCommand sees
        // either no manager or a fully initialized one.
        synchronized (mLock) {
            if (mArcAudioFocusManager != null) {
                mArcAudioFocusManager.destroy();
                mArcAudioFocusManager = null;
            }

            Context context = getApplicationContext();
            mArcAudioFocusManager = new ArcAudioFocusManager(context, focusManager,
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            mArcAudioFocusManager.initialize();
        }
    }

    @Override
    public void disableAudioFocus() {
        Log.i(TAG, "disableAudioFocus");
        // Calling this twice is harmless: the second call finds null and does nothing.
        synchronized (mLock) {
            if (mArcAudioFocusManager != null) {
                mArcAudioFocusManager.destroy();
                mArcAudioFocusManager = null;
            }
        }
    }
}
