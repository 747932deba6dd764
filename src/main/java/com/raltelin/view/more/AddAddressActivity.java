/*
 * Collects a shipping address and posts it to the server. Region choice cascades through three
 * spinners fed from the local shop_region table: the province list loads with parent id -1,
 * picking a province reloads the city spinner with its children, and picking a city reloads the
 * zone spinner, each pick recording its code and name. onClick_SaveAddress checks the required
 * fields, builds the request from those recorded values, sends it on a worker thread, then returns
 * to the UI thread to show the server message and, on success, open AddressListActivity. The cart
 * badge and bottom tab bar navigate to HomeTabHostActivity.
 */
package com.raltelin.view.more;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.database.DBAdapter;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.adapter.MySpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddAddressActivity extends Activity {
	/**
	 * Shared by all navigation listeners; a selTabIndex written by one click stays in it until
	 * replaced.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private Context mContext;
	private EditText ed_address_add_reciever;
	private EditText ed_address_add_phonenum;
	private EditText address_add_particularaddress;
	private EditText ed_address_add_tel;
	private EditText ed_address_add_zipcode;
	private Spinner spinner1;
	private Spinner spinner2;
	private Spinner spinner3;
	private MySpinnerAdapter adapter1;
	private MySpinnerAdapter adapter2;
	private MySpinnerAdapter adapter3;
	/**
	 * Code and name of the current pick at each spinner level; code3 stays null when the chosen
	 * city has no zones, and onClick_SaveAddress then falls back to the city.
	 */
	private String code1;
	private String name1;
	private String code2;
	private String name2;
	private String code3;
	private String name3;
	private Button address_add_button;
	// 加载地区
	private List<MyListItem> list1 = null;
	private List<MyListItem> list2 = null;
	private List<MyListItem> list3 = null;
	protected static final String TAG = "AddAddressActivity";
	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;
	private TextView pop_textview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_add);
		mContext = this;
		ed_address_add_reciever = (EditText) this
				.findViewById(R.id.ed_address_add_reciever);
		ed_address_add_phonenum = (EditText) this
				.findViewById(R.id.ed_address_add_phonenum);
		address_add_particularaddress = (EditText) this
				.findViewById(R.id.address_add_particularaddress);
		ed_address_add_tel = (EditText) this
				.findViewById(R.id.ed_address_add_tel);
		ed_address_add_zipcode = (EditText) this
				.findViewById(R.id.ed_address_add_zipcode);

		spinner1 = (Spinner) this
				.findViewById(R.id.address_add_addressspinner_province);
		spinner2 = (Spinner) this
				.findViewById(R.id.address_add_addressspinner_city);
		spinner3 = (Spinner) this
				.findViewById(R.id.address_add_addressspinner_zone);
		spinner1.setPrompt("直辖市/省");
		spinner2.setPrompt("城市");
		spinner3.setPrompt("地区");

		// Only the province spinner is filled here; the city and zone spinners stay empty until
		// the spinner above reports a selection, which normally happens for its first item soon
		// after an adapter is set.
		list1 = getSpinnerList("-1");
		initSpinner1(list1);
		pop_textview = (TextView) this.findViewById(R.id.pop_textview);
		pop_textview.setText(String.valueOf(Constans.cart_count));// 初始化
				// 购物车数量
		pop_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddAddressActivity.this, HomeTabHostActivity.class, map);
			}
		});
		ib_point_cur = (ImageButton) this.findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(AddAddressActivity.this,
						HomeTabHostActivity.class, map);
			}
		});
		bottom_btn_bar = (RadioGroup) this.findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Same label-to-index mapping as the about screen; an unmatched label
						// reuses the previous selTabIndex.
						int radioButtonId = group.getCheckedRadioButtonId();
						RadioButton rb = (RadioButton) AddAddressActivity.this
								.findViewById(radioButtonId);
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
						BaseIntentUtil.intentSysDefault(AddAddressActivity.this,
								HomeTabHostActivity.class, map);
					}
				});
	}

	// 保存地址
	public void onClick_SaveAddress(View v) {
		String reciever = ed_address_add_reciever.getText().toString();
		String phonenum = ed_address_add_phonenum.getText().toString();
		String particularaddress = address_add_particularaddress.getText()
				.toString();
		String tel = ed_address_add_tel.getText().toString();
		String zipcode = ed_address_add_zipcode.getText().toString();
		// Only receiver, mobile number and street address are required; landline and zip code may
		// be sent empty.
		if (reciever.equals("") || phonenum.equals("")
				|| particularaddress.equals("")) {
			Utility.showToast(mContext, "必填字段没有全部填写!", Toast.LENGTH_SHORT);
			return;
		}

		// 获取地区id和地区名称
		String region_id;
		String address_name;
		// With no zone picked, or a zone code of the text "null", the city becomes the region:
		// names "A" and "B" give region_name "A B" with region_id code2; with zone "C" it is "A B
		// C" and code3.
		if (code3 == null || code3.equals("null")) {
			region_id = code2;
			address_name = name1 + " " + name2;
		} else {
			region_id = code3;
			address_name = name1 + " " + name2 + " " + name3;
		}
		final String theUrl = "https://m.store.example/appHome/addressAdd";
		final HashMap theParams = new HashMap();
		theParams.put("userid", Constans.userId);
		theParams.put("consignee", reciever);
		theParams.put("region_id", region_id);
		theParams.put("region_name", address_name);
		theParams.put("region_address", particularaddress);
		theParams.put("phone_mob", phonenum);
		theParams.put("phone_tel", tel);
		theParams.put("zipcode", zipcode);
		// The network call runs off the UI thread; the toast and navigation go back through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 发送请求
					String result = HttpUtil.doPost(theUrl, theParams, "utf-8");
					// 解析返回的json
					JSONObject obj = new JSONObject(result);
					// getString throws if either key is missing, and any failure, including
					// network or parse errors, is only printed, so nothing is shown to the user.
					final String success = obj.getString("success");
					final String message = obj.getString("message");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.showToast(mContext, message, Toast.LENGTH_SHORT);
							if (null != success && success.equals("true")) {
								// A fresh map drops any selTabIndex left by earlier navigation, so
								// AddressListActivity receives only isEdit.
								map = new HashMap<String, String>();
								map.put("isEdit", "true");
								BaseIntentUtil.intentSysDefault(AddAddressActivity.this, AddressListActivity.class, map);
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
	 * The listener reads list1 by position, so the list passed in must be list1.
	 */
	public void initSpinner1(List<MyListItem> list) {
		adapter1 = new MySpinnerAdapter(this, list);
		spinner1.setAdapter(adapter1);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list1.get(arg2);
				code1 = theSelItem.getPcode();
				Log.i(TAG, "下拉1选择的地区代码是:" + code1);
				name1 = theSelItem.getName();
				// An empty child list skips initSpinner2, so the city spinner, code2 and name2
				// keep their earlier state.
				list2 = getSpinnerList(code1);
				if (list2.size() > 0) {
					initSpinner2(list2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				arg0.setVisibility(View.VISIBLE);
			}
		});
		// The touch and focus listeners only force the spinner visible; returning false leaves the
		// touch to normal spinner handling.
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

	public void initSpinner2(List<MyListItem> list) {
		adapter2 = new MySpinnerAdapter(this, list);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list2.get(arg2);
				code2 = theSelItem.getPcode();
				Log.i(TAG, "下拉2选择的地区代码是:" + code2);
				name2 = theSelItem.getName();
				list3 = getSpinnerList(code2);
				// Clears the previous city's zone before reloading, so an old zone is not paired
				// with this code2; if the new city has zones, the zone spinner's first selection
				// sets code3 again.
				code3 = null;
				if (list3.size() > 0) {
					initSpinner3(list3);
				}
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

	public void initSpinner3(List<MyListItem> list) {
		adapter3 = new MySpinnerAdapter(this, list);
		spinner3.setAdapter(adapter3);
		spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list3.get(arg2);
				// Last level of the cascade: no further list is loaded.
				code3 = theSelItem.getPcode();
				Log.i(TAG, "下拉3选择的地区代码是:" + code3);
				name3 = theSelItem.getName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				arg0.setVisibility(View.VISIBLE);
			}
		});
		spinner3.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.VISIBLE);
				return false;
			}
		});
		spinner3.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	// Spinner加载数据
	public List<MyListItem> getSpinnerList(String pcode) {
		// Reads the children of pcode from shop_region; on a database error it prints the trace
		// and returns the rows read so far, possibly none, and the adapter is closed in finally on
		// both paths.
		List<MyListItem> list = new ArrayList<MyListItem>();
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter(mContext);
			dbAdapter.open();
			// The cursor is read as id at index 0 and region_name at index 1.
			String[] columns = new String[] { "id, region_name" };
			// The selection is built by concatenation, e.g. pcode "-1" gives "parent_id=-1", the
			// top level.
			Cursor c = dbAdapter.select("shop_region", columns, "parent_id="
					+ pcode, null, null, null, null);
			while (c.moveToNext()) {
				MyListItem myListItem = new MyListItem();
				myListItem.setPcode(c.getString(0));
				myListItem.setName(c.getString(1));
				list.add(myListItem);
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		return list;
	}

}
