/*
 * Builds the two 250 ms decelerating horizontal slides. The slide in ends at the view's own
 * position, while the slide out takes its end offset and a listener from the caller.
 */
package net.ralrenex;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	//スライドイン
	public static Animation slideInAnimation(float deltaX,float scaleX){
		// The view moves from deltaX pixels to its resting position, so a deltaX of -300 makes it
		// enter from 300 px to the left.
		Animation slideIn = new TranslateAnimation(TranslateAnimation.ABSOLUTE, deltaX , Animation.ABSOLUTE, 0,
			Animation.ABSOLUTE, 0,Animation.ABSOLUTE, 0 );
		slideIn.setDuration(250);
		slideIn.setInterpolator( new DecelerateInterpolator());
		
		return slideIn;
	}
	//スライドアウト
	public static Animation slideOutAnimation(float deltaX,float dx,float scaleX,Animation.AnimationListener animationListener){
		Animation slideOut = new TranslateAnimation(TranslateAnimation.ABSOLUTE, deltaX , TranslateAnimation.ABSOLUTE, dx,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideOut.setDuration(250);
	    slideOut.setInterpolator(new DecelerateInterpolator());
	    // The listener lets the caller act when the slide out finishes.
	    slideOut.setAnimationListener(animationListener);
	    return slideOut;
	}
}
