// Stand-in for ARC's support library: a future that a mojo response completes through call(),
// and that its CancellationRelay cancels while it is still waiting.
package org.chromium.arc;

import java.util.concurrent.CompletableFuture;

public class FutureCallback<T> extends CompletableFuture<T> {
    public FutureCallback(CancellationRelay relay) {
        relay.add(this);
        whenComplete((value, error) -> relay.remove(this));
    }

    public void call(T value) {
        complete(value);
    }
}
