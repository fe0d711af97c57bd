// Stand-in for React Native's ViewManager (the React Native runtime cannot run on the JVM).
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Creates the native views of one JavaScript component. C is the type of the component's layout
 * node, which this stand-in does not use.
 */
public abstract class ViewManager<T extends View, C> {

    /** The component name JavaScript uses. */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Creates a view as the host does when JavaScript renders the component: its id is reactTag. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public @Nullable Map<String, Object> getConstants() {
        return null;
    }

    public @Nullable Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
