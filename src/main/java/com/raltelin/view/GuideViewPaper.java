package com.raltelin.view;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.Utility;

/**
 * 新版本首次启动时的引导页: 三页左右滑动, 最后一页点击进入后记下当前版本号, 不再显示.
 */
public class GuideViewPaper extends Activity {

	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ImageView[] imageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_view_paper);

		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.guide_view01, null));
		pageViews.add(inflater.inflate(R.layout.guide_view02, null));
		pageViews.add(inflater.inflate(R.layout.guide_view03, null));

		// 页面下方的圆点
		imageViews = new ImageView[] {
				(ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1),
				(ImageView) findViewById(R.id.page2) };

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[i].setImageResource(i == position ? R.drawable.page_indicator_focused
							: R.drawable.page_indicator_unfocused);
				}
			}
		});

		// 进入商城
		Button goRaltelin = (Button) pageViews.get(2).findViewById(R.id.goRaltelin);
		goRaltelin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences(Constans.sharedPreferenceName, Context.MODE_PRIVATE).edit()
						.putInt(Constans.SP_KEY_VERSION_CODE, Utility.getVersionCode(GuideViewPaper.this))
						.commit();
				startActivity(new Intent(GuideViewPaper.this, SplashActivity.class));
				finish();
			}
		});
	}

	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
