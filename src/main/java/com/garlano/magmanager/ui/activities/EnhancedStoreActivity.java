/*
 * Runs the main store screen on top of the reader activity it extends: onCreate places the issue
 * grid fragment, wires the header controls and bumps a launch counter in default shared
 * preferences. The store/library toggle flips the shared isInStore flag and announces each switch
 * with a "storeStatedChanged" broadcast. Header images, bus events and the goToStore/goToLibrary
 * callbacks all drive that toggle. Bus events, received only between onResume and onPause, feed
 * the language icon, the category list and the every-fourth-launch subscription prompt, while the
 * show methods open dialog fragments kept single by their tags. Reading a locked issue's sample
 * chains two self-unregistering broadcast receivers so that, once the reader stops and its dialog
 * is clicked, the issue's preview opens.
 */
package com.garlano.magmanager.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.kidsbookreader.KidsBookReader;
import com.garlano.kidsbookreader.KidsRenderer;
import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.interfaces.MainActivityInterface;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.BookGradeData;
import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.IssueSampleLockManager;
import com.garlano.magmanager.model.Language;
import com.garlano.magmanager.model.Sample;
import com.garlano.magmanager.otto.events.CurrentCategoryChangedByUserEvent;
import com.garlano.magmanager.otto.events.CurrentLanguageUpdatedEvent;
import com.garlano.magmanager.otto.events.PricesUpdatedEvent;
import com.garlano.magmanager.otto.events.RequestStoreChangeEvent;
import com.garlano.magmanager.otto.events.SearchTermChangedByUserEvent;
import com.garlano.magmanager.purchases.InAppLayer;
import com.garlano.magmanager.services.DataManager;
import com.garlano.magmanager.tracking.AnalyticsTracking;
import com.garlano.magmanager.ui.fragment.BookGradesListDialogFragment;
import com.garlano.magmanager.ui.fragment.BuyOrSubscribeDialogFragment;
import com.garlano.magmanager.ui.fragment.CategoryPickerDialogFragment;
import com.garlano.magmanager.ui.fragment.CodeUnlockFragment;
import com.garlano.magmanager.ui.fragment.InfoDialogFragment;
import com.garlano.magmanager.ui.fragment.LanguagePickerDialogFragment;
import com.garlano.magmanager.ui.fragment.PreviewIssueFragment;
import com.garlano.magmanager.ui.fragment.SendGradesDialogFragment;
import com.garlano.magmanager.ui.fragment.StoreIssueGridFragment;
import com.garlano.magmanager.ui.fragment.SubscriptionsInformationDialogFragment;
import com.garlano.magmanager.ui.fragment.WebViewDialogFragment;
import com.garlano.magmanager.util.FileUtils;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.garlano.magmanager.util.UIUtils;
import com.garlano.utils.lib.GarlanoUtils;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import uk.co.josephearl.foundry.FoundryLayoutInflater;

public class EnhancedStoreActivity extends KidsBookReader implements MainActivityInterface, InfoDialogFragment.InfoDialogFragmentDelegate {

    /**
     * Used both as the log tag and as the fragment tag under which onCreate stores and later finds
     * the issue grid fragment, so changing it breaks reuse of that fragment after recreation.
     */
    private final String TAG = "StoreActivity";

    public static final String PRESENTATION_LAYER_PATH_STRING = "presentationlayer";

    /**
     * Fragment tag of the preview dialog; the buy and code-unlock flows look it up to pop the
     * preview before opening their own dialog.
     */
    protected final String TAG_PREVIEW = "PreviewActivity";

    private final String TAG_INFO = "INFO";
    /**
     * The show methods below look their dialogs up by these tags, and a dialog already present
     * under its tag is not added a second time.
     */
    private final String TAG_WEBVIEW = "WEB_VIEW";
    private final String TAG_SUB_INFO = "SUB_INFO";
    private final String TAG_BOOK_GRADES_INFO = "BOOK_GRADES_INFO";
    private final String TAG_SEND_GRADES = "SEND_GRADES";
    private final String TAG_BUY_OR_SUBSCRIBE = "BUY_OR_SUBSCRIBE";
    protected final String TAG_UNLOCK_AR = "UNLOCK_AR";
    private final String TAG_UNLOCK_CODE = "UNLOCK_CODE";

    private Intent dataManagerIntent = null;

    private Handler mySuperHandler;

    /**
     * Id of the issue awaiting delete confirmation; -1 means none is pending, and both confirm and
     * cancel reset it to -1.
     */
    private long issueIdBeingDeleted = -1L;

    /**
     * True while the store is shown, false for the library; it starts true to match the
     * store_selected image set in onCreate, and every toggle inverts it before the visuals change.
     */
    private boolean isInStore = true;
    /**
     * Two-step flip of the grid, built on the first toggle by createAnimatorSet and reused
     * afterwards; while it runs, further toggles are ignored.
     */
    AnimatorSet flip3dfake = null;

    /**
     * Header images may be absent from a given layout; each then stays null and every use of these
     * three checks for null first.
     */
    private ImageView storeOrLibrayImageView = null;
    private ImageView storeImageView = null;
    private ImageView libraryImageView = null;

    private GridView storeGridView = null;

    private StoreIssueGridFragment storeIssueGridFragment = null;

    private SearchView searchView;
    private ImageView currentLanguageImageView = null;
    /**
     * Set from CurrentLanguageUpdatedEvent: the languages the user can switch to and the
     * categories of the current language; both stay null until the first such event.
     */
    private List<Language> otherLanguages = null;
    private List<Category> categories = null;
    /**
     * Category named on the header button; resolved in updateCategories or replaced by a user
     * choice event.
     */
    private Category currentCategory = null;
    private Button categoryButton = null;

    /**
     * Runs once when the class loads, before any instance exists, so the renderer's transparency
     * flag and the superclass BOOK_LOC folder are already set when onCreate runs.
     */
    static
    {
        KidsRenderer.bTransparentBackground = true;
        BOOK_LOC=PRESENTATION_LAYER_PATH_STRING;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so tracking covers exactly the visible span of the
        // activity.
        EasyTracker.getInstance().activityStart(this);
        // The cross-selling start call only runs when the build's in-app system is Google; other
        // targets skip it.
        if (TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.GOOGLE) {
            AGCrossSelling2.AGCS2_DEBUG = true;
            AGCrossSelling2.start(TargetSettingsUtils.AGCS_APP_ID, true, AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE, this, "YOUR_SENDER_ID");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause means the public onEvent methods below get
        // bus events only while the activity is in the foreground; EventBus finds them by that
        // method name.
        EventBus.getDefault().register(this);
        activateFBAppIfTargetIsGoogle();
    }

    @SuppressWarnings("ConstantConditions")
    private void activateFBAppIfTargetIsGoogle() {
        if (TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.GOOGLE)
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private BroadcastReceiver stopReadingBookBroadcastReceiver;
    private BroadcastReceiver userClickedDialogAfterReadingSampleBroadcastReceiver = null;

    public EnhancedStoreActivity() {
        super();
    }

    @Override
    protected void cocosInitFinished() {

    }

    /**
     * Builds a 400 ms fake 3D flip of the grid: the first animator turns it to 90 degrees,
     * edge-on, then the second turns it from -90 back to 0, so it seems to spin onto its other
     * face. storeGridView must be set before this runs, as changeBetweenStoreAndLibrary does.
     */
    @SuppressLint("NewApi")
    private void createAnimatorSet()
    {
        ObjectAnimator anim1;
        ObjectAnimator anim2;
        // With a single value the animation starts from the view's current rotationY, which is 0
        // after a completed flip.
        anim1 = ObjectAnimator.ofFloat(storeGridView, "rotationY",
                                       90);
        anim1.setDuration(200);
        anim2 = ObjectAnimator.ofFloat(storeGridView, "rotationY", -90, 0);
        anim2.setDuration(200);

        flip3dfake = new AnimatorSet();
        // play(anim2).after(anim1) sequences them, so anim2 starts only when anim1 ends.
        flip3dfake.play(anim2).after(anim1);
        anim1.addListener(new Animator.AnimatorListener()
        {

            @Override public void onAnimationStart(final Animator animation) {
            }

            @Override public void onAnimationRepeat(final Animator animation) {
            }

            // Fires at the midpoint, when the grid is edge-on, so the header images and the
            // content switch change while the grid is not visible; isInStore was flipped before
            // start, so it already holds the new mode here.
            @Override public void onAnimationEnd(final Animator animation) {
                //change background image
                if (!isInStore) {
                    // Library now shown: the library image is selected and the store image plain.
                    if (storeOrLibrayImageView != null)
                        storeOrLibrayImageView.setBackgroundResource(R.drawable.store);
                    if (storeImageView != null)
                        storeImageView.setBackgroundResource(R.drawable.store);
                    if (libraryImageView != null)
                        libraryImageView.setBackgroundResource(R.drawable.library_selected);
                }
                else {
                    // Store now shown: the store image is selected and the library image plain;
                    // the combined header image ends on the library drawable.
                    if (storeOrLibrayImageView != null)
                        storeOrLibrayImageView.setBackgroundResource(R.drawable.store);
                    if (storeImageView != null)
                        storeImageView.setBackgroundResource(R.drawable.store_selected);
                    if (libraryImageView != null)
                        libraryImageView.setBackgroundResource(R.drawable.library);

                    if (storeOrLibrayImageView != null)
                        storeOrLibrayImageView.setBackgroundResource(R.drawable.library);
                }
                // Listeners for this action get the switch at the flip's midpoint; the
                // pre-Honeycomb path sends the same action right after its immediate swap.
                sendBroadcast(new Intent("storeStatedChanged"));
            }

            @Override public void onAnimationCancel(final Animator animation) {
            }
        });
    }

    /**
     * Overridden hook that sets the whole activity layout and hands back the frame that hosts the
     * presentation layer.
     */
    @Override
    protected FrameLayout onCreateFrameLayout() {
        setContentView(R.layout.activity_main);

        return (FrameLayout)findViewById(R.id.presentation_layer_frame_layout);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Crash reporting starts before super.onCreate, so failures during the superclass setup
        // are covered as well.
        Crashlytics.start(this);
        super.onCreate(savedInstanceState);
        getGLSurfaceView().setCaptureTouchEvents(false);
        getGLSurfaceView().setCanExitApp(true);

        // startService on a service that is already running only delivers another start command,
        // so repeated creations do not start a second DataManager instance.
        dataManagerIntent = new Intent(this, DataManager.class);
        startService(dataManagerIntent);

        // After recreation the fragment manager restores the grid fragment under TAG, so it is
        // looked up rather than replaced, and the field points to the instance actually shown.
        if (getFragmentManager().findFragmentByTag(TAG) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            storeIssueGridFragment = new StoreIssueGridFragment();
            ft.replace(R.id.store_fragment_placeholder, storeIssueGridFragment, TAG);
            ft.commit();
        }
        else
        {
            storeIssueGridFragment = (StoreIssueGridFragment) getFragmentManager().findFragmentByTag(TAG);
        }

        shelfViewLayoutFinishedBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The grid's rectangle arrives in the "customRect" extra; its top is zeroed so the
                // rectangle reaches the top edge before it is passed on.
                Rect gridRect = intent.getParcelableExtra("customRect");
                gridRect.top = 0;

                changeGlSurfaceIgnorableTouchRect(gridRect);
            }
        };

        registerReceiver(shelfViewLayoutFinishedBroadcastReceiver, new IntentFilter("ShelfViewLayoutFinishedAction"));

        Point screenSize = UIUtils.getWindowSize(this);

        final int appTopLevel = TargetSettingsUtils.getIntMetaDataWithKey(getApplicationContext(), "has_top_layer");

        // R.id fields of this library module are read at run time, so an id missing from the
        // linked resources raises NoSuchFieldError; catching it leaves the view null, and every
        // later use of it checks for null.
        try
        {
            storeOrLibrayImageView = (ImageView) findViewById(R.id.header_store);
        }
        catch (NoSuchFieldError e)
        {}

        // Any failure here, such as a missing header layout or params that are not LinearLayout
        // params, is swallowed and the header keeps its inflated gravity.
        try
        {
            final ViewGroup headerTopLayout = (ViewGroup) findViewById(R.id.header_top_layout);
            final LinearLayout.LayoutParams headerTopLayoutParams = (LinearLayout.LayoutParams) headerTopLayout.getLayoutParams();
            headerTopLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        } catch (Exception e) {
        }

        // The combined store/library image toggles the mode on every tap, whichever mode is
        // current.
        if (storeOrLibrayImageView != null) {

            storeOrLibrayImageView.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi") @Override public void onClick(final View v) {
                    changeBetweenStoreAndLibrary();

                }
            });
        }

        //info button
        ImageView infoImageView = (ImageView) findViewById(R.id.header_settings);
        if (infoImageView != null) {
            infoImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    AnalyticsTracking.trackClickInfo();
                    showInfo();
                }
            });
        }

        currentLanguageImageView = (ImageView) findViewById(R.id.header_language);
        if (currentLanguageImageView != null)
        {
            currentLanguageImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v)
                {
                    onClickLanguageButton();
                }
            });
        }

        categoryButton = (Button) findViewById(R.id.header_category);
        if (categoryButton != null)
        {
            categoryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v)
                {
                    onClickCategoryButton();
                }
            });
        }

        // Logs, under the tag "KeyHash:", the Base64 of the SHA-1 digest of each signing
        // certificate of this package; lookup exceptions are ignored.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        mySuperHandler = new Handler();

        stopReadingBookBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                mySuperHandler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        };
        registerReceiver(stopReadingBookBroadcastReceiver, new IntentFilter("stopReadingCurrentBook"));

        try {
            storeImageView = (ImageView) findViewById(R.id.header_store_only);
            libraryImageView = (ImageView) findViewById(R.id.header_library);
        } catch (NoSuchFieldError e) {
        }

        // The separate store and library images toggle only when the one not already selected is
        // tapped, so a tap on the current mode does nothing.
        if (storeImageView != null)
        {
            storeImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    if (!isInStore) {
                        changeBetweenStoreAndLibrary();
                    }
                }
            });
        }

        if (libraryImageView != null)
        {
            libraryImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    if (isInStore) {
                        changeBetweenStoreAndLibrary();
                    }
                }
            });
        }

        // Matches the initial isInStore value of true.
        if (storeImageView != null) {

            storeImageView.setBackgroundResource(R.drawable.store_selected);
        }

        try {
            searchView = (SearchView) findViewById(R.id.header_search);
        } catch (NoSuchFieldError e) {
        }

        if (searchView != null)
        {
            // Fires on every layout of the search view; the hiding below runs only while a search
            // view that is iconified by default is currently expanded.
            final View.OnLayoutChangeListener searchExpandHandler = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    SearchView searchView = (SearchView) v;

                    if (searchView.isIconfiedByDefault() && !searchView.isIconified()) {

                        // Each header control whose hit rectangle overlaps the expanded search
                        // view becomes INVISIBLE, which keeps its space so the header does not
                        // reflow; otherViewRect is reused because getHitRect overwrites it each
                        // time.
                        Rect searchViewRect = new Rect();
                        searchView.getHitRect(searchViewRect);

                        Rect otherViewRect = new Rect();
                        {
                            if (libraryImageView != null)
                            {
                                libraryImageView.getHitRect(otherViewRect);
                                if (Rect.intersects(searchViewRect, otherViewRect)) {

                                    libraryImageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        {
                            if (storeImageView != null)
                            {
                                storeImageView.getHitRect(otherViewRect);
                                if (Rect.intersects(searchViewRect, otherViewRect)) {

                                    storeImageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        if (categoryButton != null)
                        {
                            categoryButton.getHitRect(otherViewRect);
                            if (Rect.intersects(searchViewRect, otherViewRect)) {

                                categoryButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            };
            searchView.addOnLayoutChangeListener(searchExpandHandler);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search shows all three controls again, whether or not they were
                    // hidden; returning false lets the SearchView carry out its default collapse.
                    if (libraryImageView != null)
                    {
                        libraryImageView.setVisibility(View.VISIBLE);
                    }
                    if (storeImageView != null)
                    {
                        storeImageView.setVisibility(View.VISIBLE);
                    }

                    if (categoryButton != null)
                    {
                        categoryButton.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false lets the SearchView run its default submit action.
                @Override public boolean onQueryTextSubmit(final String query) {
                    return false;
                }

                @Override public boolean onQueryTextChange(final String newText) {
                    // Every keystroke, including deleting down to an empty string, posts the
                    // current text on the bus; returning false leaves the default handling in
                    // place.
                    EventBus.getDefault().post(new SearchTermChangedByUserEvent(newText));
                    return false;
                }
            });
        }

        try
        {
            unlockARFrameLayout = (FrameLayout) findViewById(R.id.unlock_ar_container_layout);

            Point size = UIUtils.getWindowSize(this);
            int width = size.x;
            int height = size.y;
            ViewGroup.LayoutParams params = unlockARFrameLayout.getLayoutParams();
            // Sizes the unlock container to 70% of each window dimension, truncated to int: a
            // 1280x800 window gives 896x560.
            params.width = (int) (width * 0.7f);
            params.height = (int) (height * 0.7f);
            unlockARFrameLayout.setLayoutParams(params);

        }
        catch (NoSuchFieldError e)
        {}
        // Counts every creation of the activity, not only cold launches;
        // shouldAskTheUserToSubscribe reads this counter.
        incrementNumberOfTimesEnteredInApp();

        hideEditText();
    }

    /**
     * Reads the counter with default 0, adds one and writes it back; commit writes synchronously,
     * and the first creation stores 1.
     */
    private void incrementNumberOfTimesEnteredInApp() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int number = sharedPreferences.getInt("times_entered", 0);
        number++;
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("times_entered", number);
        edit.commit();
    }

    private int numberOfTimesEnteredInApp() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int number = sharedPreferences.getInt("times_entered", 0);
        return number;
    }

    @Override
    protected void onDestroy() {

        // Each receiver field is unregistered only when non-null and then cleared; the
        // sample-dialog receiver clears its own field after unregistering itself, so a finished
        // chain is not unregistered twice.
        if (stopReadingBookBroadcastReceiver != null) {
            unregisterReceiver(stopReadingBookBroadcastReceiver);
            stopReadingBookBroadcastReceiver = null;
        }
        if (shelfViewLayoutFinishedBroadcastReceiver != null) {
            unregisterReceiver(shelfViewLayoutFinishedBroadcastReceiver);
            shelfViewLayoutFinishedBroadcastReceiver = null;
        }
        if (userClickedDialogAfterReadingSampleBroadcastReceiver != null) {
            unregisterReceiver(userClickedDialogAfterReadingSampleBroadcastReceiver);
            userClickedDialogAfterReadingSampleBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    private BroadcastReceiver shelfViewLayoutFinishedBroadcastReceiver = null;

    private void changeGlSurfaceIgnorableTouchRect(Rect gridRect) {

    }

    /**
     * Inverts isInStore and updates the header images, animated on API 11 and above and
     * immediately below it; goToStore, goToLibrary and the separate images check the current mode
     * first, while RequestStoreChangeEvent and the combined image toggle unconditionally.
     */
    private void changeBetweenStoreAndLibrary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The grid view is looked up only on the first toggle, and the animator built then is
            // reused for every later one.
            if (flip3dfake == null) {
                storeGridView = (GridView) findViewById(R.id.magazine_store_grid_view);
                createAnimatorSet();
            }

            // A tap while the flip runs is ignored, so a double toggle cannot leave the flag out
            // of step with what is shown.
            if (!flip3dfake.isRunning()) {
                isInStore = !isInStore;
                flip3dfake.start();
            }
        }
        else {
            // Property animators need API 11, so older devices change the images at once and send
            // the broadcast directly.
            isInStore = !isInStore;
            if (!isInStore) {
                //change background image
                if (storeOrLibrayImageView != null)
                    storeOrLibrayImageView.setBackgroundResource(R.drawable.store);
                if (storeImageView != null)
                    storeImageView.setBackgroundResource(R.drawable.store);
                if (libraryImageView != null)
                    libraryImageView.setBackgroundResource(R.drawable.library_selected);
            }
            else {
                if (storeOrLibrayImageView != null)
                    storeOrLibrayImageView.setBackgroundResource(R.drawable.library);
                if (storeImageView != null)
                    storeImageView.setBackgroundResource(R.drawable.store_selected);
                if (libraryImageView != null)
                    libraryImageView.setBackgroundResource(R.drawable.library);
            }

            sendBroadcastToChangeStoreState();
        }
    }

    private void sendBroadcastToChangeStoreState() {
        sendBroadcast(new Intent("storeStatedChanged"));
    }

    private Issue issueBeingRead = null;

    /**
     * Second stage of the sample chain: on "kidsHandlerDidClickDialog" it opens the preview if the
     * issue read is still locked, and in every case unregisters itself and clears the field so
     * onDestroy skips it.
     */
    private void startListeningForSampleDialogClick() {

        userClickedDialogAfterReadingSampleBroadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                showPreviewAfterReadingSample(context);
            }

            private void showPreviewAfterReadingSample(final Context context) {
                // If the issue is no longer locked when the click arrives, no preview opens and
                // issueBeingRead keeps its value until the next read replaces it.
                if (issueBeingRead != null && IssueSampleLockManager.isIssueLocked(context, issueBeingRead)) {
                    previewIssue(issueBeingRead);
                    issueBeingRead = null;
                }
                unregisterReceiver(userClickedDialogAfterReadingSampleBroadcastReceiver);
                userClickedDialogAfterReadingSampleBroadcastReceiver = null;
            }
        };
        registerReceiver(userClickedDialogAfterReadingSampleBroadcastReceiver, new IntentFilter("kidsHandlerDidClickDialog"));
    }

    /**
     * Used only for a locked issue that has a sample. It waits for the reader to stop, then
     * unregisters itself and switches to waiting for the dialog click. The field is reassigned in
     * that switch.
     */
    private void startListeningForStoppedSampleReading() {
        userClickedDialogAfterReadingSampleBroadcastReceiver = new BroadcastReceiver() {

            @Override public void onReceive(final Context context, final Intent intent) {
                // The first stage removes itself before the second stage overwrites the field, so
                // only one receiver of this chain is registered at a time.
                unregisterReceiver(this);
                //now start listening for the dialog click
                startListeningForSampleDialogClick();
            }
        };
        // Listens for the same "stopReadingCurrentBook" action as the receiver registered in
        // onCreate; both receive it.
        registerReceiver(userClickedDialogAfterReadingSampleBroadcastReceiver, new IntentFilter("stopReadingCurrentBook"));
    }

    /**
     * Opens the info menu with this activity as its delegate, so its choices come back through the
     * clicked callbacks below; addToBackStack lets back or popBackStack dismiss it.
     */
    public void showInfo() {

        if (getFragmentManager().findFragmentByTag(TAG_INFO) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            infoDialogFragment.setDelegate(this);
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            infoDialogFragment.show(ft, TAG_INFO);
        }
    }

    /**
     * Closes the info dialog first, so a link chosen from that menu replaces it with the web page;
     * popBackStack removes the top back stack entry, which is the info dialog when it was opened
     * last.
     */
    public void showWebViewWithURL(final String url) {
        if (getFragmentManager().findFragmentByTag(TAG_INFO) != null)
        {
            getFragmentManager().popBackStack();
        }
        if (getFragmentManager().findFragmentByTag(TAG_WEBVIEW) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
            webViewDialogFragment.setUrlToVisit(url);
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            webViewDialogFragment.show(ft, TAG_WEBVIEW);
        }
    }

    /**
     * Same pattern as the web view: an open info dialog is popped before the grades list opens,
     * and a grades list already present blocks a second one.
     */
    public void showBookGradesInformation() {
        if (getFragmentManager().findFragmentByTag(TAG_INFO) != null)
        {
            getFragmentManager().popBackStack();
        }
        if (getFragmentManager().findFragmentByTag(TAG_BOOK_GRADES_INFO) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);

            BookGradesListDialogFragment bookGradesListDialogFragment = new BookGradesListDialogFragment();
            bookGradesListDialogFragment.show(ft, TAG_BOOK_GRADES_INFO);
        }
    }

    /**
     * Unlike the other info-menu screens this leaves an open info dialog in place; the grade data
     * goes to the dialog's constructor.
     */
    public void showSendGradesEmail(final BookGradeData bookGradeData) {
        if (getFragmentManager().findFragmentByTag(TAG_SEND_GRADES) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);

            SendGradesDialogFragment sendGradesDialogFragment = new SendGradesDialogFragment(bookGradeData);
            sendGradesDialogFragment.show(ft, TAG_SEND_GRADES);
        }
    }

    public void showSubscriptionInformation() {
        if (getFragmentManager().findFragmentByTag(TAG_INFO) != null)
        {
            getFragmentManager().popBackStack();
        }
        if (getFragmentManager().findFragmentByTag(TAG_SUB_INFO) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            SubscriptionsInformationDialogFragment subscriptionDialogFragment = new SubscriptionsInformationDialogFragment();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            subscriptionDialogFragment.show(ft, TAG_SUB_INFO);
        }
    }

    /**
     * The preview dialog is popped first, but popBackStack only schedules the pop, so the buy
     * dialog is added from a Runnable posted 100 ms later on the main looper. The tag check runs
     * inside that Runnable, so two calls within the delay still add a single dialog.
     */
    @Override
    public void showBuyOrSubscribeFragmentForIssue(final Issue issue)
    {
        if (getFragmentManager().findFragmentByTag(TAG_PREVIEW) != null)
        {
            getFragmentManager().popBackStack();
        }
        Handler handler = new Handler(getMainLooper());

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getFragmentManager().findFragmentByTag(TAG_BUY_OR_SUBSCRIBE) == null)
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    final BuyOrSubscribeDialogFragment subscriptionDialogFragment = new BuyOrSubscribeDialogFragment();
                    subscriptionDialogFragment.setIssue(issue);
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                    subscriptionDialogFragment.show(ft, TAG_BUY_OR_SUBSCRIBE);
                }
            }
        }, 100);
    }

    FrameLayout unlockARFrameLayout = null;

    @Override
    public void showUnlockFragmentForIssue(final Issue issue)
    {
    }

    /**
     * Same delayed pattern as the buy dialog, showing the code unlock dialog for the issue under
     * its own tag.
     */
    @Override
    public void showUnlockByCodeFragmentForIssue(final Issue issue)
    {
        if (getFragmentManager().findFragmentByTag(TAG_PREVIEW) != null)
        {
            getFragmentManager().popBackStack();
        }
        Handler handler = new Handler(getMainLooper());

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getFragmentManager().findFragmentByTag(TAG_UNLOCK_CODE) == null)
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    final CodeUnlockFragment fragment = new CodeUnlockFragment(issue);
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                    fragment.show(ft, TAG_UNLOCK_CODE);
                }
            }
        }, 100);
    }

    @Override
    public void setIssueIdBeingDeleted(long id)
    {
        issueIdBeingDeleted = id;
    }

    @Override
    public void onClickDeleteIssue()
    {
        // Broadcasts the pending id in the "issueID" extra of a "delete" intent, then clears it;
        // called without a prior setIssueIdBeingDeleted, it sends -1.
        Intent deleteIssueIntent = new Intent("delete");
        deleteIssueIntent.putExtra("issueID", issueIdBeingDeleted);
        sendBroadcast(deleteIssueIntent);
        issueIdBeingDeleted = -1L;
    }

    @Override
    public void onClickNotDeleteIssue()
    {
        issueIdBeingDeleted = -1L;
    }

    @Override
    public void previewIssue(final Issue issueToPreview) {

        if (getFragmentManager().findFragmentByTag(TAG_PREVIEW) == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            PreviewIssueFragment issuePreviewFragment = new PreviewIssueFragment();
            issuePreviewFragment.setIssueToPreview(issueToPreview);
            // The preview holds the grid fragment only through a WeakReference, so the dialog does
            // not keep the fragment from being garbage collected.
            issuePreviewFragment.setIssueControllerHandler(new WeakReference<>(storeIssueGridFragment));
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            issuePreviewFragment.show(ft, TAG_PREVIEW);
        }
    }

    /**
     * Returns the same folder name the static block writes to BOOK_LOC.
     */
    public static String getBookPath()
    {
        return PRESENTATION_LAYER_PATH_STRING;
    }

    private void startReadingBookWithPath(String path, String languageString, String[] optionalKeys, String[] optionalValues)
    {
        GarlanoUtils.startReadingBookWithBookPath(path, languageString, optionalKeys, optionalValues);
    }

    /**
     * Records the issue for the sample chain, then opens its unzipped folder in the reader. Only a
     * locked issue that has a sample gets the sample keys and values and the receiver chain;
     * otherwise both arrays stay null and the reader gets no sample properties.
     */
    @Override
    public void startReadingBookWithIssue(final Issue issue, final String languageString)
    {
        issueBeingRead = issue;
        Sample sample = issue.getSample();


        String[] samplePropertiesKeys = null;
        String[] samplePropertiesValues = null;

        if (sample != null)
        {
            // An issue that has a sample but is not locked opens without sample properties and
            // without the receiver chain.
            if (IssueSampleLockManager.isIssueLocked(this, issue))
            {
                startListeningForStoppedSampleReading();
                samplePropertiesKeys = sample.getSamplePropertiesKeys();
                samplePropertiesValues = sample.getSamplePropertiesValues();
            }
        }
        // Start the book
        startReadingBookWithPath(FileUtils.getIssueUnzippedPath(issue, this).getAbsolutePath(), languageString, samplePropertiesKeys, samplePropertiesValues);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The grid fragment sees each result first, for its purchase flows; only a result it does
        // not handle reaches the superclass.
        if (!storeIssueGridFragment.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public void onEvent(CurrentLanguageUpdatedEvent languageChangedEvent)
    {
        // A null new language leaves everything unchanged; otherwise Picasso loads the icon URL
        // into the header image, and both lists are replaced before updateCategories re-resolves
        // the current category.
        if (languageChangedEvent.getNewLanguage() != null)
        {
            Log.i(TAG, "Language Changed!");
            Picasso.with(getApplicationContext()).load(languageChangedEvent.getNewLanguage().getIconURL()).into(currentLanguageImageView);
            otherLanguages = languageChangedEvent.getOtherLanguages();
            categories = languageChangedEvent.getLanguageCategories();
            updateCategories();
        }
    }

    private void onClickLanguageButton()
    {
        // With no other languages, null or empty, the tap does nothing.
        if (otherLanguages != null && otherLanguages.size() > 0)
        {
            showOtherLanguagesDialog();
        }
    }

    /**
     * Any picker still registered under the same tag is removed in the same transaction before the
     * new one is shown, so at most one exists.
     */
    private void showOtherLanguagesDialog()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("language_picker_dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        LanguagePickerDialogFragment newLanguagePickerFragment = new LanguagePickerDialogFragment();
        newLanguagePickerFragment.setLanguagesToChooseFrom(otherLanguages);
        newLanguagePickerFragment.show(ft, "language_picker_dialog");
    }

    private void onClickCategoryButton()
    {
        showOtherCategories();
    }

    private void showOtherCategories()
    {
        // Opens the picker only once a current category exists, that is after a language event has
        // resolved one.
        if (currentCategory != null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("category_picker_dialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            CategoryPickerDialogFragment newCategoryPickerDialogFragment = new CategoryPickerDialogFragment();
            newCategoryPickerDialogFragment.setCategoriesToChooseFrom(categories);
            newCategoryPickerDialogFragment.show(ft, "category_picker_dialog");
        }
    }

    /**
     * Walks the categories in order. While no current category is set, the first default one
     * becomes current; once one is set, a category with the same identifier replaces it, so the
     * field points to the instance from the newest list. Example: with none set and [A,
     * B(default), C], B is chosen; a later list [B', D], where B' has B's identifier, makes B'
     * current.
     */
    private void updateCategories()
    {
        if (categories != null)
        {
            for (Category category : categories)
            {
                if (currentCategory == null && category.isDefault())
                {
                    currentCategory = category;
                }
                else
                {
                    if (currentCategory != null && currentCategory.getIdentifier().equals(category.getIdentifier()))
                    {
                        currentCategory = category;
                    }
                }
            }

            updateCategoryButtonTextForCurrentCategory();
        }
    }

    /**
     * Shows the button with the current category's name only when there are two or more
     * categories; with one or none it is GONE and takes no space.
     */
    private void updateCategoryButtonTextForCurrentCategory()
    {
        if (categories.size() > 1)
        {
            categoryButton.setVisibility(View.VISIBLE);
            categoryButton.setText(currentCategory.getName());
        }
        else
        {
            categoryButton.setVisibility(View.GONE);
        }
    }

    public void onEvent(CurrentCategoryChangedByUserEvent categoryChangedByUserEvent)
    {
        // A user choice from the picker replaces the current category directly, without
        // re-resolving it against the list.
        currentCategory = categoryChangedByUserEvent.getNewCategory();
        updateCategoryButtonTextForCurrentCategory();
    }

    public void onEvent(RequestStoreChangeEvent event)
    {
        changeBetweenStoreAndLibrary();
    }

    private LayoutInflater foundryLayoutInflater;

    /**
     * Every request for the layout inflater service from this activity returns the one shared
     * FoundryLayoutInflater; other service names go to the superclass.
     */
    @Override
    public Object getSystemService( String name ) {
        if ( Context.LAYOUT_INFLATER_SERVICE.equals( name ) )
            return getFoundryLayoutInflater();
        return super.getSystemService( name );
    }

    @Override
    public LayoutInflater getLayoutInflater()
    {
        return getFoundryLayoutInflater();
    }

    /**
     * Created once and cached: LayoutInflater.setFactory may be called only once per inflater, and
     * the activity itself acts as the factory for the views it inflates.
     */
    private LayoutInflater getFoundryLayoutInflater()
    {
        if ( foundryLayoutInflater == null ) {
            foundryLayoutInflater = new FoundryLayoutInflater( this );
            foundryLayoutInflater.setFactory( this );
        }
        return foundryLayoutInflater;
    }

    @Override
    public void clickedTutorial()
    {
        // The info-menu callbacks below open fixed help pages in the web view dialog, or the
        // grades and subscription screens.
        showWebViewWithURL("http://reader.example/help/tutorial.php");
    }

    @Override
    public void clickedBookGrades()
    {
        showBookGradesInformation();
    }

    @Override
    public void clickedAboutUs()
    {
        showWebViewWithURL("http://reader.example/help/about.php");
    }

    @Override
    public void clickedShare()
    {
        showWebViewWithURL("http://reader.example/help/share.php");
    }

    @Override
    public void goToLibrary()
    {
        // goToLibrary and goToStore toggle only when not already in the target mode, so a second
        // call leaves the mode unchanged.
        if (isInStore)
        {
            changeBetweenStoreAndLibrary();
        }
    }

    @Override
    public void goToStore()
    {
        if (!isInStore)
        {
            changeBetweenStoreAndLibrary();
        }
    }

    @Override
    public void clickedSubscriptionsInfo()
    {
        showSubscriptionInformation();
    }

    @Override
    public void showUnlockSuccedeedWebViewForIssue(final Issue issue)
    {
        showWebViewWithURL(getARUnlockSucceededURLForIssue(issue));
    }

    /**
     * Builds the registration form address from the issue id, the URL-encoded title, the device
     * class and os=android; a title of "Tom & Jerry" becomes Tom+%26+Jerry. UTF-8 is a charset
     * every Java platform must support, so the catch, which would return null, is not reached in
     * practice.
     */
    private String getARUnlockSucceededURLForIssue(final Issue issue)
    {
        String retval = null;

        try
        {
            retval = "http://reader.example/app/register/form?bookid=" + issue.getId() + "&bookname=" + URLEncoder.encode(issue.getTitle(), "UTF-8") + "&device=" + (isTablet() ? "tablet" : "smartphone") + "&os=android";
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Treats large and extra-large screen layouts as tablets by comparing the size bits with
     * SCREENLAYOUT_SIZE_LARGE; normal and small screens count as smartphones.
     */
    private boolean isTablet()
    {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Each prices update checks whether to prompt; the prompt reuses the subscription information
     * dialog, whose tag check blocks a second copy.
     */
    public void onEvent(PricesUpdatedEvent event)
    {
        if (shouldAskTheUserToSubscribe())
        {
            askTheUserToSubscribe();
        }
    }

    private void askTheUserToSubscribe()
    {
        showSubscriptionInformation();
    }

    /**
     * Prompts only a user who is not subscribed, when subscriptions exist, and when the creation
     * count is a multiple of four: it asks at 4 or 8, but not at 5. Because onCreate increments
     * before the bus is registered, the counter is at least 1 here, so the first prompt comes on
     * the fourth creation.
     */
    private boolean shouldAskTheUserToSubscribe() {
        //ask every 4 times the user enters the app
        return !SubscriptionsDataStore.getInstance().isUserCurrentlySubscribed()
                && SubscriptionsDataStore.getInstance().existSubscriptions()
                && numberOfTimesEnteredInApp() % 4 == 0;
    }
}
