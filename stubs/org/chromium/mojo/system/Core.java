// Stand-in for the mojo system library: the core that message pipes run on.
package org.chromium.mojo.system;

public interface Core {
    /** Runs the task on the mojo thread, after every task posted before it. */
    void post(Runnable task);
}
