package com.garlano.host;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the Robolectric host: an installed app carries its signing certificate,
 * which Robolectric's package manager leaves out.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01})};
    }
}
