/*
 * Application class that hosts the React Native runtime and registers the native packages
 * JavaScript can call. The embedded ReactNativeHost names "index" as the bundle's entry module and
 * builds the package list: autolinked packages first, then Firebase packages and the app's own
 * bridge packages. onCreate initialises SoLoader before the React instance manager is touched. It
 * then enables Firebase Realtime Database disk persistence and keeps the "v1" location synced.
 * registerReceiver is overridden so that, on Android 14 with a matching target SDK, two-argument
 * receiver registrations through this context get an explicit not-exported flag.
 */
package dk.melnetix.eReolen;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.devsupport.DevInternalSettings;
import com.facebook.soloader.SoLoader;
import com.google.firebase.database.FirebaseDatabase;
import com.evnedor.playercomponent.services.EvnedorDownloadService;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import dk.melnetix.eReolen.EReolenPlayer.EReolenPlayerPackage;
import dk.melnetix.eReolen.EReolenReader.EReolenReaderPackage;
import dk.melnetix.eReolen.NativeModules.DecryptPackage;
import dk.melnetix.eReolen.NativeModules.FullScreenPackage;
import dk.melnetix.eReolen.NativeModules.EvnedorDownloadServicePackage;
import dk.melnetix.eReolen.NativeModules.PublicationDownloadServicePackage;

import io.invertase.firebase.analytics.RNFirebaseAnalyticsPackage;
import io.invertase.firebase.auth.RNFirebaseAuthPackage;
import io.invertase.firebase.config.RNFirebaseRemoteConfigPackage;
import io.invertase.firebase.database.RNFirebaseDatabasePackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;
import io.invertase.firebase.storage.RNFirebaseStoragePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    public EvnedorDownloadService mDownloadService;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the build type, and the release build sets DEBUG to false,
            // so it is off here.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked are added manually here
            packages.add(new SafeAreaContextPackage());
            // These are added by hand on top of the autolinked list; a package that PackageList
            // already contains would end up in the list twice.
            packages.add(new RNFirebaseDatabasePackage());
            packages.add(new RNFirebaseCrashlyticsPackage());
            packages.add(new RNFirebaseAnalyticsPackage());
            packages.add(new RNFirebaseStoragePackage());
            packages.add(new RNFirebaseAuthPackage());
            packages.add(new RNFirebaseRemoteConfigPackage());
            // Custom packages
            packages.add(new FullScreenPackage());
            // The app's own bridge packages; a package left out here makes its modules unreachable
            // from JavaScript.
            packages.add(new DecryptPackage());
            packages.add(new EReolenPlayerPackage());
            packages.add(new EReolenReaderPackage());
            packages.add(new EvnedorDownloadServicePackage());
            packages.add(new PublicationDownloadServicePackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // Module name the host loads as the JavaScript entry point of the bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be ready before React Native loads its native libraries, so this precedes
        // the next line, whose getReactInstanceManager call builds the instance manager.
        SoLoader.init(this, /* native exopackage */ false);
        // The cast requires the dev settings object to be a DevInternalSettings; any other type
        // throws ClassCastException here during startup.
        DevInternalSettings devSettings = (DevInternalSettings) getReactNativeHost().getReactInstanceManager().getDevSupportManager().getDevSettings();
        // Firebase requires setPersistenceEnabled before any other use of the database instance,
        // so it must stay ahead of getReference.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        // Keeps the "v1" location cached locally and updated even with no active listeners, so its
        // data is readable offline.
        FirebaseDatabase.getInstance().getReference("v1").keepSynced(true);
        if(devSettings != null){
            // Turns off delta bundle loading whenever developer settings are present.
            devSettings.setBundleDeltasEnabled(false);
        }
    }

    @TargetApi(LOLLIPOP)
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 14, apps targeting it must pass an export flag when registering a context
        // receiver or the call throws; RECEIVER_NOT_EXPORTED limits senders to this app and the
        // system.
        if (SDK_INT >= UPSIDE_DOWN_CAKE &&
                getApplicationInfo().targetSdkVersion >= UPSIDE_DOWN_CAKE) {
            // UPSIDE_DOWN_CAKE requires an explicit export flag when registering a receiver
            return super.registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        }

        // Older platforms or lower target SDKs keep the plain two-argument call, which needs no
        // flag.
        return super.registerReceiver(receiver, filter);
    }


}
