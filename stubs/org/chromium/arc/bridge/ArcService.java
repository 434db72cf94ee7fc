// Stand-in for ARC's bridge library: a service that asks the bridge for the host.
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    void onBridgeReady(ArcBridgeHost bridgeHost);

    void onBridgeVersionMismatch(int version);
}
