// Stand-in for the generated mojom bindings: a UTF-16 string.
package org.chromium.mojo_base.mojom;

public final class String16 {
    public short[] data;
}
