/*
 * Links the carousel to HomeTVActivity: selections reach its changePointView, and touches clear
 * timeTask.timeCondition or the activity's timeFlag.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.raltelin.view.HomeTVActivity;

/**
 * TV购物轮播大图
 */
public class TVGuideGallery extends GuideGallery {

	private HomeTVActivity activity;

	public TVGuideGallery(Context context) {
		super(context);
	}

	public TVGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TVGuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Has to run before any selection is made, since changePointView calls the activity; the touch
	 * hooks skip work until then.
	 */
	public void setImageActivity(HomeTVActivity activity) {
		this.activity = activity;
	}

	@Override
	void changePointView(int position) {
		activity.changePointView(position);
	}

	@Override
	void pauseAutoPlay() {
		if (activity != null && activity.timeTask != null) {
			activity.timeTask.timeCondition = false;
		}
	}

	@Override
	void resumeAutoPlay() {
		if (activity != null) {
			activity.timeFlag = false;
		}
	}
}
