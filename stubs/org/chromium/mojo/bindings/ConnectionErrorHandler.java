// Stand-in for the mojo bindings library: told when a message pipe breaks.
package org.chromium.mojo.bindings;

import org.chromium.mojo.system.MojoException;

public interface ConnectionErrorHandler {
    void onConnectionError(MojoException e);
}
