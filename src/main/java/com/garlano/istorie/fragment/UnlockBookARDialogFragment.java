/*
 * Runs the AR unlock flow for one issue inside a dialog. onStart downloads the issue's AR xml file
 * and then its dat file into the issue's aux data folder, one after the other, and both
 * completions arrive through the same listener callback. It then shows the camera view and starts
 * the AR tracker over that view's area of the window. When the tracker reports a found trackable,
 * the issue is unlocked through the purchase manager, the activity shows its success page and the
 * dialog closes. onStop stops tracking again.
 */
package com.garlano.istorie.fragment;

import android.app.DialogFragment;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanix.ar.PelsanixARUnlockViewWrapper;
import com.pelsanix.istorie.R;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.interfaces.MainActivityInterface;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.FileUtils;
import com.garlano.magmanager.util.SimpleDownloader;
import com.garlano.magmanager.util.UIUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Listens both to its own downloads and to the AR wrapper. The hosting activity must implement
 * MainActivityInterface, because trackableFound casts to it.
 */
public class UnlockBookARDialogFragment extends DialogFragment implements SimpleDownloader.SimpleDownloaderListener, PelsanixARUnlockViewWrapper.PelsanixARUnlockViewWrapperListener{

    private TextView bookTitleTextView = null;
    private TextView descriptionTextView = null;
    private ImageView refrenceImageView = null;
    private ProgressBar progressBar = null;

    private LinearLayout areaMainAreaLayout = null;

    private View cameraImageView = null;

    private Issue issue = null;

    /**
     * Stays false until the xml download finishes, so that the next onDownloadFinished is known to
     * be the dat file's.
     */
    private boolean startedDownloadingDatFile = false;
    /**
     * True between startTracker and stopTracker, so the wrapper gets at most one start before each
     * stop.
     */
    private boolean isTrackingAR = false;

    public UnlockBookARDialogFragment(Issue issue) {
        super();
        this.issue = issue;
    }

    /**
     * Used when the fragment is re-created after a restart. It then has no issue, and it closes.
     */
    public UnlockBookARDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An issue-less instance shows no view, and onStart also skips its downloads in that case.
        if (issue == null) {
            dismiss();
            return null;
        }
        final View unlockView = inflater.inflate(R.layout.unlock_ar, container, false);

        // Each lookup is guarded on its own, so a failed cast leaves only that field null and the
        // other fields are still set.
        try {
            bookTitleTextView = (TextView) unlockView.findViewById(R.id.unlock_ar_book_title_text_view);
        } catch (Exception e) {
        }

        try {
            descriptionTextView = (TextView) unlockView.findViewById(R.id.unlock_ar_description_text_view);
        } catch (Exception e) {
        }

        try {
            refrenceImageView = (ImageView) unlockView.findViewById(R.id.unlock_ar_reference_image_view);
        } catch (Exception e) {
        }

        try {
            cameraImageView = unlockView.findViewById(R.id.unlock_ar_camera_view);
        } catch (Exception e) {
        }

        try {
            progressBar = (ProgressBar) unlockView.findViewById(R.id.unlock_ar_progress_bar);
        } catch (Exception e) {
        }

        try {
            areaMainAreaLayout = (LinearLayout) unlockView.findViewById(R.id.unlock_ar_container_area);
        } catch (Exception e) {
        }

        unlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // this is to "eat" the onclick of the dialog
            }
        });

        // Runs before the view is returned, so the title, description and reference image are
        // already set when the dialog appears.
        updateUI();

        // a touch released outside the dialog dismisses it
        getActivity().getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is checked. Every event returns true, so the root view consumes
                // all touches while this listener is set.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    Rect r = new Rect(0, 0, 0, 0);
                    unlockView.getHitRect(r);
                    // Example: with a hit rect of (100,200)-(500,600), a release at (50,300) falls
                    // outside and dismisses the dialog, while a release at (300,400) keeps it
                    // open.
                    boolean intersects = r.contains((int)event.getX(), (int)event.getY());
                    if(!intersects){
                        dismiss();
                    }
                }
                return true;
            }
        });

        return unlockView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the root touch listener, so the outside-touch dismissal and the event consumption
        // end with the fragment.
        getActivity().getWindow().getDecorView().getRootView().setOnTouchListener(null);
    }

    @Override
    public void onStart() {
        // Both steps are skipped for an issue-less instance, which onCreateView has already
        // dismissed.
        if (issue != null) {
            downloadXMLFile();
            enterLoadingMode();
        }
        super.onStart();
    }


    private void enterLoadingMode(){
        cameraImageView.setVisibility(View.GONE);
        refrenceImageView.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Saves the xml file to getARXMLSavePathForIssue. The result comes back through
     * onDownloadFinished or onDownloadFailed.
     */
    private void downloadXMLFile(){

        SimpleDownloader downloader = SimpleDownloader.instance();
        String xmlFullPath = getARXMLSavePathForIssue(issue);
        downloader.downloadFile(getActivity(), issue.getArXML(), xmlFullPath, issue, this);
    }

    @Override
    public void onStop() {
        // Stops tracking whenever the dialog leaves the screen. It does nothing if tracking never
        // started.
        stopTracker();
        super.onStop();
    }

    private void updateUI() {
        // applies the issue's data to the ui
        Picasso.with(getActivity())
                .load(issue.getArRefImg())
                .into(refrenceImageView);
        bookTitleTextView.setText(issue.getTitle());
        descriptionTextView.setText(issue.getArDescription());

    }

    @Override
    public void onDownloadFinished(String remoteURL, String fullPath) {
        // the xml file comes first, then the dat file; after both are downloaded the camera view is shown
        // A dialog closed meanwhile goes no further.
        if (!isAdded()) {
            return;
        }
        // The flag is set before the dat request, so that request's completion lands in the else
        // branch.
        if(!startedDownloadingDatFile){
            startedDownloadingDatFile = true;
            downloadDatFile();
        } else {
            finishedDownloadingRequiredFiles();
        }

    }

    private void finishedDownloadingRequiredFiles(){
        stopLoadingMode();

        // startTracker reads the camera view's measured size and screen position. The 100 ms delay
        // after making it visible gives layout time to measure it. isAdded skips the start for a
        // dialog closed during the wait.
        Handler hn = new Handler(Looper.getMainLooper());
        hn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    startTracker();
                }
            }
        }, 100);

    }

    private void startTracker(){

        if(!isTrackingAR) {
            isTrackingAR = true;
            Rect cameraViewScreenRect = new Rect(0, 0, 0, 0);

            int[] location = new int[2];

            cameraImageView.getLocationOnScreen(location);

            RectF cameraViewScreenRelativeRect = new RectF(cameraViewScreenRect.left, cameraViewScreenRect.top, cameraViewScreenRect.right, cameraViewScreenRect.bottom);

            Point size = UIUtils.getWindowSize(getActivity());
            int windowWidth = size.x;
            int windowHeight = size.y;

            // camera view position relative to the window, with y measured from the bottom
            cameraViewScreenRelativeRect.left = (float) location[0] / windowWidth;
            cameraViewScreenRelativeRect.right = cameraViewScreenRelativeRect.left + (float) cameraImageView.getMeasuredWidth() / windowWidth;
            // Example: in a 1080x1920 window, a view at (108,480) measuring 864x960 gives left
            // 0.1, right 0.9, bottom (1920-1440)/1920 = 0.25 and top 0.25 + 0.5 = 0.75. Top is
            // larger than bottom because y grows upward here.
            cameraViewScreenRelativeRect.bottom = (float) (windowHeight - (cameraImageView.getMeasuredHeight() + location[1])) / windowHeight;
            cameraViewScreenRelativeRect.top = cameraViewScreenRelativeRect.bottom + (float) cameraImageView.getMeasuredHeight() / windowHeight;

            // The wrapper gets the xml path saved earlier, and this fragment receives its
            // trackableFound callback.
            PelsanixARUnlockViewWrapper.instance().startTracking(cameraViewScreenRelativeRect, getARXMLSavePathForIssue(issue), this);
        }
    }

    private void stopTracker(){
        if(isTrackingAR){
            isTrackingAR = false;
            PelsanixARUnlockViewWrapper.instance().stopTracking();
        }
    }

    private void stopLoadingMode(){
        cameraImageView.setVisibility(View.VISIBLE);
        refrenceImageView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
        // The camera view only now becomes visible, so invalidating the container and requesting
        // layout make it get measured before the delayed startTracker runs.
        areaMainAreaLayout.invalidate();
        areaMainAreaLayout.requestLayout();
    }

    private void downloadDatFile(){
        SimpleDownloader downloader = SimpleDownloader.instance();
        String datFullPath = getARDatSavePathForIssue(issue);
        downloader.downloadFile(getActivity(), issue.getArDat(), datFullPath, issue, this);
    }


    /**
     * Both files sit in the issue's aux data folder under the fixed names ar.xml and ar.dat, so
     * each issue has one path per file.
     */
    private String getARXMLSavePathForIssue(Issue issue){

        File issueUnzippedPath = FileUtils.getIssueAuxDataPath(issue, getActivity());
        String xmlFullPath = issueUnzippedPath + File.separator + "ar.xml";

        return xmlFullPath;
    }

    private String getARDatSavePathForIssue(Issue issue){

        File issueUnzippedPath = FileUtils.getIssueAuxDataPath(issue, getActivity());
        String datFullPath = issueUnzippedPath + File.separator + "ar.dat";

        return datFullPath;
    }

    /**
     * A failure leaves loading mode with the "try again later" text, and tracking never starts.
     */
    @Override
    public void onDownloadFailed(String remoteURL, String fullPath) {

        Log.d("cenas", "maradas");
        progressBar.setVisibility(View.GONE);
        descriptionTextView.setText(R.string.unable_to_unlock_the_book_please_try_again_later);

    }

    @Override
    public void trackableFound() {

        // The purchase manager is looked up by name through the shared ServiceProvider. The issue
        // is unlocked before the activity shows its success page. Dismissing comes last, and
        // removing the dialog brings onStop, which stops tracking.
        PurchaseManager purchaseManager = (PurchaseManager) ServiceProvider.getInstance().getServiceWithName(ServiceProvider.PURCHASE_MANAGER);
        purchaseManager.unlockPurchasbleItem(issue);

        ((MainActivityInterface)getActivity()).showUnlockSuccedeedWebViewForIssue(issue);


        dismiss();

    }
}
