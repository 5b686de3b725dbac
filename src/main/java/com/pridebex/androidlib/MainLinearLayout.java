package com.pridebex.androidlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.pridebex.phoneandroid.PhoneAndroidActivity;

public class MainLinearLayout extends LinearLayout {
	
	int[] last_location = new int[2];
	int last_width;
	int last_height;
	boolean grabbing;

	public MainLinearLayout(Context context) {
		super(context);
	}

	public MainLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Interception applies only to activities in the proximity-dependent set, and only while
		// proximityTouch returns true; children then see no touches.
		if (PhoneAndroidActivity.sProximityDependentActivities.contains(getContext())) {
			grabbing = PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().proximityTouch();
			return grabbing;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (grabbing) {
			// After an intercept, all events are consumed here until the gesture ends with UP or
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
	 * In fullscreen mode the content of fampho does no longer shrink
	 * its height even if the displayed keyboard is recognized by android.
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
		// Values are captured only outside fullscreen and stay unchanged while fullscreen is on.
		// fullScreenPadding is static and shared with MainFrameLayout; whichever writes last sets
		// it.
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
		// Example: stored height 800 and top offset 60 force an exact height of 860, which ignores
		// the shrink caused by the keyboard.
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
