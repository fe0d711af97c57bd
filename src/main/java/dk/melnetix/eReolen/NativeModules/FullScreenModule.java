/*
 * Bridge module, exposed to JavaScript as "FullScreen", that switches immersive full-screen mode
 * and portrait locking on the current activity. Each method posts its work to the UI thread, where
 * window and orientation changes must run, and does nothing when no activity is attached.
 */
package dk.melnetix.eReolen.NativeModules;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class FullScreenModule extends ReactContextBaseJavaModule {

  public FullScreenModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "FullScreen";
  }

  @Override
  public void initialize(){}

  @ReactMethod
  public void onFullScreen(){
    UiThreadUtil.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (getCurrentActivity() == null)
          return;

          // Low profile dims the system bars, hide-navigation and fullscreen hide them, and
          // immersive sticky lets a swipe reveal them briefly without clearing these flags.
          getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    });
  }

  @ReactMethod
  public void offFullScreen(){
    UiThreadUtil.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (getCurrentActivity() == null)
          return;

          // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears all four flags set by onFullScreen at
          // once.
          getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    });
  }

  @ReactMethod
  public void onLandscapeMode(){
    UiThreadUtil.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (getCurrentActivity() == null)
          return;

          // Lets the system pick the orientation, which allows landscape without forcing it.
          getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    });
  }


  @ReactMethod
  public void offLandscapeMode(){
    UiThreadUtil.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (getCurrentActivity() == null)
          return;

          // Locks portrait whatever the device orientation; onLandscapeMode lifts the lock again.
          getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    });
  }
}
