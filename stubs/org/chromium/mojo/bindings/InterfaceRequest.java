// Stand-in for the mojo bindings library: the receiving end of a message pipe, waiting for the
// implementation that Interface.Manager.bind gives it.
package org.chromium.mojo.bindings;

public class InterfaceRequest<I extends Interface> {
    final MessagePipe mPipe;

    InterfaceRequest(MessagePipe pipe) {
        mPipe = pipe;
    }
}
