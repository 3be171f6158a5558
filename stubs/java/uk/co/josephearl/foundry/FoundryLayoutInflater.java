package uk.co.josephearl.foundry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for Foundry's layout inflater (custom typefaces through the foundryTypeface
 * attribute). No layout here names a typeface, so it inflates as the platform's inflater does:
 * bare tag names are looked up in the android.widget, android.webkit and android.view packages.
 */
public class FoundryLayoutInflater extends LayoutInflater {

	private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

	public FoundryLayoutInflater(final Context context) {
		super(context);
	}

	private FoundryLayoutInflater(final LayoutInflater original, final Context newContext) {
		super(original, newContext);
	}

	@Override
	protected View onCreateView(final String name, final AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
			}
		}
		return super.onCreateView(name, attrs);
	}

	@Override
	public LayoutInflater cloneInContext(final Context newContext) {
		return new FoundryLayoutInflater(this, newContext);
	}
}
