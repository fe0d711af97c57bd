// Stand-in for React Native's Promise (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** The answer to a JavaScript call of a native module method; the caller of the method supplies it. */
public interface Promise {
    void resolve(@Nullable Object value);

    void reject(Throwable throwable);
}
