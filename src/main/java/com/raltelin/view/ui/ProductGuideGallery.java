/*
 * Binds the carousel to GoodsProductActivity, passing selections to its changePointView and, on
 * touch, clearing timeTask.timeCondition or the activity's timeFlag.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.raltelin.view.catalog.GoodsProductActivity;

/**
 * 商品图片轮播
 */
public class ProductGuideGallery extends GuideGallery {

	private GoodsProductActivity activity;

	public ProductGuideGallery(Context context) {
		super(context);
	}

	public ProductGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductGuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needed before the first selection reaches changePointView; while unset, the pause and resume
	 * hooks do nothing.
	 */
	public void setImageActivity(GoodsProductActivity activity) {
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
