/*
 * Replaces VideoView's aspect-keeping measurement with one driven by the static WIDTH and HEIGHT,
 * which every instance shares.
 */
package com.raltelin.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 可设置大小的VideoView: 按WIDTH/HEIGHT(屏幕宽高)铺满所在的布局, 而不是按视频比例缩放.
 */
public class MyVideoView extends VideoView {

	public static int WIDTH;
	public static int HEIGHT;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses WIDTH only under an UNSPECIFIED spec; AT_MOST or EXACTLY give the
		// spec's size, so an EXACTLY 720 width measures 720.
		int width = getDefaultSize(WIDTH, widthMeasureSpec);
		int height = getDefaultSize(HEIGHT, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
