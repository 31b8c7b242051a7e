package de.mirorix.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the main ViewFlipper and the row animation of the submenu lists.
 */
public class MyAnimations {

	private static final int DURATION = 300;

	public static Animation inFromRight() {
		return slide(1.0f, 0.0f);
	}

	public static Animation outToLeft() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeft() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRight() {
		return slide(0.0f, 1.0f);
	}

	/**
	 * Each row fades in while sliding down from above, a quarter of a row's animation after the
	 * one before it.
	 */
	public static LayoutAnimationController getListLayoutAnimController() {
		// true makes both animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		Animation fade = new AlphaAnimation(0.0f, 1.0f);
		// Fade and drop each take half of DURATION, 150 ms.
		fade.setDuration(DURATION / 2);
		set.addAnimation(fade);
		// Starts one row height above its slot (-1.0 of its own height).
		Animation drop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		drop.setDuration(DURATION / 2);
		set.addAnimation(drop);
		// The delay is a fraction of a row's animation: 0.25 × 150 ms ≈ 38 ms between row starts.
		return new LayoutAnimationController(set, 0.25f);
	}

	// The deltas are fractions of the parent's width: 1.0 starts or ends one full width away.
	private static Animation slide(float fromX, float toX) {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(DURATION);
		// Starts slow and speeds up toward the end.
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}
}
