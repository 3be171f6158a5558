/*
 * Shows a system action's dialog as an AlertDialog on the current context, with the title, the
 * options as a list and the message in a padded view. The index of a tapped option is posted to
 * the AGCrossSelling2 looper for the delegate.
 */
package com.garlano.agcrossselling2.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

import java.util.List;

public class AGCrossSelling2DialogDisplayerImp implements AGCrossSelling2DialogDisplayer {

	public void displayDialog(String title, String message,
                              List<String> options,
                              final AGCrossSelling2DialogDisplayerDelegate delegate) {

		Context appContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
	
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(title);
		// A dialog message would hide the options, so the message is a view below them.
		TextView messageView = new TextView(appContext);
		messageView.setText(message);
		// 16 dp in pixels, e.g. 32 px at density 2.0.
		int padding = (int) (16 * appContext.getResources().getDisplayMetrics().density);
		messageView.setPadding(padding, padding, padding, padding);
		builder.setView(messageView);
		builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which)
			{
				Handler agcrossSellingHandler = new Handler(AGCrossSelling2.getAgcsLooper());
				agcrossSellingHandler.post(new Runnable(){
					public void run() {
						delegate.optionWasChosenWithIndex(which);
					}
				});
			}
		});

		// Back and outside touches don't close the dialog, so it ends only through an option tap.
		builder.setCancelable(false);
		builder.create().show();
	}

}
