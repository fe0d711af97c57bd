// Stand-in for React Native's SimpleViewManager (the React Native runtime cannot run on the JVM).
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager of a view laid out as a plain box. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
