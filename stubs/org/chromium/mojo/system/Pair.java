// Stand-in for the mojo system library: two values handed back together.
package org.chromium.mojo.system;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
