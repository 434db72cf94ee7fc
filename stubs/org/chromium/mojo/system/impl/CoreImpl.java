// Stand-in for the mojo system library: one in-process core whose single "mojo" thread delivers
// every message in the order it was sent.
package org.chromium.mojo.system.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.mojo.system.Core;

public class CoreImpl implements Core {
    private static final CoreImpl INSTANCE = new CoreImpl();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mojo");
        thread.setDaemon(true);
        return thread;
    });

    public static CoreImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void post(Runnable task) {
        mExecutor.execute(task);
    }
}
