// Stand-in for the mojo system library: the error a broken message pipe reports.
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
    public MojoException(Throwable cause) {
        super(cause);
    }
}
