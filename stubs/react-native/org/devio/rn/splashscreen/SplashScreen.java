// Stand-in for react-native-splash-screen's SplashScreen (it builds only against React Native
// itself).
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {

    /** Shows the app's launch_screen layout as a full-screen dialog over activity. */
    public static void show(final Activity activity) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            dialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
            // Nothing here can close this dialog, unlike the library, whose hide dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        });
    }
}
