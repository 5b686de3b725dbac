package com.pridebex.androidlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pridebex.phoneandroid.PhoneAndroidActivity;

public class MainFrameLayout extends FrameLayout {
	
	/**
	 * Index 1 holds the layout's top y on screen, stored as fullScreenPadding.
	 */
	int[] last_location = new int[2];
	int last_width;
	int last_height;
	boolean grabbing;

	public MainFrameLayout(Context context) {
		super(context);
	}

	public MainFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches are intercepted only for activities in the proximity-dependent set, and only
		// when proximityTouch says so; children then receive nothing.
		if (PhoneAndroidActivity.sProximityDependentActivities.contains(getContext())) {
			grabbing = PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().proximityTouch();
			return grabbing;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (grabbing) {
			// Once grabbing, every event is consumed here until the gesture ends with UP or
			// CANCEL.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				grabbing = false;
				break;
			}
		}
		return grabbing || super.onTouchEvent(event);
	}
	
	/**
	 * In fullscreen mode content of fampho does no longer shrink
	 * in height even in the displayed keyboard is displayed.
	 * MainFrameLayout and MainLinearLayout both catch the onSizeChanged
	 * either when the size of the layout is changing or in the case
	 * when the whole layout is shifted down due to a fullscreen and
	 * at this point get the current position and size of the layout.
	 * When the layout has once been shifted down due to fullscreen
	 * the stored position and size is then used to bypass the shrinking
	 * of the layout.
	 */
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		// Size and offset are recorded only outside fullscreen, so in fullscreen the last values
		// stay frozen. fullScreenPadding is static and also written by MainLinearLayout, so the
		// last writer wins.
		if (!PhoneAndroidActivity.isFullScreen) {
			getLocationOnScreen(last_location);
			PhoneAndroidActivity.fullScreenPadding = last_location[1];
			last_width = w;
			last_height = h;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: stored height 1000 and top offset 50 give an exact height of 1050, so the
		// layout does not shrink when the keyboard shows.
		if (PhoneAndroidActivity.isFullScreen) {
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(last_width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(PhoneAndroidActivity.fullScreenPadding + last_height, MeasureSpec.EXACTLY));
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	
	
}
