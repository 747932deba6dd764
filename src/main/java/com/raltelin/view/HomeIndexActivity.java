/*
 * Builds the shop's home screen. onCreate wires the header buttons and then starts background
 * threads that post to a server and hand what they parse to the UI-thread handler, one message
 * code per section: text board, live TV product, limited-time list, server clock, hot sale,
 * no-goods toast and banners. A Timer task advances the banner gallery every five seconds. onPause
 * blocks that task, and a helper thread wakes it after onResume clears timeFlag. The limited-time
 * gallery loops a short product list and shows countdowns measured against timeNow, a server clock
 * a thread advances each second; onDestroy sets isExit and cancels the Timer and countdowns.
 */
package com.raltelin.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.DateUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.StrUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.adapter.IndexImageAdapter;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.catalog.GoodsSearchActivity;
import com.raltelin.view.index.IndexAllMessageActivity;
import com.raltelin.view.index.IndexPollingWebActivity;
import com.raltelin.view.more.MyRalteLinActivity;
import com.raltelin.view.scan.CaptureActivity;
import com.raltelin.view.tv.TVGuideActivity;
import com.raltelin.view.tv.TVWonderfulShowActivity;
import com.raltelin.view.ui.IndexGuideGallery;
import com.raltelin.view.vo.LimtProduct;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeIndexActivity extends android.app.Activity {
	private static final String TAG = "HomeIndexActivity";
	/**
	 * Counts countdowns started in getView; it is only printed in getView's log line.
	 */
	private long viewId = 0;
	private RelativeLayout layout_login, layout_myjiayou,search_tv;
	/**
	 * Set from the shared ImageLoader instance in onCreate after it is initialised; every product
	 * picture on this screen loads through it.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Raised by each MyCountDownTimer constructor and lowered when getView cancels a recycled
	 * holder's timer; only logged.
	 */
	private long timerCount = 0;
	/** Every limit-buy countdown made, cancelled in onDestroy. */
	private List<MyCountDownTimer> countDownTimers = new ArrayList<MyCountDownTimer>();
	private Context mContext;
	/**
	 * Filled from the display metrics in onCreate; getView sizes each limited-time card to 88
	 * percent of this width.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Boolean isNetConnectioned = false;
	private ListView listView;
	/**
	 * Replaced with a fresh map before each navigation and handed to
	 * BaseIntentUtil.intentSysDefault as the extras; goodsTvLive's thread also assigns it, as
	 * empty post parameters.
	 */
	private Map<String, String> map;
	private Gallery galleryQianggou;
	private ImageView ivLiveImage;
	private ImageButton scan;
	private RelativeLayout rlLive;
	private TextView tvLiveName;
	private TextView tvLivePrice;
	private TextView tvLiveJifen;
	private TextView tvLiveCode;
	private TextView tvLiveTime;
	private ImageButton voiceSearch;
	private TextView tvTextad;
	/**
	 * Both set when a GOODS_TV_LIVE message is handled and sent by the live panel's click; they
	 * stay null until the first live response arrives.
	 */
	private String tvLiveGoodsCode;
	private String tvLiveGoodsName;
	/**
	 * Message codes for handler; each background fetch sends one of these, and handleMessage
	 * switches on them.
	 */
	protected static final int TEXTAD = 0;
	protected static final int GOODS_TV_LIVE = 1;
	protected static final int LIMIT_BUY = 2;
	protected static final int SERVER_TIME = 3;
	protected static final int HOT_SALE = 4;
	protected static final int REFRESH = 5;
	protected static final int NO_GOODS = 6;
	protected static final int BANNER = 7;
	private LinearLayout llHotRow1;
	private ImageView ivHotSale1,ivHotSale2,ivHotSale3,ivHotSale4,ivHotSale5;
	private ImageView ivHotSale6,ivHotSale7,ivHotSale8,ivHotSale9,ivHotSale10;
	private TextView tvHotSaleName1,tvHotSaleName2,tvHotSaleName3,tvHotSaleName4,tvHotSaleName5;
	private TextView tvHotSaleName6,tvHotSaleName7,tvHotSaleName8,tvHotSaleName9,tvHotSaleName10;
	private TextView tvHotSalePrice1,tvHotSalePrice2,tvHotSalePrice3,tvHotSalePrice4,tvHotSalePrice5;
	private TextView tvHotSalePrice6,tvHotSalePrice7,tvHotSalePrice8,tvHotSalePrice9,tvHotSalePrice10;
	/**
	 * Null until initHotSale has parsed all ten entries; every clickHotSaleN checks for null
	 * before reading its slot.
	 */
	private ArrayList<LimtProduct> hotSaleProducts;
	
	/**
	 * Built once in onCreate and shared by every displayImage call: stub, empty-URI and failure
	 * drawables, disk and memory caching, RGB_565 bitmaps.
	 */
	private DisplayImageOptions options;
	/**
	 * Runs on the UI thread when HOT_SALE arrives; list index 0 to 9 fills view slot 1 to 10, so
	 * it needs the ten entries initHotSale stores.
	 */
	private void setHotSaleData()
	{
		tvHotSaleName1.setText(hotSaleProducts.get(0).getName());
		tvHotSaleName2.setText(hotSaleProducts.get(1).getName());
		tvHotSaleName3.setText(hotSaleProducts.get(2).getName());
		tvHotSaleName4.setText(hotSaleProducts.get(3).getName());
		tvHotSaleName5.setText(hotSaleProducts.get(4).getName());
		tvHotSaleName6.setText(hotSaleProducts.get(5).getName());
		tvHotSaleName7.setText(hotSaleProducts.get(6).getName());
		tvHotSaleName8.setText(hotSaleProducts.get(7).getName());
		tvHotSaleName9.setText(hotSaleProducts.get(8).getName());
		tvHotSaleName10.setText(hotSaleProducts.get(9).getName());
		
		// The float price is turned into a string by concatenation and passed through
		// StrUtil.dropFloatPrice before display.
		tvHotSalePrice1.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(0).getPrice()+""));
		tvHotSalePrice2.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(1).getPrice()+""));
		tvHotSalePrice3.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(2).getPrice()+""));
		tvHotSalePrice4.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(3).getPrice()+""));
		tvHotSalePrice5.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(4).getPrice()+""));
		tvHotSalePrice6.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(5).getPrice()+""));
		tvHotSalePrice7.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(6).getPrice()+""));
		tvHotSalePrice8.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(7).getPrice()+""));
		tvHotSalePrice9.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(8).getPrice()+""));
		tvHotSalePrice10.setText(StrUtil.dropFloatPrice(hotSaleProducts.get(9).getPrice()+""));
		
		mImageLoader.displayImage(hotSaleProducts.get(0).getPicUrl(), ivHotSale1, options);
		mImageLoader.displayImage(hotSaleProducts.get(1).getPicUrl(), ivHotSale2, options);
		mImageLoader.displayImage(hotSaleProducts.get(2).getPicUrl(), ivHotSale3, options);
		mImageLoader.displayImage(hotSaleProducts.get(3).getPicUrl(), ivHotSale4, options);
		mImageLoader.displayImage(hotSaleProducts.get(4).getPicUrl(), ivHotSale5, options);
		mImageLoader.displayImage(hotSaleProducts.get(5).getPicUrl(), ivHotSale6, options);
		mImageLoader.displayImage(hotSaleProducts.get(6).getPicUrl(), ivHotSale7, options);
		mImageLoader.displayImage(hotSaleProducts.get(7).getPicUrl(), ivHotSale8, options);
		mImageLoader.displayImage(hotSaleProducts.get(8).getPicUrl(), ivHotSale9, options);
		mImageLoader.displayImage(hotSaleProducts.get(9).getPicUrl(), ivHotSale10, options);
	}
	
	/**
	 * Fetches the hot-sale ranking with an empty parameter map; only a "success" value of "true"
	 * leads to parsing, and any other outcome sends nothing, so the slots keep their layout
	 * content.
	 */
	private void initHotSale()
	{
		// The request runs on its own thread because Android does not allow network calls on the
		// main thread; results reach the views only through handler.
		new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					String url = "http://www.tvshop.example/client-indexHotProduct.html";
					Map params = new HashMap();
					String jsonStr = HttpUtil.doPost(url, params, "utf-8");
					JSONObject jsonObject = new JSONObject(jsonStr);
					// getString throws if the key is missing; the catch below then swallows it and
					// no message is sent.
					String success = jsonObject.getString("success");
					if (success != null && success.equals("true"))
					{
						JSONArray jsonArray = jsonObject
								.getJSONArray("product_info");
						
						ArrayList<LimtProduct> products = new ArrayList<LimtProduct>();
						// Reads exactly ten entries to fill the ten fixed slots. With fewer
						// entries, getJSONObject throws, HOT_SALE is never sent, and
						// hotSaleProducts stays null, so the slots open nothing.
						for (int i = 0; i< 10; i++)
						{
							JSONObject obj = jsonArray.getJSONObject(i);
							LimtProduct limtProduct = new LimtProduct();
							limtProduct.setCode(obj.getString("code"));
							limtProduct.setName(obj.getString("name"));
							// The JSON numbers are read as double and narrowed to float for
							// LimtProduct.
							limtProduct.setPrice((float) obj.getDouble("product_price"));
							limtProduct.setJifen((float) obj.getDouble("product_jifen"));
							limtProduct.setPicUrl(obj.getString("thumb_url"));
							products.add(limtProduct);
						}
						// The field is assigned only after all ten entries are read, so
						// setHotSaleData and the click handlers never see a partly filled list.
						hotSaleProducts = products;

						Message msg = handler.obtainMessage();
						msg.what = HOT_SALE;
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		
	}

	private ArrayList<LimtProduct> limtProducts;
	/**
	 * 显示限时抢购商品
	 */
	private void showLimitProduct()
	{
		// Fetches the limited-time items on a background thread. The first entry's "time" seeds
		// the server clock and sends SERVER_TIME, then LIMIT_BUY is sent once the whole list is
		// built. A parse failure anywhere sends no LIMIT_BUY, though SERVER_TIME may already have
		// gone out.
		new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					String url = "http://www.tvshop.example/client-indexLimitBuyProduct.html";
					Map params = new HashMap();
					String jsonStr = HttpUtil.doPost(url, params, "utf-8");
					JSONObject jsonObject = new JSONObject(jsonStr);
					String success = jsonObject.getString("success");
					if (success != null && success.equals("true"))
					{
						// A fresh list replaces any earlier one from a previous call rather than
						// appending to it.
						limtProducts = new ArrayList<LimtProduct>();
						JSONArray jsonArray = jsonObject
								.getJSONArray("product_info");
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject obj = jsonArray.getJSONObject(i);
							LimtProduct limtProduct = new LimtProduct();
							limtProduct.setCode(obj.getString("code"));
							limtProduct.setName(obj.getString("name"));
							limtProduct.setStartTime(obj
									.getString("start_time"));
							limtProduct.setEndTime(obj.getString("endtime"));
							limtProduct.setServerTime(obj.getString("time"));
							//server 时间
							if (i==0)
							{
								// Parses the server time as "yyyy-MM-dd HH:mm:ss" into epoch
								// milliseconds. With an empty product array this never runs, so
								// timeNow stays 0 and no clock thread starts.
								timeNow = DateUtil.parse(obj.getString("time"),
										"yyyy-MM-dd HH:mm:ss").getTime();
								Message msg = handler.obtainMessage();
								msg.what = SERVER_TIME;
								handler.sendMessage(msg);
							}
							// Prices are narrowed from double to float like the hot-sale ones;
							// "brief" becomes the card's second title.
							limtProduct.setMarketPrice((float) obj.getDouble("market_price"));
							limtProduct.setPrice((float) obj.getDouble("price"));
							limtProduct.setPicUrl(obj.getString("pic_url"));
							limtProduct.setSecondTitle(obj.getString("brief"));
							limtProducts.add(limtProduct);
						}

						// Sent after the loop so the adapter built on LIMIT_BUY reads a complete
						// list; an empty array still sends it and the gallery gets zero items.
						Message msg = handler.obtainMessage();
						msg.what = LIMIT_BUY;
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Created during field initialisation, which runs on the main thread, so handleMessage runs on
	 * the UI thread, where views may be changed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case TEXTAD:
				// obj is the numbered text joined by the text-ad thread, or an empty string after
				// a failure.
				tvTextad.setText(msg.obj.toString());
				// A marquee TextView only scrolls while selected, so this starts the board's
				// scrolling.
				tvTextad.setSelected(true);
				break;
			case GOODS_TV_LIVE:
				// Fills the live panel from product_info. A missing key throws part way through,
				// leaving the fields set before it changed and the later ones unchanged.
				JSONObject obj = (JSONObject) msg.obj;
				try
				{
					tvLiveGoodsName = obj.getString("name");
					tvLiveTime.setText(obj.getString("time"));
					tvLiveName.setText(tvLiveGoodsName);
					tvLivePrice
							.setText(StrUtil.dropFloatPrice(obj.getString("price")));
					tvLiveJifen.setText(obj.getString("jifen") );
					tvLiveGoodsCode = obj.getString("code");
					tvLiveCode.setText(tvLiveGoodsCode );
					mImageLoader.displayImage(obj.getString("pic_url"),
							ivLiveImage, options);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case LIMIT_BUY:
				// A new adapter is set on every LIMIT_BUY so the gallery rereads limtProducts.
				galleryQianggou.setAdapter(new MyImageAdapter());
				// Starts in the middle of the looping range so the user can swipe both ways. For 4
				// products the count is 400 and the selection 201, and 201 % 4 = 1 shows the
				// second product.
				galleryQianggou.setSelection(limtProducts.size() * 50 + 1);
				break;
			case REFRESH:
				showLimitProduct();
				break;
			case HOT_SALE:
				setHotSaleData();
				break;
			// Each SERVER_TIME message starts its own clock thread.
			case SERVER_TIME:
				//启动 服务器时间 线程
				new Thread()
				{

					@Override
					public void run()
					{
						// Adds 1000 ms to timeNow after each one-second sleep, so it follows
						// server time from the moment the first limited-time item was parsed. The
						// loop ends when onDestroy sets isExit.
						while(!isExit)
						{
							try
							{
								sleep(1000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							timeNow = timeNow + 1000;
						}
					}
					
				}.start();
				break;
			case NO_GOODS:
				// goodsTvLive sends this whenever its request or parsing throws.
				Utility.showToast(mContext, "当前频道暂无直播商品", Toast.LENGTH_SHORT);
				break;
			case BANNER:
				((BaseAdapter) images_ga.getAdapter()).notifyDataSetChanged();
				// Adds one dot per banner URL and marks the first as current, matching
				// pointPosition's start at 0 used by changePointView.
				LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
				for (int i = 0; i < urls.size(); i++)
				{
					ImageView pointView = new ImageView(mContext);
					if (i == 0)
					{
						pointView.setBackgroundResource(R.drawable.feature_point_cur);
					} else
					{
						pointView.setBackgroundResource(R.drawable.feature_point);
					}
					pointLinear.addView(pointView);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The order matters: the image loader is set up before any displayImage call, and each
	 * section's views are found before the thread that fills them starts, so the handler never
	 * touches a null view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Content view is set right after the no-title feature; the window feature has to be
		// requested before content is added.
		setContentView(R.layout.activity_home_index);
		mContext = this;

		// 实例化universalimageloader
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				this).threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(1).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new UsingFreqLimitedMemoryCache(1000 * 1000))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();
		// ImageLoader needs init with a configuration before displayImage is used, so this
		// precedes every load.
		ImageLoader.getInstance().init(configuration);
		mImageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_xs)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisc()
				.cacheInMemory().bitmapConfig(Bitmap.Config.RGB_565).build();

		// Screen size in pixels, read once; only the width is used later, by getView.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		ivLiveImage = (ImageView) findViewById(R.id.iv_activity_home_index_live_image);
		
		//语音搜索
		voiceSearch=(ImageButton) findViewById(R.id.ib_activity_home_index_voice_search);
		voiceSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						GoodsSearchActivity.class);
				// The isVoice extra set to true is what sets this button apart from the plain
				// search bar below.
				intent.putExtra("isVoice", true);
				mContext.startActivity(intent);
			}
		});
		
		//扫描二维码
		scan = (ImageButton) findViewById(R.id.title_scan);
		scan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeIndexActivity.this, CaptureActivity.class);
				startActivity(intent);
				
			}
		});
		search_tv = (RelativeLayout) findViewById(R.id.search_tv);
		// The search bar opens the same search screen with no extras.
		search_tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				map = new HashMap<String, String>();
				BaseIntentUtil.intentSysDefault(HomeIndexActivity.this, GoodsSearchActivity.class, map);
				
			}
		});
		//开启轮播图线程
		timeTask = new ImageTimerTask();
		// The first advance comes after 5 s, then one every 5 s. timeTask must exist before
		// timeThread starts, because that thread locks on it and onPause dereferences it.
		autoGallery.scheduleAtFixedRate(timeTask, 5000, 5000);
		// Every 1.5 s checks timeFlag; when onResume has cleared it, this sets the task's
		// timeCondition and wakes it, then sets timeFlag back to true so it wakes once per resume.
		// Example: onPause clears timeCondition, the next banner run blocks, onResume clears
		// timeFlag, and within about 1.5 s the task runs again.
		timeThread = new Thread()
		{

			public void run()
			{
				while (!isExit)
				{
					try
					{
						Thread.sleep(1500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// notifyAll is legal only while holding the object's monitor, so the flag
					// change and the wake-up happen inside this lock.
					synchronized (timeTask)
					{
						if (!timeFlag)
						{
							timeTask.timeCondition = true;
							timeTask.notifyAll();
						}
					}
					timeFlag = true;
				}
			}
		};

		timeThread.start();
		// Starts the banner fetch and attaches the banner adapter before the text board and the
		// live panel are set up.
		init();
		
		
		
		// 小黑板的文本框
		tvTextad = (TextView) findViewById(R.id.tv_home_index_textad);
		// Fetched only when MobileUtil reports a connection; with none, the board keeps its layout
		// text.
		final String theTextADUrl = "http://m.tvshop.example/app/textAd";
		Boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned)
		{
			new Thread()
			{

				@Override
				public void run()
				{

					StringBuffer sb = null;
					// 网络连接正常,访问网络
					String content = "";
					try
					{

						String json = HttpUtil.doPost(theTextADUrl,
								new HashMap<String, String>(), "utf-8");
						JSONObject obj1 = new JSONObject(json);
						String success = obj1.getString("success");
						if (success != null && success.equals("true"))
						{
							JSONArray jsonArray = obj1.getJSONArray("result");
							sb = new StringBuffer();
							// Joins the items numbered from 1, each followed by five spaces; ["A",
							// "B"] becomes "1.A     2.B     ".
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject obj2 = jsonArray
										.getJSONObject(i);
								content = obj2.getString("content");
								sb.append((i + 1) + ".");
								sb.append(content);
								sb.append("     ");
							}

						}
					} catch (Exception e)
					{
						e.printStackTrace();

					}
					// The message is sent even after a failure, carrying an empty string, so the
					// board is always updated once.
					Message msg = handler.obtainMessage();
					msg.what = TEXTAD;
					if (sb != null)
					{
						msg.obj = sb.toString();
					} else
					{
						msg.obj = "";
					}
					handler.sendMessage(msg);
				}
			}.start();

		}
		
		//直播
		tvLiveName = (TextView) findViewById(R.id.tv_activity_home_index_live_product_name);
		tvLivePrice = (TextView) findViewById(R.id.tv_activity_home_index_live_product_price);
		tvLiveJifen = (TextView) findViewById(R.id.tv_activity_home_index_live_jifen);
		tvLiveCode = (TextView) findViewById(R.id.tv_activity_home_index_product_code);
		tvLiveTime = (TextView) findViewById(R.id.tv_activity_home_index_time);
		rlLive = (RelativeLayout) findViewById(R.id.rl_activity_home_index_live_tv);

		// Logs a TVLIVE event in its own short analytics session, then opens the detail screen for
		// the product last shown on the live panel.
		rlLive.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
				FlurryAgent.logEvent("TVLIVE");
				FlurryAgent.onEndSession(mContext);
				map = new HashMap<String, String>();
				map.put("code", tvLiveGoodsCode);
				map.put("name", tvLiveGoodsName);
				BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
						GoodsDetailTabActivity.class, map);
			}
		});

		// Channel 1 is shown first; onClick_Jiayouyitai and onClick_Xinhangxiantai switch between
		// "1" and "2".
		goodsTvLive("1");

		galleryQianggou = (Gallery) findViewById(R.id.gallery_activity_home_index_qianggou);
		// The adapter repeats the list, so each position is reduced modulo the list size to find
		// its product.
		galleryQianggou
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3)
					{
						FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
						FlurryAgent.logEvent("LimitBuy");
						FlurryAgent.onEndSession(mContext);
						try
						{
							// Opens the product only if its start time is before the server clock
							// timeNow; otherwise it just prints a line. A bad date or empty list
							// throws and is caught here.
							Date startTime = DateUtil.parse(
									limtProducts.get(
											position % limtProducts.size())
											.getStartTime(),
									"yyyy-MM-dd HH:mm:ss");
							// 判断该商品是否已经开始
							if(startTime.before(new Date(timeNow)))
							{
								map = new HashMap<String, String>();
								map.put("code", limtProducts.get(
										position % limtProducts.size())
										.getCode());
								map.put("name", limtProducts.get(
										position % limtProducts.size())
										.getName());
								BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
										GoodsDetailTabActivity.class, map);
							}
							else
							{
								System.out.println("it is not start");
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
		// Called after galleryQianggou is found, since LIMIT_BUY sets the adapter on it.
		showLimitProduct();
		
		//热销排行
		ivHotSale1 = (ImageView) findViewById(R.id.iv_hot_sale1);
		// All ten slots' views are looked up before initHotSale starts, as setHotSaleData writes
		// to each of them.
		ivHotSale2 = (ImageView) findViewById(R.id.iv_hot_sale2);
		ivHotSale3 = (ImageView) findViewById(R.id.iv_hot_sale3);
		ivHotSale4 = (ImageView) findViewById(R.id.iv_hot_sale4);
		ivHotSale5 = (ImageView) findViewById(R.id.iv_hot_sale5);
		ivHotSale6 = (ImageView) findViewById(R.id.iv_hot_sale6);
		ivHotSale7 = (ImageView) findViewById(R.id.iv_hot_sale7);
		ivHotSale8 = (ImageView) findViewById(R.id.iv_hot_sale8);
		ivHotSale9 = (ImageView) findViewById(R.id.iv_hot_sale9);
		ivHotSale10 = (ImageView) findViewById(R.id.iv_hot_sale10);
		
		tvHotSaleName1 = (TextView) findViewById(R.id.tv_hot_sale_name1);
		tvHotSaleName2 = (TextView) findViewById(R.id.tv_hot_sale_name2);
		tvHotSaleName3 = (TextView) findViewById(R.id.tv_hot_sale_name3);
		tvHotSaleName4 = (TextView) findViewById(R.id.tv_hot_sale_name4);
		tvHotSaleName5 = (TextView) findViewById(R.id.tv_hot_sale_name5);
		tvHotSaleName6 = (TextView) findViewById(R.id.tv_hot_sale_name6);
		tvHotSaleName7 = (TextView) findViewById(R.id.tv_hot_sale_name7);
		tvHotSaleName8 = (TextView) findViewById(R.id.tv_hot_sale_name8);
		tvHotSaleName9 = (TextView) findViewById(R.id.tv_hot_sale_name9);
		tvHotSaleName10 = (TextView) findViewById(R.id.tv_hot_sale_name10);
		
		tvHotSalePrice1 = (TextView) findViewById(R.id.tv_hot_sale_price1);
		tvHotSalePrice2 = (TextView) findViewById(R.id.tv_hot_sale_price2);
		tvHotSalePrice3 = (TextView) findViewById(R.id.tv_hot_sale_price3);
		tvHotSalePrice4 = (TextView) findViewById(R.id.tv_hot_sale_price4);
		tvHotSalePrice5 = (TextView) findViewById(R.id.tv_hot_sale_price5);
		tvHotSalePrice6 = (TextView) findViewById(R.id.tv_hot_sale_price6);
		tvHotSalePrice7 = (TextView) findViewById(R.id.tv_hot_sale_price7);
		tvHotSalePrice8 = (TextView) findViewById(R.id.tv_hot_sale_price8);
		tvHotSalePrice9 = (TextView) findViewById(R.id.tv_hot_sale_price9);
		tvHotSalePrice10 = (TextView) findViewById(R.id.tv_hot_sale_price10);
		initHotSale();
		
		
	}
	/**
	 * Server time in epoch milliseconds. showLimitProduct's thread seeds it, the clock thread adds
	 * to it, and getView and the gallery click read it; it is 0 until the first item is parsed.
	 */
	private long timeNow = 0;
	private Thread timeThread = null;

	/**
	 * Cleared by onResume and set again by timeThread after it wakes the banner task.
	 */
	public boolean timeFlag = true;
	/**
	 * Volatile so the loops in timeThread and the clock threads see the write onDestroy makes on
	 * the UI thread.
	 */
	private volatile boolean isExit = false;
	/**
	 * Shared between the Timer, timeThread and onPause/onDestroy, which all lock on or write to
	 * it; it is set in onCreate before timeThread starts.
	 */
	public ImageTimerTask timeTask = null;
	public IndexGuideGallery images_ga;
	private String success = "false";
	/**
	 * 初始化
	 */
	private void init()
	{
		// 轮播大图集合
		final String theUrl = "http://m.tvshop.example/app/dalunbo";
		// Banner data is fetched only when a connection is reported; the gallery below is set up
		// either way.
		Boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);

		if (isNetConnectioned)
		{
			new Thread()
			{

				@Override
				public void run()
				{
					// 网络连接正常,访问网络
					try
					{
						// For each banner, a holder goes into ActivityHM under its index as a
						// string and the picture URL is appended to urls, so key "i" and urls
						// index i describe the same banner.
						String json = HttpUtil.doPost(theUrl,
								new HashMap<String, String>(), "utf-8");
						JSONObject obj1 = new JSONObject(json);
						String success = obj1.getString("success");
						if (success != null && success.equals("true"))
						{
							JSONArray ary1 = obj1.getJSONArray("result");
							for (int i = 0; i < ary1.length(); i++)
							{
								// opt returns null for an index out of range, and the cast then
								// passes null on; getString on it throws into the empty catch.
								JSONObject obj2 = (JSONObject) ary1.opt(i);
								Activity activity = new Activity();
								activity.setEvent_id(obj2.getString("event_id"));
								activity.setEvent_title(obj2
										.getString("event_title"));
								activity.setEvent_pic(obj2.getString("event_pic"));
								activity.setEvent_url(obj2.getString("event_url"));
								// The string key matches String.valueOf(position) in the gallery's
								// click listener.
								ActivityHM.put(String.valueOf(i), activity);
								urls.add(obj2.getString("event_pic"));
							}
						}

					} catch (Exception e)
					{

					}
					// init gives the gallery its adapter on urls below; BANNER tells it of the
					// banners read here and adds their dots, on the UI thread.
					handler.sendEmptyMessage(BANNER);
				}
			}.start();
		}
		
		// A placeholder bitmap from resources is stored in the public imagesCache under a fixed
		// key.
		Bitmap image1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.index_non_load);
		imagesCache.put("background_non_load", image1);
		images_ga = (IndexGuideGallery) findViewById(R.id.image_wall_gallery);
		images_ga.setImageActivity(this);
		// The adapter is built on urls right away, so the gallery starts empty and grows when the
		// BANNER message refreshes it.
		IndexImageAdapter indexImageAdapter = new IndexImageAdapter(urls, this);
		images_ga.setAdapter(indexImageAdapter);

		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// The dot strip gets a grey background with alpha 50 of 255.
		pointLinear.setBackgroundColor(Color.argb(50, 135, 135, 152));

		images_ga
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// 进入活动详细页，打开连接
						try
						{
							// Finds the banner by gallery position; a missing entry gives a null
							// holder, the call below throws, and the catch shows a toast instead.
							String strPosition = String.valueOf(position);

							Activity theActivity = ActivityHM.get(strPosition);
							// The app type from Constans is appended as a query parameter on the
							// event URL.
							String theEventUrl = theActivity.getEvent_url()
									+ "?app_type=" + Constans.app_type;

							System.out.println("进入小页面链接:---" + theEventUrl);
							map = new HashMap<String, String>();
							map.put("event_url", theEventUrl);
							BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
									IndexPollingWebActivity.class, map);

						} catch (Exception e)
						{
							Utility.showToast(mContext, "暂无活动商品!",
									Toast.LENGTH_SHORT);
						}
					}
				});
		
		// 更多标题 选项list
		SimpleAdapter adapter = new SimpleAdapter(HomeIndexActivity.this,
				getData(), R.layout.home_index_list_item, new String[] {
						"title", "img1", "img2" }, new int[] { R.id.title,
						R.id.img1, R.id.img2 });

	}

	/**
	 * 各个分类点击跳转
	 */
	public void onClick_TvGuide(View v)
	{
		//电视购
		map = new HashMap<String, String>();
		// These public methods take a View, the signature android:onClick handlers need; each
		// opens its screen with an empty extras map.
		BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
				TVGuideActivity.class, map);
	}

	/**
	 * 各个分类点击跳转
	 */
	public void onClick_AllMessage(View v)
	{
		//更多
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
				IndexAllMessageActivity.class, map);
	}

	/**
	 * 各个分类点击跳转
	 */
	public void onClick_TvShow(View v)
	{
		//精彩节目
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
				TVWonderfulShowActivity.class, map);
	}
	
	/**
	 * 登陆
	 */
	public void onClick_Login(View v)
	{
		// Opens the login screen without checking whether the user is already logged in.
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
				LoginActivity.class, map);
	}
	
	/**
	 * 我的家有，需先登录
	 */
	public void onClick_Myjiayou(View v)
	{
		// Uses the shared Constans.isLogin flag; when it is false only a toast appears and no
		// screen opens.
		if (!Constans.isLogin)
		{
			Utility.showToast(mContext, "请您先登录!", Toast.LENGTH_SHORT);
		} else
		{
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					MyRalteLinActivity.class, map);
		}
	}

	/**
	 * 切换直播频道
	 */
	public void onClick_Jiayouyitai(View v)
	{

		// 频道1
		goodsTvLive("1");
		
	}

	/**
	 * 切换直播频道
	 */
	public void onClick_Xinhangxiantai(View v)
	{

		// 频道2
		goodsTvLive("2");
	}

	/**
	 * 轮播大图项目对象
	 */
	public class Activity
	{
		/**
		 * Because this holder is named Activity, the enclosing class names its superclass
		 * android.app.Activity in full; plain Activity in this file means this holder.
		 */
		private String event_id;
		private String event_title;
		private String event_pic;
		private String event_url;

		public String getEvent_id()
		{
			return event_id;
		}

		public void setEvent_id(String event_id)
		{
			this.event_id = event_id;
		}

		public String getEvent_title()
		{
			return event_title;
		}

		public void setEvent_title(String event_title)
		{
			this.event_title = event_title;
		}

		public String getEvent_pic()
		{
			return event_pic;
		}

		public void setEvent_pic(String event_pic)
		{
			this.event_pic = event_pic;
		}

		public String getEvent_url()
		{
			return event_url;
		}

		public void setEvent_url(String event_url)
		{
			this.event_url = event_url;
		}
	}

	// 轮播大图集合
	public HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
	/**
	 * Banner picture URLs in arrival order; init's thread appends, and the banner adapter, the
	 * BANNER handler and ImageTimerTask read it.
	 */
	public List<String> urls = new ArrayList<String>();
	/**
	 * Banner holders keyed by their index as a string, read by the banner click listener.
	 */
	private HashMap<String, Activity> ActivityHM = new HashMap<String, Activity>();

	/**
	 * 更多选项
	 */
	private List<Map<String, Object>> getData()
	{
		// Four fixed rows, each with keys "title", "img1" and "img2", which match the from-array
		// of the SimpleAdapter built in init.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "热销排行");
		map.put("img1", R.drawable.index_part_button_s_red);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "新上架电视商品");
		map.put("img1", R.drawable.index_part_button_t_red);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "昨日热播商品");
		map.put("img1", R.drawable.index_part_button_yesterday_red);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "全部电视商品");
		map.put("img1", R.drawable.index_part_button_all_red);
		map.put("img2", R.drawable.arrow);
		list.add(map);

		return list;
	}

	private int pointPosition = 0;

	/**
	 * 改变下面的选中位置
	 */
	public void changePointView(int cur)
	{
		// 当滑动 Gallery 时，为滑动效果添加指示器
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// pointPosition starts at 0, the dot marked in init. If either index has no child, nothing
		// changes and pointPosition keeps its old value.
		View view = pointLinear.getChildAt(pointPosition);
		// Moves the highlight from the dot at pointPosition to the dot at cur. If either index has
		// no child, nothing changes.
		View curView = pointLinear.getChildAt(cur);
		if (view == null || curView == null)
		{
		} else
		{
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView.setBackgroundResource(R.drawable.feature_point);
			curPointView.setBackgroundResource(R.drawable.feature_point_cur);
			pointPosition = cur;
		}
	}

	// 自动画廊事件处理
	final Handler autoGalleryHandler = new Handler()
	{

		// Created on the main thread, so setSelection runs there although the Timer thread sends
		// the message.
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			switch (message.what)
			{
			case 1:
				// what 1 is the only case; "pos" holds the next banner index computed by
				// ImageTimerTask.
				images_ga.setSelection(message.getData().getInt("pos"));
				break;
			}

		}
	};
	/**
	 * One Timer thread runs timeTask; onDestroy cancels it.
	 */
	Timer autoGallery = new Timer();

	/**
	 * Each run moves the banner gallery one step forward, unless onPause has paused it.
	 */
	public class ImageTimerTask extends TimerTask
	{
		/**
		 * Volatile so the Timer thread sees writes made by the UI thread and timeThread.
		 */
		public volatile boolean timeCondition = true;
		int galleryPosition = 0;

		@Override
		public void run()
		{
			// onPause clears timeCondition, so the next run blocks here until timeThread or
			// onDestroy notifies this object. The Timer runs all its tasks on one thread, so no
			// later run happens while this one is blocked. With fixed-rate scheduling, the runs missed in the
			// meantime then fire back to back.
			synchronized (this)
			{
				// wait releases this lock until notifyAll; the loop checks the flag again because
				// a wake-up does not prove it changed.
				while (!timeCondition)
				{
					try
					{
						// Thread.interrupted below clears the interrupt status so the next wait is
						// not cut short at once.
						Thread.sleep(100);
						wait();
					} catch (InterruptedException e)
					{
						Thread.interrupted();
					}
				}
			}
			try
			{
				// Wraps past the last banner back to 0. With 3 URLs and item 2 selected, 2 + 1 = 3
				// equals the size and gives 0; with no URLs, getSelectedItemPosition returns -1,
				// giving 0.
				galleryPosition = images_ga.getSelectedItemPosition() + 1;
				if (galleryPosition == urls.size())
				{
					galleryPosition = 0;
				}
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("pos", galleryPosition);
				msg.setData(data);
				msg.what = 1;
				autoGalleryHandler.sendMessage(msg);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Lets timeThread wake the paused banner task within about 1.5 s.
		timeFlag = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The banner task's next run blocks until timeThread or onDestroy sets this flag again.
		timeTask.timeCondition = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends timeThread, the server clock thread, the banner Timer and the limit-buy countdowns,
		// and wakes a banner task that onPause left blocked.
		isExit = true;
		autoGallery.cancel();
		for (MyCountDownTimer countDownTimer : countDownTimers)
		{
			countDownTimer.cancel();
		}
		// The task may be blocked in wait after onPause; setting the flag and notifying under the
		// lock lets it finish instead of hanging.
		synchronized (timeTask)
		{
			timeTask.timeCondition = true;
			timeTask.notifyAll();
		}
	}

	/**
	 * 根据频道 获取电视上的商品
	 * 
	 * @param tvChannel
	 */
	public void goodsTvLive(final String tvChannel)
	{
		// Fetches the product now on the given channel, whose number is appended to the path. A
		// "success" of "true" sends product_info as GOODS_TV_LIVE; any other value sends nothing.
		String theUrl = "http://m.tvshop.example/app/tvNowProduct/" + tvChannel;
		new Thread()
		{

			public void run()
			{
				map = new HashMap<String, String>();
				try
				{
					String jsonStr = HttpUtil
							.doPost(theUrl, map, "utf-8");
					JSONObject obj1 = new JSONObject(jsonStr);
					String success = obj1.getString("success");
					// getString throws when "message" is absent, so such a response ends in the
					// catch and a NO_GOODS toast even if the call succeeded.
					String message = obj1.getString("message");
					if (success != null && success.equals("true"))
					{
						JSONObject obj2 = obj1.getJSONObject("product_info");
						Message msg = handler.obtainMessage();
						msg.what = GOODS_TV_LIVE;
						msg.obj = obj2;
						handler.sendMessage(msg);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					// Any failure, including a network error or bad JSON, shows the "no live
					// goods" toast on the UI thread.
					handler.sendEmptyMessage(NO_GOODS);
				}
			}
		}.start();
	}
	/**
	 * 显示限时抢购Gallery(自动填充数据).
	 */
	class MyImageAdapter extends BaseAdapter
	{
		/**
		 * The inflater is fetched when the adapter is constructed, on the UI thread in the
		 * LIMIT_BUY handler.
		 */
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public MyImageAdapter()
		{

		}

		/**
		 * Repeats the list 100 times so the gallery seems endless; 4 products give 400 positions.
		 */
		public int getCount()
		{
			// 循环显示，返回商品个数的100倍
			return limtProducts.size() * 100;
		}

		/**
		 * The item and its id are just the position; getView finds the product by position modulo
		 * the list size.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			System.out.println("getview=============" + viewId);
			// position % size picks the product, so positions 1, 5 and 9 of a 4-item list all show
			// the second product.
			LimtProduct limtProduct = limtProducts.get(position
					% limtProducts.size());
			String startTimeText = limtProduct.getStartTime();
			String endTimeText = limtProduct.getEndTime();
			Date startTime = null;
			Date endTime = null;
			Date time = null;
			try
			{
				// Both times use "yyyy-MM-dd HH:mm:ss"; time is the server clock at this moment,
				// not the device clock.
				startTime = DateUtil.parse(startTimeText, "yyyy-MM-dd HH:mm:ss");
				endTime = DateUtil.parse(endTimeText, "yyyy-MM-dd HH:mm:ss");
				time = new Date(timeNow);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			
			LimitBuyHolder limitBuyHolder = null;
			// A new view gets a holder with all its child views looked up once; a countdown is
			// made only if the item has already started.
			if (convertView == null)
			{
				limitBuyHolder = new LimitBuyHolder();
				convertView = mInflater.inflate(R.layout.item_gallery_qianggou,
						null);
				limitBuyHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_name);
				limitBuyHolder.tvPrice = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_price);
				limitBuyHolder.tvMarketPrice = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_orig_price);
				limitBuyHolder.tvOrigPrice = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_orig_price);
				limitBuyHolder.iv = (ImageView) convertView
						.findViewById(R.id.iv_activity_home_index_qianggou_image);
				limitBuyHolder.tvSecondTitle = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_second_title);
				limitBuyHolder.ivJqqd = (ImageView) convertView
						.findViewById(R.id.iv_activity_home_index_qianggou_jqqd);

				limitBuyHolder.ivPercent = (ImageView) convertView
						.findViewById(R.id.iv_activity_home_qianggou_percent);
				limitBuyHolder.tvLast = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_time_last);
				limitBuyHolder.rlShadow = (RelativeLayout)convertView.findViewById(R.id.rl_activity_home_index_shadow);
				// 倒计时
				limitBuyHolder.hour = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_time_hour);
				limitBuyHolder.minute = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_time_minute);
				limitBuyHolder.second = (TextView) convertView
						.findViewById(R.id.activity_home_index_qianggou_time_second);

				limitBuyHolder.tvHour = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_time_hour);
				limitBuyHolder.tvMinute = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_time_minute);
				limitBuyHolder.tvSecond = (TextView) convertView
						.findViewById(R.id.tv_activity_home_index_qianggou_time_second);

				if(startTime.before(time))	
				{
					// The countdown length is the end time minus the server clock; an end of
					// 12:00:00 with timeNow at 11:30:00 gives 1,800,000 ms.
					limitBuyHolder.myCountDownTimer = new MyCountDownTimer(
							endTime.getTime()
									- timeNow, 1000, limitBuyHolder.tvHour,
							limitBuyHolder.tvMinute, limitBuyHolder.tvSecond);
				}
				convertView.setTag(limitBuyHolder);
			} else
			{
				// 重用然后再处理数据
				limitBuyHolder = (LimitBuyHolder) convertView.getTag();
				// A recycled view's old countdown is stopped before a new one is made for this
				// position's product, so the old timer no longer writes to these reused TextViews.
				if (limitBuyHolder.myCountDownTimer != null)
				{
					limitBuyHolder.myCountDownTimer.cancel();
					limitBuyHolder.myCountDownTimer = null;
					synchronized (this)
					{
						timerCount = timerCount - 1;
					}
					limitBuyHolder.myCountDownTimer = new MyCountDownTimer(
							endTime.getTime()
									- timeNow, 1000, limitBuyHolder.tvHour,
							limitBuyHolder.tvMinute, limitBuyHolder.tvSecond);
				}
			}
			// Each card is 88 percent of the screen width, cut down to an int: 720 px gives 633.
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					(int) (screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(layoutParams);

			// setFlags replaces the paint's flags, leaving the strike-through flag as the only one
			// on both price views.
			limitBuyHolder.tvMarketPrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			limitBuyHolder.tvOrigPrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);

			// Text fields are set on every call, whether the view is new or recycled.
			limitBuyHolder.tvName.setText(limtProduct.getName());
			limitBuyHolder.tvPrice.setText(StrUtil.dropFloatPrice(""+limtProduct.getPrice()));
			limitBuyHolder.tvMarketPrice.setText(StrUtil.dropFloatPrice(""+limtProduct.getMarketPrice()));
			limitBuyHolder.tvSecondTitle.setText(limtProduct.getSecondTitle());

			mImageLoader.displayImage(limtProduct.getPicUrl(),
					limitBuyHolder.iv, options);

			TextView tvHour = limitBuyHolder.tvHour;
			TextView tvMinute = limitBuyHolder.tvMinute;
			TextView tvSecond = limitBuyHolder.tvSecond;

			// 判断商品是否已经开始
			if(startTime.before(time))	
			{
				// Started items hide that image, get the "remaining" label and start their
				// countdown, which updates the three digit views.
				limitBuyHolder.ivJqqd.setVisibility(View.GONE);
				limitBuyHolder.tvLast.setText("还剩:");
				limitBuyHolder.myCountDownTimer.start();
				viewId = viewId + 1;
			}
			else
			{
				// Not-started items show the shadow layer, a red "starts at" label from the start
				// time, and hide all six countdown views.
				limitBuyHolder.rlShadow.setVisibility(View.VISIBLE);
				limitBuyHolder.ivJqqd.setVisibility(View.GONE);
				try
				{
					limitBuyHolder.tvLast.setText(DateUtil
							.convertDate2BeginDate(startTimeText)
							+ "开始");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				limitBuyHolder.tvLast
						.setTextColor(getResources().getColor(R.color.time_red));
				limitBuyHolder.hour.setVisibility(View.GONE);
				limitBuyHolder.tvHour.setVisibility(View.GONE);
				limitBuyHolder.minute.setVisibility(View.GONE);
				limitBuyHolder.tvMinute.setVisibility(View.GONE);
				limitBuyHolder.second.setVisibility(View.GONE);
				limitBuyHolder.tvSecond.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * ViewHolder
	 */
	static class LimitBuyHolder
	{
		/**
		 * Stored as the convertView's tag so a recycled view skips the findViewById lookups.
		 */
		TextView tvName;
		TextView tvPrice;
		TextView tvMarketPrice;
		TextView tvOrigPrice;
		TextView tvSecondTitle;
		ImageView iv;
		ImageView ivJqqd;
		ImageView ivPercent;
		TextView tvLast;
		TextView hour;
		TextView minute;
		TextView second;
		TextView tvHour;
		TextView tvMinute;
		TextView tvSecond;
		/**
		 * Null when the view's item had not started when the view was inflated.
		 */
		MyCountDownTimer myCountDownTimer;
		RelativeLayout rlShadow;
	}

	 /**
	  * A countdown that writes the remaining hours, minutes and seconds into three TextViews. Each
	  * one registers itself in countDownTimers so onDestroy can cancel it, and, being built in
	  * getView on the UI thread, it ticks there.
	  */
	 class MyCountDownTimer extends CountDownTimer {
		TextView tvHour;
		TextView tvMinute;
		TextView tvSecond;

		public MyCountDownTimer(long millisInFuture, long countDownInterval,
				TextView tvH, TextView tvM, TextView tvS) {
			super(millisInFuture, countDownInterval);
			this.tvHour = tvH;
			this.tvMinute = tvM;
			this.tvSecond = tvS;
			synchronized (this) {
				timerCount = timerCount + 1;
			}
			// Added on construction and never removed, so onDestroy cancels every timer this
			// screen ever made.
			countDownTimers.add(this);
			Log.i(TAG, timerCount + "");
		}

		/**
		 * Nothing happens at the end; the last tick's digits stay on screen.
		 */
		@Override
		public void onFinish() {
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Splits whole seconds into fields; 3,725,000 ms is 3725 s, giving 1 hour, 62 % 60 = 2
			// minutes and 5 seconds. Hours are not capped at 24 and no field is zero-padded.
			String hours = (millisUntilFinished / 1000) / 60 / 60 + "";
			String min = (millisUntilFinished / 1000) / 60 % 60 + "";
			String sec = (millisUntilFinished / 1000) % 60 + "";
			tvHour.setText(hours);
			tvMinute.setText(min);
			tvSecond.setText(sec);
		}

	}
	//热销商品点击
	public void clickHotSale1(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			// Each clickHotSaleN opens slot N, which is index N - 1 of hotSaleProducts, after
			// logging a HOTSALE event in a short analytics session.
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			map.put("code", hotSaleProducts.get(0).getCode());
			map.put("name", hotSaleProducts.get(0).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale2(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 2 reads index 1; taps before the hot-sale data arrives do nothing.
			map.put("code", hotSaleProducts.get(1).getCode());
			map.put("name", hotSaleProducts.get(1).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale3(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 3 reads index 2 and passes its code and name as extras.
			map.put("code", hotSaleProducts.get(2).getCode());
			map.put("name", hotSaleProducts.get(2).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale4(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 4 reads index 3.
			map.put("code", hotSaleProducts.get(3).getCode());
			map.put("name", hotSaleProducts.get(3).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale5(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 5 reads index 4.
			map.put("code", hotSaleProducts.get(4).getCode());
			map.put("name", hotSaleProducts.get(4).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale6(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 6 reads index 5.
			map.put("code", hotSaleProducts.get(5).getCode());
			map.put("name", hotSaleProducts.get(5).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale7(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 7 reads index 6.
			map.put("code", hotSaleProducts.get(6).getCode());
			map.put("name", hotSaleProducts.get(6).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale8(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 8 reads index 7.
			map.put("code", hotSaleProducts.get(7).getCode());
			map.put("name", hotSaleProducts.get(7).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale9(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 9 reads index 8.
			map.put("code", hotSaleProducts.get(8).getCode());
			map.put("name", hotSaleProducts.get(8).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
	public void clickHotSale10(View v)
	{
		//跳转到商品详情页面
		if (hotSaleProducts != null)
		{
			FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("HOTSALE");
			FlurryAgent.onEndSession(mContext);
			map = new HashMap<String, String>();
			// Slot 10 reads index 9, the last of the ten entries initHotSale requires.
			map.put("code", hotSaleProducts.get(9).getCode());
			map.put("name", hotSaleProducts.get(9).getName());
			BaseIntentUtil.intentSysDefault(HomeIndexActivity.this,
					GoodsDetailTabActivity.class, map);
		}
	}
}
