// Stand-in for the generated mojom bindings: a point on the monotonic clock, in microseconds.
package org.chromium.mojo_base.mojom;

public final class TimeTicks {
    public long internalValue;
}
