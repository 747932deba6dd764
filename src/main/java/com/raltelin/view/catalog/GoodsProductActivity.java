/*
 * Shows one product's detail page: on creation a background task fetches the product's base info
 * by the code passed in the intent, then on the UI thread fills the text views, the spec spinner
 * and an image gallery with position dots. Choosing a spec starts a second request for stock
 * areas, which is parsed into a province spinner whose selection fills a city spinner. The chosen
 * spec, quantity and city or province then feed quick-buy and add-to-cart. The gallery advances
 * every five seconds through a Timer task whose runs reach the main thread via autoGalleryHandler;
 * onPause parks that task in wait(), onResume lets a helper thread wake it, and onDestroy stops
 * both. Network calls run on worker threads and post UI work back through the same handler.
 */
package com.raltelin.view.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.database.DBAdapter;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeShoppingCartActivity;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.adapter.MySpinnerAdapter;
import com.raltelin.view.adapter.ProductImageAdapter;
import com.raltelin.view.more.MyListItem;
import com.raltelin.view.quickbuy.QuickBuyActivity;
import com.raltelin.view.ui.ProductGuideGallery;
import com.raltelin.view.vo.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类功能描述:商品展示页面
 * 
 */
public class GoodsProductActivity extends Activity {

	/**
	 * Request code for the login screen started from add-to-cart; onActivityResult matches it but
	 * takes no action.
	 */
	private static final int GO_LOGIN = 1;

	protected static final String TAG = "GoodsProductActivity";
	/** 商品的名称 */
	private TextView goods_name_tv;
	private TextView goods_num_textview;
	private TextView goods_brand_textview;
	private TextView goods_price_textview;
	private TextView goods_jifen_textview;
	private TextView goods_gift_textview;

	private Button btn_goods_count_sub;
	private Button btn_goods_count_add;
	private EditText count_et;
	private Spinner goods_spec_sp;

	private ImageButton btnQuickBuy;
	private ImageButton btn_add_shoppingcart;

	private ImageButton btn_tel;
	private ImageButton btn_share;

	/** 产品编号 */
	private String product_code;
	/** 产品品牌 */
	private String product_brand;
	/** 产品名称 */
	private String product_name;
	/** 产品价格 */
	private String product_price;
	/** 产品积分 */
	private String product_jifen;
	/** 产品图片数组 */
	public List<String> product_imgs;
	/** 产品赠品 */
	private String product_gift;

	/**
	 * Last "success" string parsed from either the product-info reply or the stock-area reply;
	 * each request overwrites it.
	 */
	private String success;
	/** 返回的产品规格数据 */
	private Map<String, String> product_spec;
	/** 返回的产品规格List */
	private List<String> product_spec_list;
	/** 保存所在地区 */
	private Map<String, String> product_address;
	/** 库存产品所在地数据 */
	private List<String> product_areas;

	private ProgressBar pb;
	private Context mContext;

	/**
	 * Code of the selected spec. It is set to the first spec's code once info loads, replaced by
	 * the spec spinner's match, and sent as spec_id on quick-buy and add-to-cart.
	 */
	private String strSelSpecKey;
	/** 已发出的库存地区请求数 */
	private int areaRequests = 0;

	/** 库存省份All Name */
	private List<MyListItem> list11 = new ArrayList<MyListItem>();
	/**
	 * Cities of the province last chosen in spinner1; initSpinner2's listener indexes into this
	 * field, so it must be the same list spinner2's adapter was built on.
	 */
	private List<MyListItem> list22 = new ArrayList<MyListItem>();
	/**
	 * Maps a province's index in list11, as a string, to its city list; provinces with no
	 * bracketed city part have no entry.
	 */
	private Map<String, List<MyListItem>> list11_22_map = new HashMap<String, List<MyListItem>>();
	/**
	 * Selected province and city: the codes are list indices as strings, and the names are sent on
	 * quick-buy and used for the region lookup.
	 */
	private String code1, code2, name1, name2;
	/**
	 * Display name of the selected spec, passed to QuickBuyActivity.
	 */
	private String name;

	private Spinner spinner1;
	private Spinner spinner2;

	private MySpinnerAdapter adapter1;
	private MySpinnerAdapter adapter2;

	/**
	 * Static, so the placeholder bitmap that initGallery puts here is shared by every instance of
	 * this screen.
	 */
	public static HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();

	private ProductGuideGallery images_ga;

	/**
	 * Index of the gallery dot currently highlighted; changePointView reads it and updates it.
	 */
	private int position = 0;

	/**
	 * Extras map handed to BaseIntentUtil when the cart opens; it is always empty here.
	 */
	private Map<String, String> map;

	private TextView goods_area_content;

	private LinearLayout layout_spinner_area;

	/**
	 * Helper thread started in onPostExecute that wakes a paused timer task; it loops until isExit
	 * is set.
	 */
	private Thread timeThread = null;

	/**
	 * Set false by onResume when there is more than one image; timeThread turns that into a
	 * wake-up and sets it back to true.
	 */
	public boolean timeFlag = true;

	/**
	 * Volatile because timeThread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean isExit = false;
	public ImageTimerTask timeTask = null;

	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper.
	 * Besides gallery messages, it is the post target for every UI update made from worker
	 * threads.
	 */
	final Handler autoGalleryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			// A what value of 1 is sent only by ImageTimerTask, carrying the next gallery index
			// under "pos".
			case 1:
				images_ga.setSelection(msg.getData().getInt("pos"));
				break;
			}
		}
	};
	// TimerTask
	Timer autoGallery = new Timer();

	/**
	 * Fetches stock areas for a spec code on a worker thread and rebuilds the province and city
	 * spinners on the UI thread.
	 */
	private void GetAreaData(String strSelSpecKey) {
		final String theUrl = "http://m.shop.example/app/productStockByArea/"
				+ strSelSpecKey;
		// Incremented on the calling UI thread and captured, so each reply knows which request it
		// answers.
		final int request = ++areaRequests;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					product_areas = new ArrayList<String>();
					final String json = HttpUtil.doPost(theUrl, new HashMap<String, String>(),
							"utf-8");
					// 库存地区和下拉框只在UI线程中修改
					autoGalleryHandler.post(new Runnable() {
						@Override
						public void run() {
							// 其间又请求了库存(另选了规格)时, 只显示最后一次请求的结果
							if (request != areaRequests) {
								// For example, picking spec A then spec B makes requests 1 and 2;
								// if A's reply lands last, 1 != 2 and that reply is ignored.
								return;
							}
							try {
								JSONObject obj1 = new JSONObject(json);
								success = obj1.getString("success");
								if ((success != null) && (success.equals("true"))) {
									String stock_arr = obj1.getString("stock_arr");
									// An empty stock_arr shows the plain area text and hides the
									// spinners; a reply whose success is not "true" leaves the UI
									// as it was.
									if (!stock_arr.equals("")) {
										// 格式: 省[市,市];省;...
										String[] province = stock_arr.split(";");

										// The lists are cleared in place because adapter1 may
										// still hold list11.
										list11.clear();
										list11_22_map.clear();
										for (int i = 0; i < province.length; i++) {
											MyListItem myListItem = new MyListItem();
											// Only a "[" after at least one character counts; a
											// string starting with "[" keeps its whole text as the
											// name and gets no cities.
											int s = province[i].indexOf("[");
											if (s > 0) {
												// The province code is just its position i, which is
												// also its key in list11_22_map.
												myListItem.setPcode(String.valueOf(i));
												myListItem.setName(province[i].substring(0, s));
											} else {
												myListItem.setPcode(String.valueOf(i));
												myListItem.setName(province[i]);
											}
											list11.add(myListItem);

											// For example, "A[x,y];B" yields provinces A (code
											// "0") and B (code "1"); "0" maps to cities x ("0")
											// and y ("1"), and B has no city list.
											int e = province[i].indexOf("]");
											if (s > 0 && e > 0) {
												String[] city = province[i].substring(s + 1, e)
														.split(",");
												// A new list is made per province so that map
												// entries do not share one instance.
												list22 = new ArrayList<MyListItem>();
												for (int j = 0; j < city.length; j++) {
													MyListItem myListItem2 = new MyListItem();
													myListItem2.setPcode(String.valueOf(j));
													myListItem2.setName(city[j]);
													list22.add(myListItem2);
												}
												list11_22_map.put(String.valueOf(i), list22);
											}
										}

										// Setting the adapter leads to a selection callback, which
										// fills spinner2 for the first province.
										initSpinner1(list11);
										goods_area_content.setVisibility(View.GONE);
										layout_spinner_area.setVisibility(View.VISIBLE);
									} else {
										goods_area_content.setVisibility(View.VISIBLE);
										layout_spinner_area.setVisibility(View.GONE);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns null when the province has no city list.
	 */
	public List<MyListItem> getSpinnerList(String pcode) {

		return list11_22_map.get(pcode);

	}

	/**
	 * Binds the province items. On each selection it records code1 and name1, then shows spinner2
	 * with that province's cities, or hides spinner2 when there are none.
	 */
	public void initSpinner1(List<MyListItem> list) {
		adapter1 = new MySpinnerAdapter(this, list);
		spinner1.setAdapter(adapter1);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				// arg2 is the adapter position, which indexes list11 directly because the adapter
				// was built on that list.
				MyListItem theSelItem = list11.get(arg2);
				code1 = theSelItem.getPcode();
				name1 = theSelItem.getName();

				// Replaces list22 before initSpinner2 is called, so spinner2's listener reads the
				// same list as its adapter.
				list22 = getSpinnerList(code1);
				if (list22 != null && list22.size() > 0) {
					spinner2.setVisibility(View.VISIBLE);
					initSpinner2(list22);
				} else {
					spinner2.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				arg0.setVisibility(View.VISIBLE);
			}
		});
		// Touch and focus only force the spinner visible; returning false lets the normal touch
		// handling run.
		spinner1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.VISIBLE);
				return false;
			}

		});

		spinner1.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Same pattern for cities; a selection records code2 and name2 from list22.
	 */
	public void initSpinner2(List<MyListItem> list) {
		adapter2 = new MySpinnerAdapter(this, list);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list22.get(arg2);
				code2 = theSelItem.getPcode();
				name2 = theSelItem.getName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				arg0.setVisibility(View.VISIBLE);
			}
		});

		spinner2.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.VISIBLE);
				return false;
			}

		});

		spinner2.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Runs on the AsyncTask worker thread and fills the product fields, spec map and image list
	 * from the product-info reply. Every failure path (no network, success not "true", any
	 * exception) writes the same "无" placeholders, so initViewData always gets non-null values and
	 * a single "无" spec keyed "-1".
	 */
	private void GetGoodsData(String code) {
		if (!MobileUtil.haveNetworkConnection(mContext)) {
			// The toast must be shown on the UI thread, hence the post from this worker thread.
			autoGalleryHandler.post(new Runnable() {
				@Override
				public void run() {
					Utility.showToast(mContext, "网络连接异常, 请检查网络设置!",
							Toast.LENGTH_SHORT);
				}
			});
			product_brand = "无";
			product_name = "无";
			product_price = "无";
			product_jifen = "无";
			product_gift = "无";
			product_imgs = new ArrayList<String>();
			product_spec = new HashMap<String, String>();
			product_spec_list = new ArrayList<String>();
			product_spec.put("-1", "无");
			product_spec_list.add("无");
		} else {
			String theUrl = "http://m.shop.example/app/productBaseInfo/" + code;
			try {
				String json = HttpUtil.doPost(theUrl,
						new HashMap<String, String>(), "utf-8");
				JSONObject obj1 = new JSONObject(json);
				success = obj1.getString("success");
				if ((success != null) && (success.equals("true"))) {
					JSONObject obj2 = obj1.getJSONObject("product_info");
					product_brand = obj2.getString("product_brand");
					product_name = obj2.getString("product_name");
					product_price = obj2.getString("product_price");
					product_jifen = obj2.getString("product_jifen");
					product_gift = obj2.getString("product_gift");
					// An empty gift string is shown as "无".
					if (product_gift.equals("")) {
						product_gift = "无";
					}

					JSONArray ary1 = obj2.getJSONArray("product_imgs");
					product_imgs = new ArrayList<String>();
					for (int i = 0; i < ary1.length(); i++) {
						String img_url = ary1.opt(i).toString();
						product_imgs.add(img_url);
					}

					JSONArray ary2 = obj2.getJSONArray("product_spec");

					product_spec = new HashMap<String, String>();
					product_spec_list = new ArrayList<String>();
					if ((ary2 != null) && (ary2.length() > 0)) {
						// The first spec is the default until the spec spinner reports a
						// selection.
						strSelSpecKey = ((JSONObject) ary2.opt(0))
								.getString("spec_code");
						for (int i = 0; i < ary2.length(); i++) {
							JSONObject tempObj = (JSONObject) ary2.opt(i);
							product_spec.put(tempObj.getString("spec_code"),
									tempObj.getString("spec_name"));
							// Names are added in server order so that spinner positions line up
							// with ary2; the map alone keeps no order.
							product_spec_list.add(tempObj
									.getString("spec_name"));
						}
					} else {
						// A lone "无" entry keyed "-1": once the spinner reports it, strSelSpecKey
						// becomes "-1" and a stock request is made for that code.
						product_spec.put("-1", "无");
						product_spec_list.add("无");
					}
				} else {
					product_brand = "无";
					product_name = "无";
					product_price = "无";
					product_jifen = "无";
					product_gift = "无";
					product_imgs = new ArrayList<String>();
					product_spec = new HashMap<String, String>();
					product_spec_list = new ArrayList<String>();
					product_spec.put("-1", "无");
					product_spec_list.add("无");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				product_brand = "无";
				product_name = "无";
				product_price = "无";
				product_jifen = "无";
				product_gift = "无";
				product_imgs = new ArrayList<String>();
				product_spec = new HashMap<String, String>();
				product_spec_list = new ArrayList<String>();
				product_spec.put("-1", "无");
				product_spec_list.add("无");
			}
		}

	}

	/**
	 * Views are bound before GetDataTask starts because its onPostExecute writes to them; the
	 * button handlers read fields that the task fills later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_product);
		mContext = this;
		// 进度条
		pb = (ProgressBar) findViewById(R.id.myprogressBar1);

		// 商品名称
		goods_name_tv = (TextView) findViewById(R.id.goods_name_tv);
		// 商品编码
		goods_num_textview = (TextView) findViewById(R.id.goods_num_textview);
		// 商品品牌
		goods_brand_textview = (TextView) findViewById(R.id.goods_brand_textview);
		// 产品价格
		goods_price_textview = (TextView) findViewById(R.id.goods_price_textview);
		goods_jifen_textview = (TextView) findViewById(R.id.goods_jifen_textview);
		// 商品优惠
		goods_gift_textview = (TextView) findViewById(R.id.goods_gift_textview);
		// 商品数量
		btn_goods_count_sub = (Button) findViewById(R.id.btn_goods_count_sub);
		btn_goods_count_add = (Button) findViewById(R.id.btn_goods_count_add);
		count_et = (EditText) findViewById(R.id.count_et);
		// 商品规格
		goods_spec_sp = (Spinner) findViewById(R.id.goods_spec_sp);

		btnQuickBuy = (ImageButton) findViewById(R.id.btn_quick_buy);
		btn_add_shoppingcart = (ImageButton) findViewById(R.id.btn_add_shoppingcart);

		btn_tel = (ImageButton) findViewById(R.id.btn_tel);
		btn_share = (ImageButton) findViewById(R.id.btn_share);
		goods_area_content = (TextView) findViewById(R.id.goods_area_content);

		Intent intent = getIntent();
		// The product code comes from the "code" extra; it is shown as the goods number and sent
		// as product_sku.
		product_code = intent.getStringExtra("code");

		GetDataTask getDataTask = new GetDataTask();
		// Loading happens off the UI thread; onPostExecute then fills the views and starts the
		// gallery rotation.
		getDataTask.execute();

		btn_goods_count_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// count_et is made non-focusable in initViewData, so these buttons are the only
				// way the quantity changes; the field is expected to hold an integer.
				int num = Integer.parseInt(count_et.getText().toString()) + 1;
				count_et.setText(String.valueOf(num));
			}
		});

		btn_goods_count_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int num = Integer.parseInt(count_et.getText().toString()) - 1;
				// The quantity never goes below 1: starting from 1, num is 0 and the text stays
				// unchanged.
				if (num >= 1)
					count_et.setText(String.valueOf(num));
			}
		});

		goods_spec_sp
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						// Looks up the spec code by display name. Every key whose name matches
						// starts a stock request, and the request counter in GetAreaData keeps
						// only the last reply.
						name = (String) goods_spec_sp.getAdapter().getItem(
								(int) id);

						Iterator itor = product_spec.keySet().iterator(); // 获取map集合的iterator
						while (itor.hasNext()) {
							String key = (String) itor.next();
							String value = product_spec.get(key);
							if (name.equals(value)) {
								strSelSpecKey = key;

								GetAreaData(strSelSpecKey);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		btnQuickBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 商品信息未能加载时价格和积分为"无", 不能下单
				if (product_price == null || product_price.equals("无")) {
					Utility.showToast(mContext, "网络连接异常, 请检查网络设置!",
							Toast.LENGTH_SHORT);
					return;
				}
				// The quantity text is parsed as the count sent with the product.
				int goodNum = Integer.parseInt(count_et.getText().toString());
				Log.i(TAG, "点击了快速购买按钮,商品ID是:" + product_code + ",数量是:" + goodNum);
				Intent quickBuyIntent = new Intent(GoodsProductActivity.this,
						QuickBuyActivity.class);
				Product product = new Product();
				product.setBrand(product_brand);
				product.setCode(product_code);
				product.setCount(goodNum);
				product.setGift(product_gift);
				product.setImgs(product_imgs);
				product.setJifen(Float.valueOf(product_jifen));
				product.setName(product_name);
				product.setPrice(Float.valueOf(product_price));

				product.setProvince(name1);
				product.setCity(name2);

				// The region name prefers the city, falls back to the province, and is "" when
				// neither spinner has been used.
				String s;
				if (name2 == null) {
					s = name1 == null ? "" : name1.trim();
				} else {
					s = name2.trim();
				}

				System.out.println("s===" + s);

				DBAdapter adapter = new DBAdapter(GoodsProductActivity.this);
				adapter.open();

				// Maps the chosen name to an id in the local shop_region table; with no match,
				// region_id stays unset.
				Cursor cursor = adapter
						.select("select id from shop_region where region_name=? limit 1",
								new String[] { s });

				System.out.println(cursor.getCount());

				if (cursor.moveToFirst()) {
					product.setRegion_id(cursor.getString(0));
				}

				if (cursor != null) {
					cursor.close();
				}

				adapter.close();

				// The spec name and code come from the last spec selection.
				product.setSpec(name);
				product.setSpec_id(strSelSpecKey);

				quickBuyIntent.putExtra("product", product);
				startActivity(quickBuyIntent);
			}
		});

		btn_add_shoppingcart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When not logged in, the login screen opens; since onActivityResult takes no
				// action, the user presses the button again afterwards.
				if (!Constans.isLogin) {
					Utility.showToast(mContext, "请先登录", Toast.LENGTH_SHORT);
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, GO_LOGIN);
				} else {
					final String theUrl = "https://m.shop.example/appOrder/cartAdd";
					// The parameters, including the quantity text, are gathered on the UI thread
					// before the worker starts, because views must be read there.
					final HashMap<String, String> theParams = new HashMap<String, String>();
					theParams.put("userid", Constans.userId);
					theParams.put("product_sku", product_code);
					theParams.put("spec_id", strSelSpecKey);
					theParams.put("qty", count_et.getText().toString());
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String json = HttpUtil.doPost(theUrl, theParams,
										"utf-8");
								JSONObject obj1 = new JSONObject(json);
								final String success = obj1.getString("success");
								final String message = obj1.getString("message");
								// The toast and navigation go back through the handler to the UI
								// thread. The server's message is shown whatever the outcome, and
								// only success opens the cart.
								autoGalleryHandler.post(new Runnable() {
									@Override
									public void run() {
										Utility.showToast(mContext, message, Toast.LENGTH_SHORT);

										if ((success != null) && (success.equals("true"))) {
											map = new HashMap<String, String>();

											BaseIntentUtil.intentSysDefault(
													GoodsProductActivity.this,
													HomeShoppingCartActivity.class, map);
										}
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace();
								autoGalleryHandler.post(new Runnable() {
									@Override
									public void run() {
										Utility.showToast(mContext, "网络连接异常, 请检查网络设置!",
												Toast.LENGTH_SHORT);
									}
								});
							}
						}
					}).start();

				}
			}
		});

		btn_tel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("4000000000");
				
				// Each tap starts an analytics session and logs an event before the dial intent;
				// onStop ends the session. ACTION_CALL dials directly and needs the CALL_PHONE
				// permission.
				FlurryAgent.onStartSession(GoodsProductActivity.this, "YOUR_FLURRY_API_KEY");
		        FlurryAgent.logEvent("4000000000");
				
				Uri uri = Uri.parse("tel:4000-000-000");
				Intent it = new Intent(Intent.ACTION_CALL, uri);
				startActivity(it);
			}
		});

		btn_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text is taken from the views as displayed, so the price carries the "￥" prefix,
				// and placeholders appear if loading failed.
				StringBuffer strBuff = new StringBuffer("");
				strBuff.append("商品:" + goods_name_tv.getText().toString());
				strBuff.append(", 品牌:"
						+ goods_brand_textview.getText().toString());
				strBuff.append(", 编号:" + goods_num_textview.getText().toString());
				strBuff.append(", 商城价:"
						+ goods_price_textview.getText().toString());
				strBuff.append(" (商城App推荐)");
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, strBuff.toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享"));
			}
		});
	}

	/**
	 * 根据数据源,封装视图里面的数据
	 */
	private void initViewData() {
		// Runs on the UI thread from onPostExecute, after GetGoodsData has filled every field.
		goods_name_tv.setText(product_name);
		goods_num_textview.setText(product_code);
		goods_brand_textview.setText(product_brand);
		goods_price_textview.setText("￥" + product_price);// 产品单价
		goods_jifen_textview.setText(product_jifen);
		goods_gift_textview.setText(product_gift);

		ArrayAdapter<String> specAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, product_spec_list);
		specAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Setting the adapter makes the spinner report its first item, which starts the first
		// stock-area request.
		goods_spec_sp.setAdapter(specAdapter);

		// The quantity field cannot take focus, so it changes only through the +/- buttons.
		count_et.setCursorVisible(false);
		count_et.setFocusable(false);
		count_et.setFocusableInTouchMode(false);

		// The area views are looked up here, before any stock reply can be posted back to use
		// them.
		layout_spinner_area = (LinearLayout) findViewById(R.id.layout_spinner_area);

		spinner1 = (Spinner) findViewById(R.id.address_add_addressspinner_province);
		spinner2 = (Spinner) findViewById(R.id.address_add_addressspinner_city);

		spinner1.setPrompt("直辖市/省");
		spinner2.setPrompt("城市");

	}

	/**
	 * Builds the gallery from product_imgs and adds one dot per image, with the first highlighted;
	 * product_imgs is never null here because GetGoodsData always assigns it.
	 */
	private void initGallery() {
		Bitmap image1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.tv_non_load);
		// The placeholder bitmap is cached under a fixed key in the shared static map.
		imagesCache.put("background_non_load", image1);

		images_ga = (ProductGuideGallery) findViewById(R.id.image_wall_gallery);
		images_ga.setImageActivity(this);
		ProductImageAdapter productImageAdapter = new ProductImageAdapter(
				product_imgs, this);
		images_ga.setAdapter(productImageAdapter);

		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		pointLinear.setBackgroundColor(Color.WHITE);

		for (int i = 0; i < product_imgs.size(); i++) {
			ImageView pointView = new ImageView(this);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.feature_point);
			}

			pointLinear.addView(pointView);
		}
	}

	/**
	 * 修改点图标
	 * 
	 * @param cur
	 */
	public void changePointView(int cur) {
		// For example, with position 0 and cur 2, dot 0 turns plain, dot 2 is highlighted and
		// position becomes 2; an out-of-range index leaves everything unchanged.
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(position);
		View curView = pointLinear.getChildAt(cur);

		if (view != null && curView != null) {
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView.setBackgroundResource(R.drawable.feature_point);
			curPointView.setBackgroundResource(R.drawable.feature_point_cur);
			position = cur;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only with more than one image: tells timeThread to wake the paused timer task within
		// about 1.5 s.
		if ((product_imgs != null) && (product_imgs.size() > 1)) {
			timeFlag = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Parks the next timer run in wait() until the flag set by onResume is noticed.
		if ((product_imgs != null) && (product_imgs.size() > 1)) {
			timeTask.timeCondition = false;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止图片轮播的线程和定时器, 唤醒暂停中等待的任务
		isExit = true;
		autoGallery.cancel();
		if (timeTask != null) {
			// notifyAll needs the task's monitor, hence the synchronized block.
			synchronized (timeTask) {
				timeTask.timeCondition = true;
				timeTask.notifyAll();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics session started by the phone button.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case GO_LOGIN:
			

			break;

		default:
			break;
		}
	}

	/**
	 * doInBackground loads data on a worker thread, while onPreExecute and onPostExecute toggle
	 * the progress bar and fill the views on the UI thread.
	 */
	class GetDataTask extends AsyncTask<String, Integer, String> {

		/**
		 * 该方法并不运行在UI线程当中，主要用于异步操作，所有在该方法中不能对UI当中的空间进行设置和修改
		 */
		@Override
		protected String doInBackground(String... params) {
			GetGoodsData(product_code);
			return null;
		}

		/**
		 * 这里的String参数对应AsyncTask中的第三个参数（也就是接收doInBackground的返回值）
		 * 在doInBackground方法执行结束之后在运行，并且运行在UI线程当中 可以对UI空间进行设置
		 */
		@Override
		protected void onPostExecute(String result) {
			pb.setVisibility(View.GONE);// 隐藏旋转等待控制
			initViewData();
			initGallery();

			// 页面已关闭时定时器已取消, 不再轮播
			if (!isExit && (product_imgs != null) && (product_imgs.size() > 0)) {
				// 创建定时对象
				timeTask = new ImageTimerTask();
				// 参数分别是 开始的时间 和间隔时间
				autoGallery.scheduleAtFixedRate(timeTask, 5000, 5000);

				// 图片自动轮询实现
				timeThread = new Thread() {

					@Override
					public void run() {

						// Every 1.5 s, if onResume cleared timeFlag, sets timeCondition and wakes
						// the task under its monitor. It then resets timeFlag, so each resume
						// triggers one wake.
						while (!isExit) {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							synchronized (timeTask) {

								if (!timeFlag) {
									timeTask.timeCondition = true;
									timeTask.notifyAll();
								}
							}
							timeFlag = true;
						}

					}
				};

				timeThread.start();
			}
		}

		/**
		 * 该方法运行在UI线程当中 可以对UI空间进行设置
		 */
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the Timer thread. It blocks while timeCondition is false; otherwise it computes the
	 * next gallery index and sends it to the main thread.
	 */
	public class ImageTimerTask extends TimerTask {
		public volatile boolean timeCondition = true;
		int galleryPosition = 0;

		@Override
		public void run() {

			synchronized (this) {

				// wait() releases the monitor so that timeThread or onDestroy can set the flag and
				// notify; the loop rechecks the flag after each wake.
				while (!timeCondition) {
					try {
						Thread.sleep(100);
						wait();
					} catch (InterruptedException e) {
						// Clears the interrupt status and keeps waiting while the flag is false.
						Thread.interrupted();
					}
				}
			}

			try {
				// Wraps to the start: with 3 images and item 2 selected, 2 + 1 = 3 equals the
				// size, so index 0 is sent.
				galleryPosition = images_ga.getSelectedItemPosition() + 1;
				if (galleryPosition == product_imgs.size()) {
					galleryPosition = 0;
				}
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("pos", galleryPosition);
				msg.setData(data);
				msg.what = 1;
				// setSelection runs in autoGalleryHandler on the main thread, not on this timer
				// thread.
				autoGalleryHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
