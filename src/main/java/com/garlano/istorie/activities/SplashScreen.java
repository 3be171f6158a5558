package com.garlano.istorie.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelsanix.istorie.R;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.crashlytics.android.Crashlytics;

/**
 * Shows the splash screen, then starts the store.
 */
public class SplashScreen extends Activity {
    private Handler startStoreHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Add Crashlytics
        Crashlytics.start( this );
        setContentView(R.layout.splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startStoreHandler = new Handler();
        // Settings are loaded before the store activity starts and reads them.
        TargetSettingsUtils.loadSettingsFromResources(this);

        final Intent storeStartIntent = new Intent(this, IStorieActivity.class);
        // After 2000 ms the store opens. The splash then finishes, so Back does not return to it.
        startStoreHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(storeStartIntent);
                finish();
            }
        }, 2000);
    }

    /**
     * A splash that is left before the 2000 ms gives up its pending start; onStart posts it again.
     */
    @Override
    protected void onStop() {
        startStoreHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
