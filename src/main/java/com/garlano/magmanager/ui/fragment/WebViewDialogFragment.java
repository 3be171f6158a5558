/*
 * Shows one web page in a title-less dialog, with a progress bar until the page finishes loading.
 * setUrlToVisit must be called before the view is built, because onCreateView loads the URL as it
 * stands then.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlano.magmanager.library.R;

/**
 * A dialog that shows one web page, with a progress bar until the page has loaded.
 */
public class WebViewDialogFragment extends DialogFragment {

	private String urlToVisit = null;

	public void setUrlToVisit(final String urlToVisit) {
		this.urlToVisit = urlToVisit;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.webview, container, false);
		final View progressBar = view.findViewById(R.id.dialog_web_view_progress_Bar);
		final WebView webView = (WebView) view.findViewById(R.id.dialog_web_view);
		// Setting a client keeps link taps inside this WebView. The bar is hidden at the first
		// finished page and is not shown again for later navigations.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(urlToVisit);
		return view;
	}
}
