// Stand-in for the mojo bindings library: an in-process message pipe. Its state is only touched
// on the mojo thread. A call that the implementation throws from breaks the pipe and reaches the
// proxy's error handler.
package org.chromium.mojo.bindings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;

import org.chromium.mojo.system.Core;
import org.chromium.mojo.system.MojoException;

class MessagePipe implements InvocationHandler, Interface.Proxy.Handler {
    private final Core mCore;
    private final ArrayDeque<Runnable> mWaiting = new ArrayDeque<>();
    private volatile ConnectionErrorHandler mErrorHandler;
    private Object mImpl;
    private boolean mClosed;

    MessagePipe(Core core) {
        mCore = core;
    }

    void bind(Object impl) {
        mCore.post(() -> {
            mImpl = impl;
            while (!mWaiting.isEmpty()) mWaiting.poll().run();
        });
    }

    @Override
    public void setErrorHandler(ConnectionErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getProxyHandler":
                return this;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return method.getDeclaringClass().getName() + "@" + System.identityHashCode(proxy);
            default:
                mCore.post(() -> deliver(method, args));
                return null;
        }
    }

    private void deliver(Method method, Object[] args) {
        if (mClosed) return;
        if (mImpl == null) {
            mWaiting.add(() -> deliver(method, args));
            return;
        }
        try {
            // The implementation receives the very objects the caller passed, whereas real mojo
            // serializes arguments, so a receiver there gets its own copies and changes made on
            // either side stay separate.
            method.invoke(mImpl, args);
        } catch (InvocationTargetException e) {
            mClosed = true;
            ConnectionErrorHandler handler = mErrorHandler;
            if (handler != null) handler.onConnectionError(new MojoException(e.getCause()));
            return;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (method.getName().equals("close")) mClosed = true;
    }
}
