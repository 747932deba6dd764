/*
 * Overrides setCurrentTab to start a slide on the old content before the switch and on the new
 * content after it, both built by slide with offsets that are fractions of the view's own width.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * 切换时带滑动动画的TabHost: 切到右边的标签时旧内容向左滑出、新内容从右滑入, 反之亦然.
 */
public class AnimationTabHost extends TabHost {

	private static final long DURATION = 300;
	private boolean isOpenAnimation = false;

	public AnimationTabHost(Context context) {
		super(context);
	}

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 是否开启切换动画 */
	public void setOpenAnimation(boolean isOpenAnimation) {
		this.isOpenAnimation = isOpenAnimation;
	}

	@Override
	public void setCurrentTab(int index) {
		int oldIndex = getCurrentTab();
		// No animation on the first switch, when no content view exists yet, or when the same tab
		// is chosen again.
		boolean animate = isOpenAnimation && index != oldIndex && getCurrentView() != null;
		// 右移: 旧的向左滑出, 新的从右滑入; 左移相反
		float direction = index > oldIndex ? 1f : -1f;
		if (animate) {
			getCurrentView().startAnimation(slide(0f, -direction));
		}
		super.setCurrentTab(index);
		View newView = getCurrentView();
		if (animate && newView != null) {
			newView.startAnimation(slide(direction, 0f));
		}
	}

	private Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(DURATION);
		return animation;
	}
}
