// Stand-in for the generated mojom bindings: a span of time.
package org.chromium.mojo_base.mojom;

public final class TimeDelta {
    public long microseconds;
}
