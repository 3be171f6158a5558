/*
 * Shows up to three header banners side by side and, when there are more than three, rotates them
 * every ten seconds on the main thread. updateWithHeaders loads a new list but leaves the view
 * hidden and stopped, so callers follow it with showAndStart, and stopAndHide halts the rotation.
 * Each tick advances the index and redraws, and the redraw posts the next tick, which keeps the
 * loop running until stop removes it. Taps on a banner reach the delegate with that banner's link
 * identifier.
 */
package com.garlano.magmanager.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.magmanager.library.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MagazineHeadersDisplayer {

	private List<MagazineHeader> headers = new ArrayList<MagazineHeader>();
	private int bannerIndex = 0;
	private int maxHeaders = 3;
	private int delayBetweenHeaderChangesInSeconds = 10;

	/**
	 * Weak references, so this object does not keep the delegate or the context alive.
	 */
	private WeakReference<MagazineHeadersDisplayerDelegate> delegateReference;
	private WeakReference<Context> contextReference;

	private ViewGroup headersRootViewGroup;

	private ImageView leftHeaderImageView;
	private ImageView middleImageView;
	private ImageView rightImageView;

	private Handler handler;
	private Runnable headersReplacementRunnable;

	public MagazineHeadersDisplayer(
			ViewGroup headersRootLayout,
			MagazineHeadersDisplayerDelegate delegate, Context context) {

		delegateReference = new WeakReference<MagazineHeadersDisplayerDelegate>(delegate);
		headersRootViewGroup = headersRootLayout;
		leftHeaderImageView = (ImageView) headersRootLayout.findViewById(R.id.header_left);
		middleImageView = (ImageView) headersRootLayout.findViewById(R.id.header_middle);
		rightImageView = (ImageView) headersRootLayout.findViewById(R.id.header_right);

		// Bound to the main looper, so the runnable touches the image views on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		headersReplacementRunnable = new Runnable() {

			@Override
			public void run() {
				incrementBannerIndex();
				displayHeadersImages();
			}
		};
		contextReference = new WeakReference<Context>(context);
	}

	private void displayHeadersImages() {
		// Skips binding when the list is empty; the middle and right slots wrap, so with 5 headers
		// and index 3 the slots show headers 3, 4 and 0, and with 2 headers they show 0, 1, 0.
		if (headers.size() > bannerIndex && headers.size() > 0) {
			linkImageViewWithHeader(leftHeaderImageView, headers.get(bannerIndex));
			linkImageViewWithHeader(middleImageView, headers.get(getWrappedBannerIndex(bannerIndex + 1)));
			linkImageViewWithHeader(rightImageView, headers.get(getWrappedBannerIndex(bannerIndex + 2)));
		}

		// Keep rotating only while there are more headers than visible slots
		if (areHeadersNotBeingDisplayed())
			scheduleHeadersReplacement();
	}

	/**
	 * The header is stored as the view's tag and read back in the click listener.
	 */
	private void linkImageViewWithHeader(ImageView imageView, final MagazineHeader header) {
		Picasso.with(contextReference.get()).load(header.getImageURL()).into(imageView);
		imageView.setFocusable(true);
		imageView.setTag(header);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickedHeader((MagazineHeader) v.getTag());
			}
		});

	}

	public void updateWithHeaders(List<MagazineHeader> headers) {
		this.headers.clear();
		this.headers.addAll(headers);
		bannerIndex = 0;
		displayHeadersImages();
		// Runs after drawing, cancelling any tick the redraw just scheduled.
		stopAndHide();
	}

	public void stopAndHide() {
		stop();
		hide();
	}

	private void show() {
		headersRootViewGroup.setVisibility(View.VISIBLE);
	}

	private void hide() {
		headersRootViewGroup.setVisibility(View.GONE);
	}

	private void clickedHeader(MagazineHeader header) {
		if (header.isIssue()) {
			delegateReference.get().clickedHeaderIssueWithIdentifier(header.getLinkIdentifier());
		} else if (header.isCategory()) {
			delegateReference.get().clickedHeaderCategoryWithIdentifier(header.getLinkIdentifier());
		}
	}

	public void start() {
		// Schedules the first tick whatever the header count; after that tick, rotation continues
		// only when there are more than three headers.
		scheduleHeadersReplacement();
	}

	public void stop() {
		handler.removeCallbacks(headersReplacementRunnable);
	}

	private boolean areHeadersNotBeingDisplayed() {
		return headers.size() > maxHeaders;
	}

	private int getWrappedBannerIndex(int unwrappedBannerIndex) {
		return headers.size() > 0 ? unwrappedBannerIndex % headers.size() : 0;
	}

	private void scheduleHeadersReplacement() {
		handler.postDelayed(headersReplacementRunnable, delayBetweenHeaderChangesInSeconds * 1000L);
	}

	private void incrementBannerIndex() {
		// Advances by one full page of three, then wraps: with 5 headers, index 3 moves to 6 % 5 =
		// 1.
		bannerIndex += maxHeaders;
		bannerIndex = getWrappedBannerIndex(bannerIndex);
	}

	public boolean headersExist() {
		return headers.size() > 0;
	}

	public void showAndStart() {
		show();
		start();
	}

	public interface MagazineHeadersDisplayerDelegate {
		void clickedHeaderIssueWithIdentifier(String identifier);
		void clickedHeaderCategoryWithIdentifier(String identifier);
	}

}
