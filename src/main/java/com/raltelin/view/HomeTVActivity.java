/*
 * Builds a TV-shopping screen. On creation it requests a JSON list of featured events, fills a
 * looping image gallery and a row of indicator dots from their picture URLs, and shows a fixed
 * six-row menu whose rows open other screens. Event data is kept twice: picture URLs in urls feed
 * the gallery adapter, and TV records in tvHM are keyed by the same index as a decimal string.
 * When more than one picture loaded, a Timer runs ImageTimerTask every five seconds, and the task
 * posts each gallery step through autoGalleryHandler. A helper thread polls every 1.5 seconds and
 * wakes the task again after onPause has paused it and onResume has asked to resume it.
 */
package com.raltelin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.raltelin.R;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.view.adapter.TVImageAdapter;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.scan.CaptureActivity;
import com.raltelin.view.tv.TVAllProductActivity;
import com.raltelin.view.tv.TVGuideActivity;
import com.raltelin.view.tv.TVHotProductRecentActivity;
import com.raltelin.view.tv.TVHotProductYesterdayActivity;
import com.raltelin.view.tv.TVNewProductActivity;
import com.raltelin.view.tv.TVWonderfulShowActivity;
import com.raltelin.view.ui.TVGuideGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: TV购物界面
 */
public class HomeTVActivity extends Activity {
	private Context mContext;
	private ListView listView;

	// 扫描按钮
	private ImageButton scan;
	// 网络状态
	private Boolean isNetConnectioned = false;

	/**
	 * Only the placeholder bitmap is stored here, under "background_non_load"; the map is public,
	 * so code outside this class can read it.
	 */
	public HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();

	/**
	 * Event picture URLs in response order; entry i matches key String.valueOf(i) in tvHM. Its
	 * size decides whether auto-scroll starts (more than 1) and how many dots initGallery draws.
	 */
	public List<String> urls = new ArrayList<String>();

	/**
	 * Holds the extras of the last launched screen; every click replaces it with a fresh map.
	 */
	private Map<String, String> map;

	public TVGuideGallery images_ga;

	/**
	 * Event records keyed by their decimal index in the result array, e.g. the third event under
	 * "2".
	 */
	private HashMap<String, TV> tvHM = new HashMap<String, TV>();

	/**
	 * Index of the dot currently drawn as current; starts at 0 to match the first dot that
	 * initGallery highlights.
	 */
	private int position = 0;

	private Thread timeThread = null;
	/**
	 * onResume sets this to false to ask for a wake-up; the polling thread acts on the request and
	 * sets it back to true on every 1.5 s round.
	 */
	public boolean timeFlag = true;
	/**
	 * The polling thread keeps looping while this is false.
	 */
	private boolean isExit = false;
	/**
	 * Created only when urls has more than one entry; onPause and the polling thread touch it only
	 * under that same size check.
	 */
	public ImageTimerTask timeTask = null;

	/**
	 * Built during construction on the main thread, so handleMessage runs on the UI thread, where
	 * the gallery may be changed.
	 */
	final Handler autoGalleryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 1 carries the target gallery index under the bundle key "pos", as
			// ImageTimerTask sets it.
			case 1:
				images_ga.setSelection(msg.getData().getInt("pos"));
				break;
			}

		}
	};

	/**
	 * The single Timer thread runs ImageTimerTask; a wait inside the task blocks this thread until
	 * it is notified.
	 */
	Timer autoGallery = new Timer();

	/**
	 * Holds the "success" field of the last response; "result" is parsed only when it equals
	 * "true".
	 */
	private String success = "false";

	/**
	 * Auto-scroll starts only when at least two pictures arrived. With 3 URLs, for example, the
	 * task first fires after 5 s and then every 5 s; with 0 or 1, timeTask stays null and no
	 * thread starts.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置该activity的布局文件
		setContentView(R.layout.activity_home_tv);

		mContext = this;

		scan = (ImageButton) findViewById(R.id.title_scan);
		scan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeTVActivity.this,
						CaptureActivity.class);
				startActivity(intent);
			}
		});

		// initView fills urls and tvHM, which initGallery then reads; swapping the two calls would
		// build an empty gallery with no dots.
		initView();
		initGallery();

		if (urls != null && urls.size() > 1) {
			timeTask = new ImageTimerTask();
			autoGallery.scheduleAtFixedRate(timeTask, 5000, 5000); // 参数（任务,延迟时间,间隔时间）
			// Polling thread that restarts a paused ImageTimerTask. Each round it checks timeFlag,
			// and if onResume cleared it, it sets timeCondition and notifies the timer thread
			// waiting on timeTask.
			timeThread = new Thread() {
				public void run() {
					while (!isExit) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// notifyAll needs the monitor of timeTask, the same object the task waits
						// on.
						synchronized (timeTask) {
							if (!timeFlag) {
								timeTask.timeCondition = true;
								timeTask.notifyAll(); // 唤醒线程
							}
						}
						// Resetting here turns one onResume into at most one wake-up; when the
						// flag was already true this changes nothing.
						timeFlag = true;
					}
				};
			};
			timeThread.start();
		}
	}

	/**
	 * With an empty urls, the gallery has no items and no dots are added; otherwise there is one
	 * dot per URL, and the first is drawn as current.
	 */
	private void initGallery() {
		// 设置默认图片
		Bitmap image1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.tv_non_load);
		imagesCache.put("background_non_load", image1);

		// 实例化自己的gallery
		images_ga = (TVGuideGallery) findViewById(R.id.image_wall_gallery);
		images_ga.setImageActivity(HomeTVActivity.this);

		// 设置适配器
		TVImageAdapter tvImageAdapter = new TVImageAdapter(urls, this);
		images_ga.setAdapter(tvImageAdapter);

		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// Alpha 100 out of 255 makes the dot strip's grey background partly transparent.
		pointLinear.setBackgroundColor(Color.argb(100, 135, 135, 152)) ; 
		for (int i = 0; i < urls.size(); i++) {
			ImageView pointView = new ImageView(this);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.feature_point);
			}

			pointLinear.addView(pointView);
		}

		// add监听器
		images_ga.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tapped position is looked up in tvHM by its decimal string, the key initView
				// gave the event whose picture is the urls entry at that index.
				int nPosition = arg2;

				map = new HashMap<String, String>();
				map.put("code", tvHM.get(String.valueOf(nPosition))
						.getEvent_id());
				map.put("name", tvHM.get(String.valueOf(nPosition))
						.getEvent_title());
				map.put("product_price",
						tvHM.get(String.valueOf(nPosition)).getProduct_price());
				map.put("showtab", "video");

				BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
						GoodsDetailTabActivity.class, map);
			}
		});

	}

	/**
	 * Posts to a URL ending in a random number from 0 to 499 and parses the reply. With no
	 * connection, or on any exception, urls and tvHM keep only what was added before the failure,
	 * and the menu list is still built.
	 */
	private void initView() {

		String theUrl = "http://m.tvshop.example/app/tvFlash/"
				+ new Random().nextInt(500);
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				String json = HttpUtil.doPost(theUrl, param, "utf-8");
				Log.i("hometvactivity json==========", "" + json);

				JSONObject obj1 = new JSONObject(json);
				// getString throws when "success" is missing; the catch below swallows it and the
				// gallery stays empty.
				success = obj1.getString("success");
				if (success != null && success.equals("true")) {

					JSONArray ary1 = obj1.getJSONArray("result");

					// Each entry needs event_id, event_title, event_pic and product_price. A
					// missing one throws mid-loop, so earlier entries stay loaded and later ones
					// are dropped.
					for (int i = 0; i < ary1.length(); i++) {
						JSONObject obj2 = (JSONObject) ary1.opt(i);

						TV tv = new TV();
						tv.setEvent_id(obj2.getString("event_id"));
						tv.setEvent_title(obj2.getString("event_title"));
						tv.setEvent_pic(obj2.getString("event_pic"));
						tv.setProduct_price(obj2.getString("product_price"));
						tvHM.put(String.valueOf(i), tv);

						// Added after the tvHM.put for the same index, so both collections hold
						// the same entries even when a later entry fails.
						urls.add(obj2.getString("event_pic"));
					}
				}

			} catch (Exception e) {
			}
		}

		listView = (ListView) this.findViewById(R.id.hometvlist);

		// The from/to arrays bind each row map's title, img1 and img2 keys to the row's views;
		// img1 is null in every row.
		SimpleAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.home_tv_list_item, new String[] { "title", "img1",
						"img2" }, new int[] { R.id.title, R.id.img1, R.id.img2 });

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int nPosition = arg2;

				// Row positions follow the order in which getData adds rows: 0 to 5 open the six
				// TV screens in that order, each with an empty extras map, and any other position
				// does nothing.
				if (nPosition == 0) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVWonderfulShowActivity.class, map);
				} else if (nPosition == 1) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVGuideActivity.class, map);
				} else if (nPosition == 2) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVHotProductYesterdayActivity.class, map);
				} else if (nPosition == 3) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVHotProductRecentActivity.class, map);
				} else if (nPosition == 4) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVNewProductActivity.class, map);
				} else if (nPosition == 5) {
					map = new HashMap<String, String>();
					BaseIntentUtil.intentSysDefault(HomeTVActivity.this,
							TVAllProductActivity.class, map);
				}
			}
		});

	}

	/**
	 * Builds the six fixed menu rows in display order. The click listener in initView depends on
	 * this order, so adding or moving a row means changing that listener too.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "精彩视频秀");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "电视节目表");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "昨日热播商品");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "近期热播商品");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "新上架电视商品");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "全部电视商品");
		map.put("img1", null);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		return list;
	}

	/**
	 * @Description: 切换图片变化图标
	 * @param curPosition 当前要看的图片位置
	 */
	public void changePointView(int curPosition) {
		// If either index has no dot, nothing changes and position keeps its old value.
		int newPosition = curPosition;
		// Clears the dot at the stored position and lights the one at curPosition, e.g. moving
		// from 2 to 3 clears dot 2 and lights dot 3. When both indexes are equal, the same view is
		// set twice and ends as current.
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// 当前图片的下点
		View view = pointLinear.getChildAt(position);
		// 当前要看的图片
		View newView = pointLinear.getChildAt(newPosition);
		if (view != null && newView != null) {
			ImageView pointView = (ImageView) view;
			ImageView newPointView = (ImageView) newView;
			pointView.setBackgroundResource(R.drawable.feature_point);
			newPointView.setBackgroundResource(R.drawable.feature_point_cur);
			this.position = newPosition;
		}
	}

	/**
	 * Timer job that advances the gallery one item per run and wraps from the last URL back to the
	 * first. While timeCondition is false it blocks the timer thread in wait.
	 */
	public class ImageTimerTask extends TimerTask {
		/**
		 * volatile so that a write from onPause on the main thread is seen by the timer thread
		 * without locking.
		 */
		public volatile boolean timeCondition = true;// 设置暂停标志
		int galleryPosition = 0;

		public void run() {
			// wait needs this object's monitor, the same one the polling thread takes before
			// notifyAll. The loop checks the flag again after each wake-up, so a spurious wake-up
			// goes back to waiting.
			synchronized (this) {
				while (!timeCondition) {
					try {
						Thread.sleep(100);
						this.wait();// 暂停
					} catch (InterruptedException ie) {
						// Clears the interrupt status, and the loop tries the wait again.
						Thread.interrupted();
					}
				}
			}

			try {
				// With 4 URLs and item 3 selected, for example, the next index is 4; that equals
				// the size, so it wraps to 0.
				galleryPosition = images_ga.getSelectedItemPosition();
				galleryPosition = galleryPosition + 1;
				if (galleryPosition == urls.size()) {
					galleryPosition = 0;
				}

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("pos", galleryPosition);
				msg.setData(data);
				msg.what = 1;
				// Passed to the main thread, where the handler calls setSelection.
				autoGalleryHandler.sendMessage(msg);// 发送消息到消息队列

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only asks for a wake-up, which the polling thread carries out within about 1.5 s. Right
	 * after onCreate the task is not paused, so this request changes nothing then.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (urls != null && urls.size() > 1) {
			timeFlag = false;
		}
	}

	protected void onPause() {
		super.onPause();

		if (urls != null && urls.size() > 1) {
			// Takes effect at the start of the task's next run, which then blocks in wait; a run
			// already past the wait still posts its message. After a long pause, fixed-rate
			// scheduling runs the missed executions in quick succession.
			timeTask.timeCondition = false;
		}

	}

	/**
	 * Holds one event's fields as strings, read from the JSON reply. As an inner class, each
	 * instance keeps a reference to the activity.
	 */
	public class TV {
		private String event_id;
		private String event_title;
		private String event_pic;
		private String product_price;

		public String getEvent_id() {
			return event_id;
		}

		public void setEvent_id(String event_id) {
			this.event_id = event_id;
		}

		public String getEvent_title() {
			return event_title;
		}

		public void setEvent_title(String event_title) {
			this.event_title = event_title;
		}

		public String getEvent_pic() {
			return event_pic;
		}

		public void setEvent_pic(String event_pic) {
			this.event_pic = event_pic;
		}

		public String getProduct_price() {
			return product_price;
		}

		public void setProduct_price(String product_price) {
			this.product_price = product_price;
		}

	}

}
