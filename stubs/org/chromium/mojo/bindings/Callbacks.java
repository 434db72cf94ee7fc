// Stand-in for the mojo bindings library: the shapes of mojo response callbacks.
package org.chromium.mojo.bindings;

public interface Callbacks {
    interface Callback0 {
        void call();
    }

    interface Callback1<T> {
        void call(T value);
    }
}
