// Stand-in for ARC's bridge library: hands a service the browser host, here the in-process
// StandInBridgeHost at version 43, and wraps mojo interfaces in proxies on the mojo thread.
package org.chromium.arc.bridge;

import android.content.Context;

import java.util.function.BiConsumer;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.mojo.bindings.ConnectionErrorHandler;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo.bindings.InterfaceRequest;
import org.chromium.mojo.system.Pair;
import org.chromium.mojo.system.impl.CoreImpl;

public final class ArcBridgeSupport {
    private static final ArcBridgeSupport INSTANCE = new ArcBridgeSupport();

    private volatile ArcBridgeHost mHost = new StandInBridgeHost();
    private volatile int mHostVersion = 43;

    public static ArcBridgeSupport getInstance() {
        return INSTANCE;
    }

    /** Sets the host that later bridge requests get, and the version it speaks. */
    public void setHost(ArcBridgeHost host, int version) {
        mHost = host;
        mHostVersion = version;
    }

    public void requestArcBridgeProxyAsync(Context context, ArcService service, int minVersion) {
        ArcBridgeHost host = mHost;
        int version = mHostVersion;
        runOnMojoThread(() -> {
            if (version < minVersion) {
                service.onBridgeVersionMismatch(version);
            } else {
                service.onBridgeReady(host);
            }
        });
    }

    public void runOnMojoThread(Runnable task) {
        CoreImpl.getInstance().post(task);
    }

    /**
     * Binds impl to a new pipe and gives its proxy to callback on the mojo thread. Interfaces in
     * this process are at version 0.
     */
    public static <I extends Interface, P extends Interface.Proxy> void buildThreadSafeProxy(
            I impl, Interface.Manager<I, P> manager, ConnectionErrorHandler errorHandler,
            BiConsumer<P, Integer> callback) {
        INSTANCE.runOnMojoThread(() -> {
            Pair<P, InterfaceRequest<I>> pair = manager.getInterfaceRequest(CoreImpl.getInstance());
            manager.bind(impl, pair.second);
            P proxy = manager.buildThreadSafeProxy(pair.first);
            if (errorHandler != null) proxy.getProxyHandler().setErrorHandler(errorHandler);
            callback.accept(proxy, 0);
        });
    }
}
