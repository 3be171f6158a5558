/*
 * Opens the AR unlock dialog for an issue, first popping the preview fragment if it is shown. The
 * dialog is added 100 ms later on the main looper, and only when no unlock fragment is attached,
 * so quick repeated calls don't stack dialogs.
 */
package com.garlano.istorie.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Handler;

import com.pelsanix.istorie.R;
import com.garlano.istorie.fragment.UnlockBookARDialogFragment;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.ui.activities.EnhancedStoreActivity;

/**
 * The main activity for the Store
 */
public class IStorieActivity extends EnhancedStoreActivity {


    @Override
    public void showUnlockFragmentForIssue(final Issue issue) {
        if (getFragmentManager().findFragmentByTag(TAG_PREVIEW) != null) {
            getFragmentManager().popBackStack();
        }

        // popBackStack runs asynchronously, so the delay lets the preview pop settle before the
        // replace runs.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A closed dialog stays in its back-stack entry, no longer added.
                Fragment shown = getFragmentManager().findFragmentByTag(TAG_UNLOCK_AR);
                if(shown == null || !shown.isAdded()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // With a back-stack entry, pressing back undoes the replace.
                    ft.addToBackStack(null);
                    UnlockBookARDialogFragment fragment = new UnlockBookARDialogFragment(issue);
                    ft.replace(R.id.unlock_ar_container_layout, fragment, TAG_UNLOCK_AR);
                    ft.commit();
                }
            }
        }, 100);

    }

}
