package com.calvabex.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * DrawableUtils class provides all Drawable specific functionalities
 * like setting gradients for background of any View, selected state
 * colors etc.
 * This class provide an interface to "programmatically" create
 * StateListDrawables and Gradients for Android Views.
 * 
 */
public class DrawableUtils {

	/**
	 * Logic to create array of gradient colors based on input color provided.
	 * @param bgColor : Color based on which gradient colors array is to be generated. 
	 * @param isTransparencyApplied : true if transparency has to be applied on gradient colors.
	 * @return : Integer array of gradient colors.
	 */
	public static int[] createGradientColorsArray(int bgColor, boolean isTransparencyApplied) {
		// Each channel moves by the same step, held within 0 and 255, and the alpha wraps. 0xFF808080
		// gives 0xFF5E5E5E, 0xFF808080, 0xFFA2A2A2 untransparent. With transparency it gives
		// 0x994D4D4D, 0x76808080, 0xA9B3B3B3.
		int[] colors;
		if(isTransparencyApplied){
    		colors = new int[] { shiftColor(bgColor, -0x66, -0x33), shiftColor(bgColor, 0x77, 0), shiftColor(bgColor, 0xAA, 0x33) };
    	}else{
    		int grad_factor = 0x22;
	    	colors = new int[] {shiftColor(bgColor, 0, -grad_factor), bgColor, shiftColor(bgColor, 0, grad_factor)};
    	}
		return colors;
	}

	/**
	 * Adds alphaStep to the alpha, which wraps at 8 bits, and step to each colour channel, held
	 * within 0 and 255, so black gets no darker and white no lighter.
	 */
	private static int shiftColor(int color, int alphaStep, int step) {
		return Color.argb((Color.alpha(color) + alphaStep) & 0xFF, Math.max(0, Math.min(255, Color.red(color) + step)),
				Math.max(0, Math.min(255, Color.green(color) + step)), Math.max(0, Math.min(255, Color.blue(color) + step)));
	}
	
	/**
	 * This class provides many function signatures to create a 
	 * state list drawable depending on number of input parameters.
	 */
	public static class DrawableStateList extends StateListDrawable {

		/**
		 * This method adds a new state color to the list of color
		 * states of the already existing StateListDrawable.
		 * This will create and add a ColorDrawble instance with a
		 * default semi-transparent grey color for the state 'state'.
		 * @param state : State for which the drawable is to be generated.
		 */
		public void addState(int state){
			// Alpha 0x66 is 102 of 255, about 40% opaque, over mid grey.
			addState(state, 0x66808080);
		}

		/**
		 * This method adds a new state color to the list of color
		 * states of the already existing StateListDrawable.
		 * This will create and add a ColorDrawble instance for
		 * 'color' for the state 'state'.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableColor : Color of the drawable
		 */
		public void addState(int state, int drawableColor){
			ColorDrawable colorDrawable = new ColorDrawable(drawableColor);
			// StateListDrawable uses the first added spec that matches the view's state, so the
			// order of addState calls decides precedence.
			super.addState(new int[] {state}, colorDrawable);			
		}
		
		/**
		 * This method adds a new state gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableColor : Base color of the gradient
		 * @param applyTransparency : true if transparency has to be applied on gradient colors.
		 */
		public void addState(int state, int drawableColor, boolean applyTransparency){
			// A corner radius of 0 and a stroke width of 0 give square corners and no stroke.
			addState(state, drawableColor, 0, 0, 0, applyTransparency);
		}

		/**
		 * This method adds a new state gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableColor : Base color of the gradient
		 * @param cornerRadius : corner radius of the Gradient
		 * @param applyTransparency : true if transparency has to be applied on gradient colors.
		 */
		public void addState(int state, int drawableColor, float cornerRadius, boolean applyTransparency){
			addState(state, drawableColor, cornerRadius, 0, 0, applyTransparency);
		}

		/**
		 * This method adds a new state gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableColor : Base color of the gradient
		 * @param strokeWidth : width of the stroke. If =0, no stroke is applied.
		 * @param strokeColor : color of the stroke.
		 * @param applyTransparency : true if transparency has to be applied on gradient colors.
		 */
		public void addState(int state, int drawableColor, int strokeWidth, int strokeColor, boolean applyTransparency){
			addState(state, drawableColor, 0, strokeWidth, strokeColor, applyTransparency);
		}

		/**
		 * This method adds a new state gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableColor : Base color of the gradient
		 * @param cornerRadius : corner radius of the Gradient
		 * @param strokeWidth : width of the stroke. If =0, no stroke is applied.
		 * @param strokeColor : color of the stroke.
		 * @param applyTransparency : true if transparency has to be applied on gradient colors.
		 */
		public void addState(int state, int drawableColor, float cornerRadius, int strokeWidth, int strokeColor, boolean applyTransparency){
			int[] colors;
			if (applyTransparency) {
				// The step here is 0x07, unlike createGradientColorsArray. 0xFF808080 gives
				// 0x99797979, 0x76808080 (the alpha add wraps), 0xA9878787.
				colors = new int[] { shiftColor(drawableColor, -0x66, -0x07), shiftColor(drawableColor, 0x77, 0), shiftColor(drawableColor, 0xAA, 0x07) };
			} else {
				// The step is 0x33 here, while createGradientColorsArray uses 0x22.
				// 0xFF808080 gives 0xFF4D4D4D, 0xFF808080, 0xFFB3B3B3.
				int grad_factor = 0x33;
				colors = new int[] { shiftColor(drawableColor, 0, -grad_factor), drawableColor, shiftColor(drawableColor, 0, grad_factor) };
			}
			DrawableGradient drawableGradient = new DrawableGradient(colors);
			addState(state, drawableGradient, cornerRadius, strokeWidth, strokeColor);
		}

		/**
		 * This method adds a new state gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param colors : List of Colors for Gradient
		 * @param cornerRadius : corner radius of the Gradient
		 * @param strokeWidth : width of the stroke. If =0, no stroke is applied.
		 * @param strokeColor : color of the stroke.
		 */
		public void addState(int state, int[] colors, float cornerRadius, int strokeWidth, int strokeColor){
			DrawableGradient drawableGradient = new DrawableGradient(colors);
			addState(state, drawableGradient, cornerRadius, strokeWidth, strokeColor);
		}

		/**
		 * This method adds the given gradient to the list of
		 * states of the already existing StateListDrawable.
		 * @param state : State for which the drawable is to be generated.
		 * @param drawableGradient : DrawableGradient
		 * @param cornerRadius : corner radius of the Gradient
		 * @param strokeWidth : width of the stroke. If =0, no stroke is applied.
		 * @param strokeColor : color of the stroke.
		 */
		public void addState(int state, DrawableGradient drawableGradient, float cornerRadius, int strokeWidth, int strokeColor){
			// The stroke and radius are set on the given instance, which is then stored as is.
			// Later changes to it show in this state, and passing one instance to two states ties
			// them together.
			drawableGradient.setStroke(strokeWidth, strokeColor);
			drawableGradient.setCornerRadius(cornerRadius);
			super.addState(new int[] {state}, drawableGradient);			
		}
	}
	
	/**
	 * This class helps in creating a rectangular Gradient Drawable
	 * with a top-to-bottom gradient.
	 * 
	 */
	public static class DrawableGradient extends GradientDrawable {
		/**
		 * Constructor to create a gradient drawable using input colors
		 * @param colors : input array of colors
		 */
		public DrawableGradient(int[] colors) {
			// With TOP_BOTTOM the first array entry is the top color and the last is the bottom
			// color.
			super(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    		setShape(GradientDrawable.RECTANGLE);
    		// 60 * sqrt(2) is about 84.85.
    		setGradientRadius((float) (60 * Math.sqrt(2)));
		}
		
		/**
		 * Constructor to create gradient drawable using a input color
		 * @param bgColor : input color for which gradient drawable need 
		 * to be generated.
		 */
		public DrawableGradient(int bgColor, boolean isTransparencyApplied) {
			super(GradientDrawable.Orientation.TOP_BOTTOM, DrawableUtils.createGradientColorsArray(bgColor, isTransparencyApplied));
    		setShape(GradientDrawable.RECTANGLE);
    		setGradientRadius((float) (60 * Math.sqrt(2)));
		}
		
		/**
		 * transparency is a percentage from 0 to 100. Integer division rounds down: 25 gives 255 -
		 * 63 = 192.
		 */
		public DrawableGradient setTransparency(int transparency){
			// Transparency support in android as given below:
			// 0 = Completely Transparent
			// 255 = Completely Opaque
			int alpha = 255 - (transparency*255/100);
			super.setAlpha(alpha);
			return this;
		}
	}	
	
}
