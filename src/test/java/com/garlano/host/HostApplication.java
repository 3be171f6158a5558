/*
 * Robolectric application whose onCreate runs before any test code. It gives the app's package
 * info a signature and sets a fixed Android id. It also creates one DataManager service and
 * registers that service's binder, so every bind to DataManager is answered with it.
 */
package com.garlano.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.garlano.magmanager.services.DataManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the Robolectric host: an installed app carries its signing certificate,
 * which Robolectric's package manager leaves out, and the system runs the app's DataManager
 * service when the store binds to it, which Robolectric does not do by itself. A device also has an
 * id.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // Replaces the package info's signature array with a single entry.
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01})};

        // A fixed value, so the device id is the same in every test.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        DataManager dataManager = Robolectric.buildService(DataManager.class).create().get();
        // onBind is called only once here, so every bind gets the same binder, backed by this one
        // service instance.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DataManager.class), dataManager.onBind(null));
    }
}
