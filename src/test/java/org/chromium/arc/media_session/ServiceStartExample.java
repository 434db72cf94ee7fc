package org.chromium.arc.media_session;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the service as Android would at boot: the broadcast reaches the Receiver, the service it
 * starts is created and started, and the bridge hands it to the host stand-in, which enables audio
 * focus. Prints what the service logged. Run with: mvn -q test -Dtest=ServiceStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartExample {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ArcMediaSessionService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            ArcBridgeSupport.getInstance().runOnMojoThread(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
