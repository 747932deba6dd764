/*
 * Ties the carousel to HomeIndexActivity: selections go to its changePointView, and a touch sets
 * fields on its timeTask and on the activity itself.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.raltelin.view.HomeIndexActivity;

/**
 * 首页轮播大图
 */
public class IndexGuideGallery extends GuideGallery {

	private HomeIndexActivity activity;

	public IndexGuideGallery(Context context) {
		super(context);
	}

	public IndexGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexGuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * changePointView relies on this having been called before the first selection; until then the
	 * touch hooks skip their work.
	 */
	public void setImageActivity(HomeIndexActivity activity) {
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
