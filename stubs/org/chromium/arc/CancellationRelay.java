// Stand-in for ARC's support library: cancels, at once, every FutureCallback made with it.
package org.chromium.arc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class CancellationRelay {
    private final Set<Future<?>> mFutures = ConcurrentHashMap.newKeySet();

    void add(Future<?> future) {
        mFutures.add(future);
    }

    void remove(Future<?> future) {
        mFutures.remove(future);
    }

    public void cancel(boolean mayInterruptIfRunning) {
        for (Future<?> future : mFutures) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}
