// Stand-in for React Native's ReactApplicationContext (the React Native runtime cannot run on the JVM).
package com.facebook.react.bridge;

import android.content.Context;

/** The application-wide React context that native modules and packages are created with. */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
