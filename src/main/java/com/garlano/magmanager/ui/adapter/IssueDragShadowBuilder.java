package com.garlano.magmanager.ui.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The shadow is always a 150x150 light-gray square, whatever the dragged view's size. The touch
 * point is at its centre (75, 75).
 */
public class IssueDragShadowBuilder extends View.DragShadowBuilder {
  
	/**
	 * Static, so each new builder replaces the drawable that all instances share.
	 */
	private static Drawable shadow;  // The drag shadow image, defined as a drawable

    // Constructor
    public IssueDragShadowBuilder(View v) {
        super(v);        
        shadow = new ColorDrawable(Color.LTGRAY);
    }

    
    @Override
    public void onProvideShadowMetrics (Point size, Point touch){
        int width, height;

        width = 150;
        height = 150;

        // Fixed-size square shadow
        shadow.setBounds(0, 0, width, height);

        // Sets the size parameter's width and height values
        size.set(width, height);

        // Sets the touch point's position to be in the middle of the drag shadow
        touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow (Canvas canvas) {
        shadow.draw(canvas);
    }
}
