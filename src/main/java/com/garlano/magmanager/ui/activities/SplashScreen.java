/*
 * Shows a splash layout and loads target settings. After two seconds it opens
 * EnhancedStoreActivity and closes itself, and onStop cancels that pending start if the screen is
 * left early.
 */
package com.garlano.magmanager.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.crashlytics.android.Crashlytics;

public class SplashScreen extends Activity {

    private Handler mainStoreStartHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is started before setContentView, ahead of any other work in this screen.
        Crashlytics.start(this);
        setContentView(R.layout.splash);

    }

    @Override
    protected void onStart() {

        super.onStart();

        mainStoreStartHandler = new Handler();

        // Settings are loaded here rather than in onCreate, so they are loaded again each time the
        // splash becomes visible and always before the delayed start is posted.
        TargetSettingsUtils.loadSettingsFromResources(this);

        final Intent storeStartIntent = new Intent (this, EnhancedStoreActivity.class);

        mainStoreStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(storeStartIntent);
                // finish removes the splash so that going back from the store does not return to
                // it.
                finish();
            }
        }, 2000);
    }

    /**
     * A splash that is left before the 2000 ms gives up its pending start; onStart posts it again.
     */
    @Override
    protected void onStop() {
        mainStoreStartHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
