// Stand-in for the generated mojom bindings: a random 128-bit token.
package org.chromium.mojo_base.mojom;

public final class UnguessableToken {
    public long high;
    public long low;
}
