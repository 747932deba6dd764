/*
 * Hosts the product, detail, review and video pages of one product as embedded child activities,
 * and puts the chosen page's window into the container when its tab is picked. The code, name and
 * price arrive as intent extras and are passed on to the pages. When showtab is "video", a worker
 * thread fetches a video URL and hands it to handler on the main thread. The handler opens the
 * video tab if a URL came back, and the product page otherwise. The bottom bar, the cart views and
 * the back key leave this screen through BaseIntentUtil, with a tab index or event link in map.
 */
package com.raltelin.view.catalog;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.index.IndexPollingWebActivity;
import com.raltelin.view.scan.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoodsDetailTabActivity extends ActivityGroup {
	// 上下文
	private Context mContext;
	/**
	 * Each page is started under a fixed id, one per tab, from PAGE_0 to PAGE_3.
	 */
	private LocalActivityManager manager;
	private LinearLayout container;
	private RadioGroup radioGroup;
	// 商品编号
	private String code;
	// 商品名称
	private String name;
	// 商品价格
	private String product_price;
	// 扫描按钮
	private ImageButton scan;
	/**
	 * Only the value "video" changes start-up: it triggers the video URL lookup instead of opening
	 * the product page directly.
	 */
	private String showtab;
	private String event_url;
	/**
	 * Every navigation click shares this map. Entries are only overwritten, or the whole map is
	 * replaced on back, so keys from an earlier click remain.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private RadioGroup bottom_btn_bar;
	// 购物车购买量
	private TextView pop_textview;
	// 购物车点击地方（点出来的框点击和原来加减那边点击）
	private ImageButton ib_point_cur;
	@Override
	protected void onResume() {
		super.onResume();
		// The count is read on every resume, so a count changed while this screen was in the
		// background shows when it returns.
		pop_textview.setText(String.valueOf(Constans.cart_count));

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_detail_tab);
		
		mContext = GoodsDetailTabActivity.this;
		
		scan = (ImageButton)findViewById(R.id.title_scan);
		scan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDetailTabActivity.this,CaptureActivity.class);
				startActivity(intent);
			}
		});
		
		manager = getLocalActivityManager();
		container = (LinearLayout) findViewById(R.id.container);
		radioGroup = (RadioGroup) findViewById(R.id.goods_detail_tab_group);
		
		Intent intent = getIntent();
		showtab = intent.getStringExtra("showtab");
		Log.v("showtab=====================", ""+showtab);
		event_url = intent.getStringExtra("event_url");
		code = intent.getStringExtra("code");
		name = intent.getStringExtra("name");
		product_price = intent.getStringExtra("product_price");
		container.removeAllViews();
		
		// The lookup does network I/O, so it runs off the main thread, and the container stays
		// empty until handler gets the result.
		if(showtab!=null && showtab.equals("video")){
			// 视频地址在工作线程中获取, 再由handler在UI线程中装载页面
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.obj = getVideoUrl();
					handler.sendMessage(msg);
				}
			}).start();
		}else{
			// 首次装载容器
			// 加载商品信息页面
			container.addView(manager
					.startActivity("PAGE_0",
							new Intent(mContext, GoodsProductActivity.class).putExtra("code", code))
					.getDecorView());
		}
	
		// 分类页不动布局，装入不同activity
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each case empties the container before adding the chosen page's window,
						// so only one page is shown at a time.
						switch (checkedId) {
						case R.id.goods_detail_tab_product:
							container.removeAllViews();
							container.addView(manager
									.startActivity(
											"PAGE_0",
											new Intent(mContext, GoodsProductActivity.class).putExtra("code", code).putExtra("name", name))
									.getDecorView());
							break;
						case R.id.goods_detail_tab_detail:
							container.removeAllViews();
							container.addView(manager
									.startActivity(
											"PAGE_1",
											new Intent(mContext, GoodsDetailActivity.class).putExtra("code", code).putExtra("name", name))
									.getDecorView());
							break;
						case R.id.goods_detail_tab_comment:
							container.removeAllViews();
							container.addView(manager
									.startActivity(
											"PAGE_2",
											new Intent(mContext, GoodsCommentActivity.class).putExtra("code", code).putExtra("name", name))
									.getDecorView());
							break;
						// The video page gets flags that hide its own title and bottom bars,
						// because this screen already has a scan button and a bottom bar.
						case R.id.goods_detail_tab_video:
							container.removeAllViews();
							container.addView(manager
									.startActivity(
											"PAGE_3",
											new Intent(mContext, GoodsVideoActivity.class).putExtra("underDetailTab", "true").putExtra("code", code).putExtra("name",name).putExtra("product_price", product_price).putExtra("isHideTitleBar", true).putExtra("isHideBottomBar", true))
									.getDecorView());
							break;
						}
					}
				});
		
		
		// 底部购物车点击事件
		pop_textview = (TextView)findViewById(R.id.pop_textview);
		pop_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 3 is the same index the bottom bar uses for "购物车".
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(GoodsDetailTabActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		// 底部购物车图标点击事件
		ib_point_cur = (ImageButton)findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(GoodsDetailTabActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		
		
		// 底部tab切换
		bottom_btn_bar = (RadioGroup)findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// 获取变更后的选中项的ID
				int radioButtonId = arg0.getCheckedRadioButtonId();
				// 根据ID获取RadioButton的实例
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				// Buttons are matched by their text, so these labels must match the layout. For
				// example, tapping "商品分类" sends selTabIndex 1. A label not listed leaves the
				// earlier selTabIndex in map.
				if(rb.getText().equals("首页")){
					map.put("selTabIndex", "0");
				}else if(rb.getText().equals("商品分类")){
					map.put("selTabIndex", "1");
				}else if(rb.getText().equals("TV购物")){
					map.put("selTabIndex", "2");
				}else if(rb.getText().equals("购物车")){
					map.put("selTabIndex", "3");
				}else if(rb.getText().equals("我的家有")){
					map.put("selTabIndex", "4");
				}
				
				BaseIntentUtil.intentSysDefault(GoodsDetailTabActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
	}
	
	/**
	 * The handler is created with the activity on the main thread, so it can change views for the
	 * worker thread; msg.obj carries the URL string.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String remoteVideoUrl = (String) msg.obj;
			// An empty string, the literal text "null" and null all count as no video, and the
			// product page is shown instead.
			if(remoteVideoUrl!=null && !remoteVideoUrl.equals("null") && !remoteVideoUrl.equals("")){
				container.addView(manager
						.startActivity(
								"PAGE_3",
								new Intent(mContext, GoodsVideoActivity.class).putExtra("underDetailTab", "true").putExtra("code", code).putExtra("name",name).putExtra("product_price", product_price).putExtra("isHideTitleBar", true).putExtra("isHideBottomBar", true))
						.getDecorView());
				RadioButton goods_detail_tab_video = (RadioButton) findViewById(R.id.goods_detail_tab_video);
				// If this button was not yet checked, checking it fires the tab listener. The
				// listener clears the container and adds the video page again, so one copy stays
				// shown.
				goods_detail_tab_video.setChecked(true);
			}else{
				container.addView(manager
						.startActivity("PAGE_0",
								new Intent(mContext, GoodsProductActivity.class).putExtra("code", code))
						.getDecorView());
			}
		}
	};

	/**
	 * 获取视频url
	 * @return  返回视频url
	 */
	private String getVideoUrl(){
		// The result starts empty, so any failure, or a reply without success "true", returns ""
		// and the caller shows the product page.
		String remoteVideoUrl="";
		try
		{
			String theUrl = "http://m.shop.example/app/productVideo/"+code;
			Map<String, String> params = new HashMap<String, String>();
			String json = HttpUtil.doPost(theUrl, params, "utf-8");
			Log.i("video url json============", "" + json);
			JSONObject obj1 = new JSONObject(json);
			// getString throws when a key is missing, so a reply without any one of these three
			// keys ends in the catch and returns "" even when success is true.
			String success = obj1.getString("success");
			String message = obj1.getString("message");	
			String video_url = obj1.getString("video_url");
			if(success!=null && success.equals("true")){
				remoteVideoUrl = video_url;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return remoteVideoUrl;
	}
	
	/**
	 * 点击返回键监听事件
	 * 若带有活动链接，则跳转回活动页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Opens the event page with a new map holding only event_url, then still lets the
			// default back handling run.
			if(null!=event_url && !event_url.equals("")){
		        map = new HashMap<String, String>();
		        map.put("event_url", event_url);
				BaseIntentUtil.intentSysDefault(GoodsDetailTabActivity.this,
						IndexPollingWebActivity.class, map);
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
