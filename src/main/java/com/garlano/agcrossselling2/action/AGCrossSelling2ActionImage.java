/*
 * Shows an image in a dialog for an image action and reports how the dialog ended. execute() picks
 * the portrait or landscape URL from the current display shape and downloads the image on the
 * calling thread. It then posts to the main thread to build a title-less, transparent dialog at
 * 90% of the screen. A tap on the image dismisses it and posts didClickOnImage() to the
 * AGCrossSelling2 looper, which opens the action URL and reports the action button identifier.
 * Cancelling with back or an outside touch posts didDismissImage(), which reports the dismiss
 * identifier, and both paths call finishedExecuting() before the delegate.
 */
package com.garlano.agcrossselling2.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;

public class AGCrossSelling2ActionImage extends AGCrossSelling2Action {
	
	private String portraitImageURL;
	private String landscapeImageURL;
	private String actionClickedIdentifier;
	private String dismissClickedIdentifier;
	private String actionURL;
	private AGCrossSelling2URLProcessor urlProcessor;
	
	/**
	 * This factory is the only way to create the action, as the constructor is private.
	 */
	public static AGCrossSelling2ActionImage imageActionWithSettingsAndDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {

		AGCrossSelling2ActionImage imageAction = new AGCrossSelling2ActionImage(settings, delegate);
		return imageAction;
	}
	
	private AGCrossSelling2ActionImage(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
		
		super(settings);
		this.type = AGCrossSelling2ActionType.AGCrossSelling2ActionTypeImage;
		this.delegate = delegate;
		
		// Each of the five values is a plain String lookup; a missing key leaves the field null.
		String portaitImageURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_PORTRAIT_URL);
		if (portaitImageURL != null) {
			this.portraitImageURL = portaitImageURL;
		} else {
			this.portraitImageURL = null;
		}
		
		String landscapeImageURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_LANDSCAPE_URL);
		if (landscapeImageURL != null) {
			this.landscapeImageURL = landscapeImageURL;
		} else {
			this.landscapeImageURL = null;
		}
		
		String actionClickedIdentifier = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER);
		if (actionClickedIdentifier != null) {
			this.actionClickedIdentifier = actionClickedIdentifier;
		} else {
			this.actionClickedIdentifier = null;
		}
		
		String dismissClickedIdentifier = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER);
		if (dismissClickedIdentifier != null) {
			this.dismissClickedIdentifier = dismissClickedIdentifier;
		} else {
			this.dismissClickedIdentifier = null;
		}
		
		String actionURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_URL);
		if (actionURL != null) {
			this.actionURL = actionURL;
		} else {
			this.actionURL = null;
		}
	}
	
	/**
	 * For example "0.5" parses to 0.5f, while a stored Float makes the String cast throw and the
	 * catch returns it directly.
	 */
	private float getFloatFromSettings(AbstractMap<String, Object> settings, String key) {

	    Float valueFloat = 0.0F;

	    // the value may come either as a string or already as a Float
	    try {
	    	String value = (String) settings.get(key);
	        valueFloat = Float.parseFloat(value);
	    } catch (Exception e) {
	        valueFloat = (Float) settings.get(key);
	    }

	    return valueFloat;
	}
	
	@Override
	public void execute() {
		
		super.execute();
	    
	    this.showImage();
	}

	private void showImage() {
		
		// With neither URL set, nothing is shown and no delegate call follows, so the action stays
		// executing.
		final String imageURL = this.imageForScreenOrientation();
		if (imageURL != null) {
			// The download blocks the thread that called execute(); a failure yields null, which
			// leaves the image view empty while the dialog still shows.
			final Drawable imageDrawable = this.LoadImageFromWebOperations(imageURL);
			// Views and dialogs must be created on the main thread, so the UI work is posted
			// there.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					Point dialogSize = getScreenSizeWithOrientation();
					// The dialog is 90% of each dimension in the current orientation, e.g.
					// 1080x1920 becomes 972x1728.
					dialogSize.x = (int) (dialogSize.x * 0.9);
					dialogSize.y = (int) (dialogSize.y * 0.9);
					
					RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					Context appContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
					
					RelativeLayout rooLayout = new RelativeLayout(appContext);
					rooLayout.setLayoutParams(rootLayoutParams);
					
					final Dialog dialog = new Dialog(appContext);
					ImageView actionImageView = new ImageView(appContext);
					rooLayout.addView(actionImageView);
					actionImageView.setImageDrawable(imageDrawable);
					actionImageView.setBackgroundColor(Color.TRANSPARENT);
					actionImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					  
					actionImageView.setClickable(true);
					actionImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// dismiss(), unlike cancel(), does not fire the cancel listener, so a
							// tap reports only the click.
							dialog.dismiss();
							// Completion is handed back to the AGCrossSelling2 looper so the
							// delegate calls run on that thread rather than the UI thread.
							Handler agcrossSellingHandler = new Handler(AGCrossSelling2.getAgcsLooper());
							agcrossSellingHandler.post(new Runnable() {
								@Override
								public void run() {

									AGCrossSelling2ActionImage.this.didClickOnImage();			
								}
							});
						}
					});
	
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(rooLayout, new ViewGroup.LayoutParams(dialogSize.x, dialogSize.y));
				    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				    // Being cancelable with outside touches lets back or a tap beside the image
				    // end the action through the cancel listener.
				    dialog.setCancelable(true);
				    dialog.setCanceledOnTouchOutside(true);
				    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Handler agcrossSellingHandler = new Handler(AGCrossSelling2.getAgcsLooper());
							agcrossSellingHandler.post(new Runnable() {
								@Override
								public void run() {

									AGCrossSelling2ActionImage.this.didDismissImage();			
								}
							});
						}
					});
	
					dialog.show();	
				}
			});
		}
	}
	
	private void didClickOnImage() {
		
		if (this.actionURL != null) {
			// The URL processor is fetched from the registry once and cached for later clicks.
			if (this.urlProcessor == null) {
				this.urlProcessor = (AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry
						.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
			}
			this.urlProcessor.openURL(this.actionURL);
		}
		// The run is counted before the delegate hears of it, so the delegate sees the updated
		// timesExecuted.
		finishedExecuting();
		this.delegate.actionfinishedWithButtonIdentifier(this, this.actionClickedIdentifier);
	}

	private void didDismissImage() {
		
		finishedExecuting();
		this.delegate.actionfinishedWithButtonIdentifier(this, this.dismissClickedIdentifier);
	}
	
	/**
	 * Returns null on any failure; the finally block closes the stream if one was opened,
	 * whichever way the method leaves.
	 */
	private Drawable LoadImageFromWebOperations(String url) {
	    InputStream is = null;
	    try{
	    	is = (InputStream)(new URL(url)).getContent();
	        Drawable d = Drawable.createFromStream(is, "src name");
	        is.close();
	        return d;
	    }catch (Exception e) {
	    	System.out.println("Exc="+e);
	        return null;
	    } finally {
	        try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Falls back to the other orientation's URL when the preferred one is missing, so either URL
	 * alone is enough.
	 */
	private String imageForScreenOrientation() {

		if (this.isScreenInPortraitMode()) {
			return (this.portraitImageURL != null) ? this.portraitImageURL : this.landscapeImageURL;
		}
		return (this.landscapeImageURL != null) ? this.landscapeImageURL : this.portraitImageURL;
	}
	
	private boolean isScreenInPortraitMode() {
		
		WindowManager wm = (WindowManager) AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// A square display counts as landscape, since only a strictly greater height means
		// portrait.
		return height > width;
	}
	
	/**
	 * Display.getSize reports the size for the current rotation, so width and height swap when the
	 * device turns.
	 */
	private Point getScreenSizeWithOrientation() {
		
		WindowManager wm = (WindowManager) AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}
}
