/*
 * Shows the signed-in user's shopping cart, lets them tick items, change quantities or delete
 * lines, and sends the ticked cart ids on to settlement. Cart rows are fetched on a worker thread
 * by getList, which also refreshes the shared totals and the global cart count. The results go
 * back through the handler, which swaps in the new row list and toggles the empty and full views.
 * The adapter reads lv1_data and mChecked by index, so both must keep the same length and order.
 * Quantity and delete requests also post their results to the handler, which then reloads the list
 * or reopens the tab host.
 */
package com.raltelin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.StrUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.shoppingcart.ShoppingCartSettleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cart screen; the bottom tab bar navigates by reopening HomeTabHostActivity with a selTabIndex
 * extra rather than switching tabs in place.
 */
public class HomeShoppingCartActivity extends Activity {

	// local params
	private Context mContext = null;
	/**
	 * Extras map shared by the navigation listeners; put calls overwrite selTabIndex, and some
	 * paths replace the map with an empty one first.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private TextView tv_empty_cart_tip;
	private RelativeLayout rl_empty_cart;
	private LinearLayout ll_full_cart;
	private FrameLayout l_tab_bottom_bar_common;
	private ImageButton ib_point_cur;
	private TextView pop_textview;
	private RadioGroup bottom_btn_bar;
	private ProgressBar pb;
	private TextView tv_total_price;

	/**
	 * Totals as strings from the last successful cart response; written by getList on the worker
	 * thread and read by the handler.
	 */
	private String sum_price = "0";
	private String shipping_fee = "0";
	/**
	 * Rebuilt on every settlement click as comma-prefixed cart ids, e.g. ",11,13".
	 */
	private String buy_products = "";
	private String cart_count = "0";
	private String success, message;
	private String isHideBottomBar = "true";

	// check network params
	private Boolean isNetConnectioned;

	private ListView lv1 = null;
	/**
	 * Current rows, each a map of cart fields as strings; the handler replaces the whole list with
	 * the one the worker returned.
	 */
	private ArrayList<HashMap<String, String>> lv1_data = null;
	private MyAdapter1 lv1_adapter = null;
	/**
	 * One tick flag per row at the same index as lv1_data; getList creates it with every row
	 * ticked.
	 */
	private List<Boolean> mChecked;

	/**
	 * Runs on the main thread; msg.what 0 to 2 carry a fresh row list, 3 is a quantity-change
	 * result and 4 is a delete result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
			case 1:
			case 2:
				// Shows the server's sum_price; changeTotalPrice later overwrites this text with a
				// locally computed integer and no currency sign.
				tv_total_price.setText("￥" + sum_price);
				lv1_data = (ArrayList<HashMap<String, String>>) msg.obj;
				// An empty list also covers a failed fetch, because getList returns an empty list
				// when the request fails.
				if (lv1_data.size() == 0) {
					rl_empty_cart.setVisibility(View.VISIBLE);
					ll_full_cart.setVisibility(View.GONE);
				} else {
					lv1_adapter.notifyDataSetChanged();
					rl_empty_cart.setVisibility(View.GONE);
					ll_full_cart.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				Utility.showToast(mContext, (String) msg.obj, Toast.LENGTH_SHORT);
				// arg1 is 1 only when the server reported success; the list is then reloaded so
				// the displayed quantities match the server.
				if (msg.arg1 == 1) {
					setListData(1);
				}
				break;
			case 4:
				Utility.showToast(mContext, (String) msg.obj, Toast.LENGTH_SHORT);
				if (msg.arg1 == 1) {
					// The decrement is kept from going below zero; the screen is then rebuilt by
					// reopening the tab host on tab 3 instead of reloading in place.
					if (Constans.cart_count > 0){
						Constans.cart_count --;
					}
					//转到刷新界面
					Map<String, String> map = new HashMap<String, String>();
					map.put("selTabIndex", "3");
					BaseIntentUtil.intentSysDefault(
							HomeShoppingCartActivity.this, HomeTabHostActivity.class,
							map);
				}
				break;
			}
		}
	};

	/**
	 * 按键，开始结束事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and opens the tab host with no extras, then still passes the
		// key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			map = new HashMap<String, String>();
			BaseIntentUtil.intentSysDefault(HomeShoppingCartActivity.this,
					HomeTabHostActivity.class, map);
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_home_shoppingcart);
		mContext = this;
		isNetConnectioned = false;

		pb = (ProgressBar) findViewById(R.id.myprogressBar1);

		tv_empty_cart_tip = (TextView) findViewById(R.id.tv_empty_cart_tip);
		tv_total_price = (TextView) findViewById(R.id.tv_total_price);

		rl_empty_cart = (RelativeLayout) findViewById(R.id.rl_empty_cart);
		rl_empty_cart.setVisibility(View.GONE);
		ll_full_cart = (LinearLayout) findViewById(R.id.ll_full_cart);
		ll_full_cart.setVisibility(View.GONE);

		lv1_data = new ArrayList<HashMap<String, String>>();
		lv1 = (ListView) findViewById(R.id.shopping_cart_listview);
		lv1_adapter = new MyAdapter1(this);
		lv1.setAdapter(lv1_adapter);
		// Starts the first fetch; type 0 only tags the handler message, which handles 0, 1 and 2
		// the same way.
		setListData(0);

		l_tab_bottom_bar_common = (FrameLayout) findViewById(R.id.l_tab_bottom_bar_common);
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// Badge text is read once here, so it does not reflect later fetches or deletes.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(
						HomeShoppingCartActivity.this, HomeTabHostActivity.class,
						map);
			}
		});
		ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(HomeShoppingCartActivity.this,
						HomeTabHostActivity.class, map);
			}
		});

		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int radioButtonId = group.getCheckedRadioButtonId();
						RadioButton rb = (RadioButton) findViewById(radioButtonId);
						// Maps the checked button's label to a tab index 0 to 4; a label outside
						// this list keeps whatever selTabIndex the shared map already held.
						if (rb.getText().equals("首页")) {
							map.put("selTabIndex", "0");
						} else if (rb.getText().equals("商品分类")) {
							map.put("selTabIndex", "1");
						} else if (rb.getText().equals("TV购物")) {
							map.put("selTabIndex", "2");
						} else if (rb.getText().equals("购物车")) {
							map.put("selTabIndex", "3");
						} else if (rb.getText().equals("我的家有")) {
							map.put("selTabIndex", "4");
						}
						BaseIntentUtil
								.intentSysDefault(HomeShoppingCartActivity.this,
										HomeTabHostActivity.class, map);
					}
				});

		// 判断tab显示状态
		isHideBottomBar = this.getIntent().getStringExtra("isHideBottomBar");
		// A missing extra hides the bar and "false" shows it; any other value leaves the layout's
		// own visibility.
		if (isHideBottomBar == null) {
			l_tab_bottom_bar_common.setVisibility(View.GONE);
		} else if (isHideBottomBar != null && isHideBottomBar.equals("false")) {
			l_tab_bottom_bar_common.setVisibility(View.VISIBLE);
		}
	}

	protected void onResume() {
		super.onResume();
		// Only the tip and views change here; no fetch is skipped or cancelled, so a later handler
		// message can still show rows.
		if (!Constans.isLogin) {
			tv_empty_cart_tip.setText("您尚未登陆, 无法查询到购物车数据!");
			rl_empty_cart.setVisibility(View.VISIBLE);
			ll_full_cart.setVisibility(View.GONE);
		} 
		// Recomputes the total from the ticks; with no rows yet the loop does nothing and the text
		// becomes "0".
		changeTotalPrice();
	}

	public void onClick_settlement(View v) {
		// 获取购物车中所有选中的商品
		buy_products = "";
		// Relies on mChecked being index-aligned with lv1_data, as getList builds them.
		for (int i = 0; i < mChecked.size(); i++) {
			if (mChecked.get(i)) {
				buy_products = buy_products + "," + lv1_data.get(i).get("cart_id");
			}
		}
		// An empty string means no row was ticked, whether the cart is empty or every box was
		// cleared.
		if(!buy_products.equals("")){
			map = new HashMap<String, String>();
			map.put("buy_products", buy_products);
			BaseIntentUtil.intentSysDefault(HomeShoppingCartActivity.this,
					ShoppingCartSettleActivity.class, map);
			finish();
		}else {
			Utility.showToast(mContext, "购物车为空, 请添加商品!", Toast.LENGTH_SHORT);
		}
	}

	public void onClick_continuebuy(View v) {
		map = new HashMap<String, String>();
		BaseIntentUtil.intentSysDefault(HomeShoppingCartActivity.this,
				HomeTabHostActivity.class, map);
	}

	/**
	 * set list data
	 * 
	 * @param type
	 *            message type passed to the handler
	 */
	public void setListData(final int type) {
		// The check is done here and not stored in the field of the same name, which stays false.
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			pb.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = type;
					// getList blocks on the network, so it runs on this thread and only the
					// handler touches views.
					msg.obj = getList();
					handler.sendMessage(msg);
				}
			}).start();
		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * get list data
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> getList() {
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		// Any exception is swallowed, so a failed request gives an empty list and a failure midway
		// gives the rows parsed so far.
		try {
			String theUrl = "https://m.shop.example/appOrder/cart";
			Map<String, Object> theParams = new HashMap<String, Object>();
			theParams.put("userid", Constans.userId);

			String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
			JSONObject obj1 = new JSONObject(json);
			success = obj1.getString("success");
			message = obj1.getString("message");
			// Only a string "true" counts as success; otherwise the totals, global count and
			// mChecked keep their previous values.
			if (success != null && success.equals("true")) {
				JSONObject obj2 = obj1.getJSONObject("result");
				Constans.cart_count = obj2.getInt("cart_count");
				sum_price = obj2.getString("sum_price");
				shipping_fee = obj2.getString("shipping_fee");
				cart_count = obj2.getString("cart_count");
				Constans.cart_count = Integer.parseInt(cart_count);
				// iterator
				JSONArray ary1 = obj2.getJSONArray("products");
				// Replaced before rows are added so each new row gets a matching true flag at the
				// same index.
				mChecked = new ArrayList<Boolean>();
				for (int i = 0; i < ary1.length(); i++) {
					JSONObject obj2_item = (JSONObject) ary1.opt(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("cart_id", obj2_item.getString("cart_id"));
					item.put("product_id", obj2_item.getString("product_id"));
					item.put("product_name",
							obj2_item.getString("product_name"));
					item.put("product_price",
							obj2_item.getString("product_price"));
					item.put("product_jifen",
							obj2_item.getString("product_jifen"));
					item.put("product_spec",
							obj2_item.getString("product_spec"));
					item.put("quantity", obj2_item.getString("quantity"));
					item.put("thumb_url", obj2_item.getString("thumb_url"));
					item.put("cart_id", obj2_item.getString("cart_id"));
					itemsList.add(item);
					mChecked.add(true);
				}
			}
		} catch (Exception e) {
		}
		return itemsList;
	}

	// class view holder
	static class ViewHolder1 {
		TextView cart_id;
		TextView product_id;
		TextView product_name;
		TextView product_price;
		TextView product_jifen;
		TextView product_spec;
		ImageView thumb_url;
		CheckBox checkBox;
	}

	/**
	 * Sums price times quantity over ticked rows only, e.g. ticked prices 99 and 20 with
	 * quantities 2 and 1 give 99*2+20*1 = 218, shown as "218".
	 */
	private void changeTotalPrice() {
		int totalPrice = 0;
		for (int i = 0; i < lv1_data.size(); i++) {
			if (mChecked.get(i)) {
				String price = lv1_data.get(i).get("product_price");
				// The adjusted price must parse as a whole number, since Integer.parseInt is
				// applied to it next.
				price = StrUtil.dropFloatPrice(price);
				totalPrice += Integer.parseInt(price) * Integer.parseInt(lv1_data.get(i).get("quantity"));
			}
		}
		tv_total_price.setText(totalPrice + "");
	}

	/**
	 * Reads the activity's lv1_data and mChecked directly, so replacing lv1_data and calling
	 * notifyDataSetChanged is enough to refresh it.
	 */
	public class MyAdapter1 extends BaseAdapter {

		private Activity activity;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;
		private int selectItem = -1;

		public MyAdapter1(Activity a) {
			activity = a;
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}

		public int getCount() {
			return lv1_data.size();
		}

		public Object getItem(int position) {
			return lv1_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// 点击listitem事件
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int p = position;
			ViewHolder1 holder = new ViewHolder1();
			// Each call inflates a new row and ignores convertView, so the holder is local and
			// every listener captures this position.
			View view = mInflater.inflate(R.layout.shoppingcart_list_item, null);
			holder.cart_id = (TextView) view.findViewById(R.id.cart_id);
			holder.product_id = (TextView) view.findViewById(R.id.product_id);
			holder.product_name = (TextView) view
					.findViewById(R.id.product_name);
			holder.product_price = (TextView) view
					.findViewById(R.id.product_price);
			holder.product_jifen = (TextView) view
					.findViewById(R.id.product_jifen);
			holder.product_spec = (TextView) view
					.findViewById(R.id.product_spec);
			holder.thumb_url = (ImageView) view.findViewById(R.id.thumb_url);
			holder.checkBox = (CheckBox) view.findViewById(R.id.cb_goods);

			ImageView btn_sub = (ImageView) view.findViewById(R.id.btn_sub);
			ImageView btn_add = (ImageView) view.findViewById(R.id.btn_add);
			final ImageView btn_del = (ImageView) view.findViewById(R.id.btn_del);
			
			final EditText count_et = (EditText) view
					.findViewById(R.id.count_et);
			Button btn_edit = (Button) view.findViewById(R.id.btn_edit);

			holder.cart_id.setText(lv1_data.get(position)
					.get("cart_id"));
			holder.product_id.setText(lv1_data.get(position).get(
					"product_id"));
			holder.product_name.setText(lv1_data.get(position).get(
					"product_name"));
			holder.product_price.setText("家有价: ￥"
					+ lv1_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: "
					+ lv1_data.get(position).get("product_jifen"));
			holder.product_spec.setText("款式/颜色: "
					+ lv1_data.get(position).get("product_spec"));
			imageLoader.DisplayImage(
					lv1_data.get(position).get("thumb_url"),
					holder.thumb_url);
			holder.checkBox.setChecked(mChecked.get(position));

			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					System.out.println("clickcheckbox");
					CheckBox cb = (CheckBox) v;
					// Stores the tick for this row and recomputes the total immediately; nothing
					// is sent to the server.
					mChecked.set(p, cb.isChecked());
					changeTotalPrice();
				}
			});

			// The field cannot take focus, so the quantity changes only through the add and
			// subtract buttons.
			count_et.setText(lv1_data.get(position).get("quantity"));
			count_et.setCursorVisible(false);
			count_et.setFocusable(false);
			count_et.setFocusableInTouchMode(false);
			btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = Integer.parseInt(count_et.getText().toString()) + 1;
					count_et.setText(String.valueOf(num));
				}
			});
			btn_sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = Integer.parseInt(count_et.getText().toString()) - 1;
					// Subtracting stops at 1; removing a line goes through the delete button,
					// which sends quantity 0.
					if (num >= 1) {
						count_et.setText(String.valueOf(num));
					}
				}
			});
			// The position is kept in the tag and parsed back in the click handler; it equals the
			// captured position.
			btn_edit.setTag(position);
			btn_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int thePosition = Integer.parseInt(v.getTag().toString());
					// 调用修改数量API
					// 连接http
					final String theUrl = "https://m.shop.example/appOrder/cartChange";
					final Map<String, Object> theParams = new HashMap<String, Object>();
					theParams.put("userid", Constans.userId);
					theParams.put("cart_id",
							lv1_data.get(thePosition).get("cart_id"));
					// Sends the quantity currently shown, which the add and subtract buttons
					// changed only on screen.
					theParams.put("qty", count_et.getText().toString());
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String json = HttpUtil.doPost(theUrl, theParams,
										"utf-8");
								JSONObject obj1 = new JSONObject(json);
								String success = obj1.getString("success");
								Message msg = new Message();
								msg.what = 3;
								msg.obj = obj1.getString("message");
								// Converts the server flag into arg1 so the handler can decide
								// whether to reload; a network or parse failure sends no message
								// at all.
								msg.arg1 = success != null && success.equals("true") ? 1 : 0;
								handler.sendMessage(msg);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
				}
			});
			btn_del.setTag(position);
			btn_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int thePosition = Integer.parseInt(v.getTag().toString());
					//创建Builder 
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeShoppingCartActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("删除商品");
					builder.setMessage("您确定要从购物车中删除此商品吗？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						   @Override
						       public void onClick(DialogInterface dialog, int which){
							// 调用修改数量API
							// 连接http
							final String theUrl = "https://m.shop.example/appOrder/cartChange";
							final Map<String, Object> theParams = new HashMap<String, Object>();
							theParams.put("userid", Constans.userId);
							theParams.put("cart_id", lv1_data.get(thePosition).get("cart_id"));
							// A quantity of 0 asks the server to remove the line; the handler's
							// case 4 then decrements the global count and reopens the cart.
							theParams.put("qty", 0);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										String json = HttpUtil.doPost(theUrl, theParams,"utf-8");
										JSONObject obj1 = new JSONObject(json);
										String success = obj1.getString("success");
										Message msg = new Message();
										msg.what = 4;
										msg.obj = obj1.getString("message");
										msg.arg1 = success != null && success.equals("true") ? 1 : 0;
										handler.sendMessage(msg);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}).start();
						    }
					});
					// Cancelling only closes the dialog; no request is sent.
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						   @Override
						       public void onClick(DialogInterface dialog, int which){
						    }
					});
							
					builder.show();
				}
			});
			return view;
		}
	}

}
