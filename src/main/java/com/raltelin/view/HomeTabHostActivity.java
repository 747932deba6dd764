/*
 * Hosts five main screens as tabs of an AnimationTabHost, each with a custom indicator view, and
 * slides a cursor image under the selected tab. onCreate measures the cursor offset and then adds
 * the tabs in order with ids "0" to "4", so a parsed tab id is also its index in the indicator
 * row. onResume rebuilds the views array from the tab widget and refreshes the cart count on the
 * cart tab. It also installs the tab-change listener, which swaps pressed and plain icons through
 * getImageId and calls onPageSelected. currIndex is shared by that listener and the animation, a
 * "selTabIndex" string extra picks a tab on resume, and the back key asks for confirmation before
 * finishing.
 */
package com.raltelin.view;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.UpdateManager;
import com.raltelin.view.other.SystemScreenInfo;
import com.raltelin.view.ui.AnimationTabHost;

/**
 * @Description: MAIN 底部菜单
 */
public class HomeTabHostActivity extends TabActivity {

	private AnimationTabHost mTabHost;
	// 声明一个TabHost
	private TabWidget mTabWidget;
	// 声明一个TabWidget对象

	private ImageView[] views;
	private Context mContext;

	// 购物车提示内容
	private TextView tv_pop_textview1;

	// 购物车提示按钮
	private ImageButton ib_feature_point_cur;

	// 动画图片
	private ImageView cursor;

	// 动画图片偏移量
	private int offset = 0;

	// 当前页卡编号
	private int currIndex = 0;

	// 位图的宽度
	private int bmpW;

	/**
	 * A back-key down event is not passed to super, so only the confirm dialog reacts. Any other
	 * key or action, including the back key's up event, takes the normal dispatch path. Confirming
	 * finishes this activity; cancelling only closes the dialog.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// 按下返回键时提示退出
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您确定退出吗？")
					.setTitle("提示")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.cancel();
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									HomeTabHostActivity.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * requestWindowFeature must come before setContentView. The cursor is measured before tabs
	 * exist, and init needs mTabHost from findViewById. The update check runs only when a network
	 * connection exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_tabhost);

		mContext = this;

		// 得到屏幕尺寸
		SystemScreenInfo.getSystemInfo(HomeTabHostActivity.this);
		InitImageView();

		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mTabHost = (AnimationTabHost) findViewById(android.R.id.tabhost);

		init();

		// 软件升级
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			UpdateManager manager = new UpdateManager(mContext);
			// 传个true过去,检查更新
			manager.checkUpdate(true);
		}
	}

	/**
	 * initBottomMenu runs on every resume, so the cart badge shows the current Constans.cart_count
	 * and the views array is rebuilt each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 初始化底部
		initBottomMenu();

		// The extra must be a decimal tab index from 0 to 4, such as "3"; parseInt throws on a
		// non-numeric value.
		String selTabIndex = getIntent().getStringExtra("selTabIndex");
		if (selTabIndex != null) {
			int n = Integer.parseInt(selTabIndex);
			mTabHost.setCurrentTab(n);

			// Sets the pressed icon and moves the cursor directly, without relying on the
			// tab-change listener.
			views[n].setImageResource(getImageId(n, true));
			onPageSelected(n);
		}
	}

	/**
	 * @Description: 获取设图片ID
	 * @param index 标签序号
	 * @param isSelect 是否激活
	 * @return int 图片ID
	 */
	private int getImageId(int index, boolean isSelect) {
		// -1 stays as the result for any index outside 0 to 4.
		int imageId = -1;
		switch (index) {
		case 0:
			if (isSelect) {
				imageId = R.drawable.tab_bar_index_pressed;
			} else {
				imageId = R.drawable.tab_bar_index;
			}
			break;
		case 1:
			if (isSelect) {
				imageId = R.drawable.tab_bar_good_pressed;
			} else {
				imageId = R.drawable.tab_bar_good;
			}
			break;
		case 2:
			if (isSelect) {
				imageId = R.drawable.tab_bar_tv_pressed;
			} else {
				imageId = R.drawable.tab_bar_tv;
			}
			break;
		case 3:
			if (isSelect) {
				imageId = R.drawable.tab_bar_shopping_pressed;
			} else {
				imageId = R.drawable.tab_bar_shopping;
			}
			break;
		case 4:
			if (isSelect) {
				imageId = R.drawable.tab_bar_more_pressed;
			} else {
				imageId = R.drawable.tab_bar_more;
			}
			break;
		}
		return imageId;
	}

	/**
	 * tv_pop_textview1 is set by setIndicator for the cart tab, so init must have run first.
	 * Explicit click listeners go on the icons of tabs 0 to 3; the fifth icon gets none here.
	 */
	private void initBottomMenu() {

		// 刷新购物车数量
		tv_pop_textview1.setText(String.valueOf(Constans.cart_count));

		int viewCount = mTabWidget.getChildCount();
		views = new ImageView[viewCount];
		for (int i = 0; i < views.length; i++) {
			View v = mTabWidget.getChildAt(i);
			views[i] = (ImageView) v.findViewById(R.id.main_activity_tab_image);
			switch (i) {
			case 0:
				views[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabHost.setCurrentTab(0);
					}
				});
				break;
			case 1:
				views[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabHost.setCurrentTab(1);
					}
				});
				break;
			case 2:
				views[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabHost.setCurrentTab(2);
					}
				});
				break;
			case 3:
				views[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabHost.setCurrentTab(3);
					}
				});
				break;
			}
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are the decimal strings from setIndicator. currIndex still holds the
				// previous tab, because onPageSelected updates it only after the icons are
				// swapped. From tab 1 to tab 3, for example, icon 1 turns plain, icon 3 turns
				// pressed, and the cursor slides from 1 to 3.
				int tabID = Integer.valueOf(tabId);
				views[currIndex].setImageResource(getImageId(currIndex, false));
				views[tabID].setImageResource(getImageId(tabID, true));
				onPageSelected(tabID);
			}
		});
	}

	/**
	 * Adds the five tabs in index order; only tab 0 starts with its pressed icon, matching the
	 * first tab shown by default.
	 */
	private void init() {

		setIndicator("首页", 0, new Intent(this, HomeIndexActivity.class),
				R.drawable.tab_bar_index_pressed);

		setIndicator("商品分类", 1, new Intent(this, HomeCatalogActivity.class),
				R.drawable.tab_bar_good);

		setIndicator("TV购物", 2, new Intent(this, HomeTVActivity.class),
				R.drawable.tab_bar_tv);

		setIndicator("购物车", 3, new Intent(this, HomeShoppingCartActivity.class),
				R.drawable.tab_bar_shopping);

		setIndicator("我的家有", 4, new Intent(this, HomeMoreActivity.class),
				R.drawable.tab_bar_more);

		mTabHost.setOpenAnimation(true);
	}

	/**
	 * @Description: 添加标签
	 * @param label 标签中的文字
	 * @param tabId 标签顺序
	 * @param intent 跳转类
	 * @param image_id 标签中的图片ID
	 */
	private void setIndicator(String label, int tabId, Intent intent,
			int image_id) {
		// Each call inflates a fresh indicator with its own cart badge. The badge stays hidden
		// unless tabId is 3, and only that badge's text view is kept in tv_pop_textview1. Badge
		// and dot clicks jump to tab 3, and ib_feature_point_cur ends up referring to the last
		// inflated tab's button.
		View localView = LayoutInflater.from(mTabHost.getContext()).inflate(
				R.layout.tab_widget_view, null);
		// 外部布局

		ImageView tab_image = (ImageView) localView
				.findViewById(R.id.main_activity_tab_image);
		tab_image.setImageResource(image_id);

		TextView tab_text = (TextView) localView
				.findViewById(R.id.main_activity_tab_text);
		tab_text.setText(label);

		FrameLayout fl_shopping_cart_pop_layout = (FrameLayout) localView
				.findViewById(R.id.shopping_cart_pop_layout);
		fl_shopping_cart_pop_layout.setVisibility(View.GONE);
		TextView pop_textview1 = (TextView) localView
				.findViewById(R.id.pop_textview1);
		pop_textview1.setText(String.valueOf(Constans.cart_count));
		pop_textview1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(3);
			}
		});
		ib_feature_point_cur = (ImageButton) localView
				.findViewById(R.id.ib_feature_point_cur);
		ib_feature_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(3);
			}
		});

		switch (tabId) {
		case 0:
			tab_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTab(0);
				}
			});
			break;
		case 1:
			tab_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTab(1);
				}
			});
			break;
		case 2:
			tab_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTab(2);
				}
			});
			break;
		case 3:
			tab_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTab(3);
				}
			});
			fl_shopping_cart_pop_layout.setVisibility(View.VISIBLE);
			// 只保留购物车标签上的提示内容
			tv_pop_textview1 = pop_textview1;
			break;
		case 4:
			tab_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTab(4);
				}
			});
			break;
		}

		// The tab tag is the index as a string, which onTabChanged parses back to an int.
		String str = String.valueOf(tabId);
		TabHost.TabSpec localTabSpec = mTabHost.newTabSpec(str).setIndicator(localView)
				.setContent(intent);
		mTabHost.addTab(localTabSpec);
	}

	/**
	 * 动画光标（包括初始化）
	 */
	private void InitImageView() {
		// Centers the cursor bitmap in the first of five equal columns; the bitmap is decoded only
		// to read its width. For example, a 720-pixel screen and a 60-pixel bitmap give a
		// 144-pixel column and an offset of (144 - 60) / 2 = 42.
		cursor = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.main_tab_anim_light).getWidth();// 获取图片宽度

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度

		offset = (screenW / 5 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置

	}

	/**
	 * 动画光标移动
	 * @param arg0 序号
	 */
	public void onPageSelected(int arg0) {
		// one is the column width: with offset 42 and width 60 it is 144, so moving from tab 1 to
		// tab 3 animates x from 144 to 432. setFillAfter keeps the cursor at the end position, and
		// each animation starts from the previous index.
		int one = offset * 2 + bmpW;
		Animation animation = new TranslateAnimation(one * currIndex, one * arg0,
				0, 0);
		currIndex = arg0;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);// 动画持续时间
		cursor.startAnimation(animation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
