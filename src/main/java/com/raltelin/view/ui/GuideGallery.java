/*
 * Base gallery that forwards every selection change to changePointView and brackets each touch
 * with pauseAutoPlay and resumeAutoPlay, leaving the work of each to the subclass tied to its
 * screen.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * 轮播大图Gallery(首页/TV/商品图片共用): 选中项变化时通知所在界面更新下面的点,
 * 手指按下时暂停自动轮播, 抬起后恢复.
 */
abstract class GuideGallery extends Gallery {

	GuideGallery(Context context) {
		super(context);
		listenSelection();
	}

	GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenSelection();
	}

	GuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		listenSelection();
	}

	/**
	 * Called from every constructor, so each way of building the gallery reports selections;
	 * setting another OnItemSelectedListener later would replace this one.
	 */
	private void listenSelection() {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changePointView(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pauseAutoPlay();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resumeAutoPlay();
			break;
		}
		// The touch is still passed on, so the gallery keeps scrolling under the finger.
		return super.onTouchEvent(event);
	}

	/** 改变下面的选中点 */
	abstract void changePointView(int position);

	/** 暂停自动轮播 (同界面的onPause) */
	abstract void pauseAutoPlay();

	/** 恢复自动轮播 (同界面的onResume) */
	abstract void resumeAutoPlay();
}
