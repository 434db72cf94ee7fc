// Stand-in for the mojo bindings library: an in-process mojo interface. A proxy from
// Manager.getInterfaceRequest sends each call through its message pipe to the implementation
// bound to the request, on the mojo thread and in order; calls sent before the bind wait for it.
package org.chromium.mojo.bindings;

import java.io.Closeable;

import org.chromium.mojo.system.Core;
import org.chromium.mojo.system.Pair;

public interface Interface extends ConnectionErrorHandler, Closeable {
    @Override
    void close();

    interface Proxy extends Interface {
        Handler getProxyHandler();

        interface Handler {
            void setErrorHandler(ConnectionErrorHandler errorHandler);
        }
    }

    class Manager<I extends Interface, P extends Proxy> {
        private final Class<P> mProxyClass;

        public Manager(Class<P> proxyClass) {
            mProxyClass = proxyClass;
        }

        public Pair<P, InterfaceRequest<I>> getInterfaceRequest(Core core) {
            MessagePipe pipe = new MessagePipe(core);
            P proxy = mProxyClass.cast(java.lang.reflect.Proxy.newProxyInstance(
                    mProxyClass.getClassLoader(), new Class<?>[] {mProxyClass}, pipe));
            return new Pair<>(proxy, new InterfaceRequest<I>(pipe));
        }

        /** Every proxy already sends through the mojo thread, so it is safe on any thread. */
        public P buildThreadSafeProxy(P proxy) {
            return proxy;
        }

        public void bind(I impl, InterfaceRequest<I> request) {
            request.mPipe.bind(impl);
        }
    }
}
