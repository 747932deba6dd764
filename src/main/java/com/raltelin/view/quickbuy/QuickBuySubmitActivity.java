/*
 * Shows a quick-buy order form for one Product taken from the launching Intent, lets the user pick
 * a three-level delivery region from a local region table, and submits the order with two HTTP
 * calls. onCreate fills the views from the Product, loads the top-level regions and preselects the
 * product's province; each spinner's selection loads the next level and rebuilds the next spinner,
 * so code1..code3 and name1..name3 follow the latest chain of choices. Submitting runs on a
 * background thread: a cart-add call returns a cart id, which a confirm call turns into an order
 * id. Results reach the main thread through the handler, which either opens the order screen or
 * shows the server's message.
 */
package com.raltelin.view.quickbuy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.database.DBAdapter;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.FilesUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.adapter.MySpinnerAdapter;
import com.raltelin.view.more.MyListItem;
import com.raltelin.view.other.SystemScreenInfo;
import com.raltelin.view.vo.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuickBuySubmitActivity extends Activity {
	
	protected static final String TAG = null;
	/**
	 * Carries the selTabIndex extra to the home tab host; it is reused across taps, so a label
	 * matching none of the five tabs resends the previous index.
	 */
	private HashMap<String,String> map = new HashMap<String,String>();
	private Context mContext;
	private Product product;
	private ImageView iv;
	private TextView tvName;//产品名
	private TextView tvCode;//产品编码
	private TextView tvSpec;
	private TextView tvPrice;//产品价格
	private TextView tvCount;//产品数量
	private TextView tvJifen;//产品分值
	private TextView tvTotal;//产品总金额
	private TextView tvFinalPrice;//订单总价
	private Button btnSubmit;//提交订单按钮
	private List<String> imgs;
	private EditText etConsignee;
	private EditText etRegionAddress;
	private Button btnQbSubmitMobileValid;
	private TextView tvMobileNum;
	private LinearLayout llMobileNum;//显示手机号区域
	/**
	 * Null means the phone number is not verified; the submit button refuses to send while it is
	 * null.
	 */
	private String mobileNum;
	
	private ScrollView sv;//ScrollView
	private Spinner spinner1;
	private Spinner spinner2;
	private Spinner spinner3;
	/**
	 * The six region fields are written only by the spinner listeners and read by the submit
	 * thread to build region_id and region_name.
	 */
	private String code1;//区域1代码
	private String name1;//区域1名称
	private String code2;//区域2代码
	private String name2;//区域2名称
	private String code3;//区域3代码
	private String name3;//区域3名称
	private MySpinnerAdapter adapter1;
	private MySpinnerAdapter adapter2;
	private MySpinnerAdapter adapter3;
	private List<MyListItem> list1 = null;
	private List<MyListItem> list2 = null;
	private List<MyListItem> list3 = null;
	
	private ProgressDialog pd;//请稍候...
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	/**
	 * Created during construction on the main thread, so handleMessage and the posted image
	 * Runnable run on the UI thread; every path of the submit thread sends exactly one message,
	 * which is why the dialog is dismissed first here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			switch (msg.what) {
			case SUCCESS:
				// msg.obj holds the confirm response's "result" value, stored as the order id
				// before the Product is handed to the order screen.
				product.setOrder_id(msg.obj.toString());
				
				Intent intent = new Intent(QuickBuySubmitActivity.this,QuickBuyOrderSubmitActivity.class);
				intent.putExtra("product", product);
				startActivity(intent);
				finish();
				break;
			case FAIL:
				Utility.showToast(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};//Handler
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quick_buy_submit);	
		mContext = this;
		
		//ScrollView sv,自定义高度
		sv = (ScrollView) findViewById(R.id.sv_activity_qb_submit);
		// The scroll area is sized to the stored screen height minus 200 pixels, e.g. 1280 gives
		// 1080, leaving room below it for the fixed controls.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, SystemScreenInfo.SYS_SCREEN_HEIGHT-200);
		sv.setLayoutParams(lp);
		
		// The Product extra must be present; nearly every later step dereferences it without a
		// check.
		product = (Product) this.getIntent().getSerializableExtra("product");
		
		pd = new ProgressDialog(this);
		// Not cancelable, so only the handler's dismiss closes it once the submit thread reports
		// back.
		pd.setCancelable(false);
		pd.setIcon(R.drawable.ic_launcher);
		pd.setTitle("家有购物");
		pd.setMessage("正在提交,请稍候...");
		
		//选择收货人区域初始化Spinner
		spinner1 = (Spinner) findViewById(R.id.spinner_activity_qb_submit_province);
		spinner2 = (Spinner) findViewById(R.id.spinner_activity_qb_submit_city);
		spinner3 = (Spinner) findViewById(R.id.spinner_activity_qb_submit_zone);
		spinner1.setPrompt("直辖市/省");
		spinner2.setPrompt("城市");
		spinner3.setPrompt("地区");
		
		
		// Top-level regions are the rows whose parent_id is -1; list1 must be assigned before
		// initSpinner1 because its listener reads the field, not the argument.
		list1 = this.getSpinnerList("-1");//得到区域1适配器数据
		initSpinner1(list1);//初始化区域1适配器spinner
		// Choosing the province fires spinner1's listener, which loads the cities and, through
		// initSpinner2, preselects the product's city in turn.
		selectByName(spinner1, list1, product.getProvince());//从商品页选择的省开始
		
		//Activity的其他控件
		iv = (ImageView) this.findViewById(R.id.iv_activity_qb_submit_prod_img);
		tvName = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_name);
		tvCode = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_code);
		tvSpec = (TextView) this.findViewById(R.id.tv_activity_qb_submit_spec);
		tvPrice = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_price);
		tvCount = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_count);
		tvJifen = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_jifen);
		tvTotal = (TextView) this.findViewById(R.id.tv_activity_qb_submit_prod_total);
		tvFinalPrice = (TextView) this.findViewById(R.id.tv_qb_final_price);
		btnSubmit = (Button) this.findViewById(R.id.btn_activity_qb_submit_submit);
		etConsignee = (EditText) this.findViewById(R.id.et_activity_qb_submit_consignee);//收货人
		etRegionAddress = (EditText) this.findViewById(R.id.et_activity_qb_submit_region_address);//收货人详细地址
		
		//如果有收货人和详细地址，赋值
		if(product.getConsignee() != null){
			etConsignee.setText(product.getConsignee());
			etConsignee.setEnabled(false);
		}
		if(product.getRegionAddress() != null){
			etRegionAddress.setText(product.getRegionAddress());
			etRegionAddress.setEnabled(false);
		}
		
		tvName.setText(product.getName());
		tvCode.setText(product.getCode());
		tvSpec.setText(product.getSpec());
		Float price = product.getPrice();
		tvPrice.setText(price.toString());
		int count = product.getCount();
		tvCount.setText(count+"");
		tvJifen.setText(product.getJifen().toString());
		// Line total is unit price times quantity, e.g. 99.5 × 2 = 199.0; the final price starts
		// equal to it and nothing in this class changes it.
		Float total = price*count;
		tvTotal.setText(total.toString());
		tvFinalPrice.setText(total.toString());//显示最初的订单总价
		imgs = product.getImgs();
		// Only the first image is shown; imgs must not be null, and reading and decoding happen
		// off the main thread before the bitmap is posted back through handler.
		if(imgs.size()>0){
			final String imgName = imgs.get(0);
			new Thread(){
				@Override
				public void run() {
					try {
						byte[] bitmap = FilesUtil.readImage(imgName);
						final Bitmap bm = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
						handler.post(new Runnable() {
							public void run() {
								iv.setImageBitmap(bm);
							}
						});
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		//处理moblie_num，已验证则显示手机号，未验证则显示验证按钮
		mobileNum = product.getPhone_mob();
		llMobileNum = (LinearLayout) this.findViewById(R.id.ll_activity_qb_submit_show_moblie_num);
		btnQbSubmitMobileValid = (Button) findViewById(R.id.btn_qb_submit_mobile_num_valid);
		tvMobileNum = (TextView) findViewById(R.id.tv_activity_qb_submit_moblie_num);
		// A known number hides the verify button and shows the number; otherwise the whole number
		// row is hidden and only the button remains.
		if (mobileNum != null) {//已验证
			btnQbSubmitMobileValid.setVisibility(View.GONE);
			tvMobileNum.setText(mobileNum);
		}else {//未验证
			llMobileNum.setVisibility(View.GONE);
		}
		
		rb1 = (RadioButton) findViewById(R.id.rb_activity_qb_submit_hdfk);//默认货到付款
		rb1.setChecked(true);
		
		btnQbSubmitMobileValid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getText().toString() yields a string, so the empty check after trim is the one
				// that rejects blank input.
				String consignee = etConsignee.getText().toString().trim();
				String regionAddress = etRegionAddress.getText().toString().trim();
				if (consignee == null || "".equals(consignee)) {
					Utility.showToast(mContext, "请输入收货人姓名", Toast.LENGTH_SHORT);
				}else if(regionAddress == null ||  "".equals(regionAddress)){
					Utility.showToast(mContext, "请输入收货人详细地址", Toast.LENGTH_SHORT);
				}else{
					//将输入的收货人和详细地址,存储在product中,带至QuickBuyMobileValid1
					product.setConsignee(consignee);
					product.setRegionAddress(regionAddress);
					
					Intent intent = new Intent(QuickBuySubmitActivity.this,QuickBuyMobileValid1.class);
					intent.putExtra("product", product);
					startActivity(intent);
					finish();
				}
			}

		});//点击验证消息
		
		
		//底部导航栏
		bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button's label to a tab index 0–4 and opens the home tab host
				// with it; a label outside these five adds nothing new to map.
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				if (rb.getText().equals("首页")) {
					map.put("selTabIndex", "0");
				}else if (rb.getText().equals("商品分类")) {
					map.put("selTabIndex", "1");
				}else if (rb.getText().equals("TV购物")) {
					map.put("selTabIndex", "2");
				}else if (rb.getText().equals("购物车")) {
					map.put("selTabIndex", "3");
				}else if (rb.getText().equals("我的家有")) {
					map.put("selTabIndex", "4");
				}
				BaseIntentUtil.intentSysDefault(QuickBuySubmitActivity.this, HomeTabHostActivity.class , map);
			}
		});//底部导航栏
		
		
		// 提交
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("提交");
				
				// Only the verified number is checked here; consignee and address are taken from
				// product, where the verification flow stored them.
				if (mobileNum == null) {
					Utility.showToast(mContext, "请先验证手机号", Toast.LENGTH_SHORT);
				}else{
					
					pd.show();
					
					new Thread(){
						@Override
						public void run() {
							// First call adds the item to a cart; qty is the product count as
							// text, e.g. 2 becomes "2".
							Map<String, String> param = new HashMap<String, String>();
							param.put("userid", product.getUserid());
							param.put("product_sku",product.getCode());
							param.put("spec_id",product.getSpec_id());
							param.put("qty",product.getCount().toString());
							try {
								String jsonStr = HttpUtil.doPost("https://m.store.example/appOrder/cartAdd", param, "utf-8");
								System.out.println(jsonStr);
								
								JSONObject jsonObject = new JSONObject(jsonStr);
								String suc = jsonObject.getString("success");
								
								// success is compared as text, so any value other than "true",
								// including a missing key that throws, goes to a failure path.
								if ("true".equals(suc)) {
									String cartId = jsonObject.getString("cart_id");
									
									
									Map<String, String> param2 = new HashMap<String, String>();
									param2.put("userid", product.getUserid());
									// The cart id from the first call ties the confirm request to
									// the item just added.
									param2.put("buy_products",cartId);
									param2.put("consignee", product.getConsignee());
									//有区域3时region_name含3级名称,否则只含2级名称
									String regionId;
									String regionName;
									// The third level is used only when code3 is neither null nor
									// the text "null"; e.g. names A, B, C give region_name "A B C"
									// with code3, else "A B" with code2.
									if(code3 != null && !code3.equals("null")){
										regionId = code3;
										regionName = name1 + " " + name2 + " " + name3;
									}else{
										regionId = code2;
										regionName = name1 + " " + name2;
									}
									param2.put("region_id", regionId);
									param2.put("region_name", regionName);
									param2.put("region_address", product.getRegionAddress());
									param2.put("phone_mob", product.getPhone_mob());
									// No invoice is requested, yet fapiao_name is still sent as
									// the consignee.
									param2.put("fapiao_yn", "0");//是否需要发票,0=不,1=是
								    param2.put("fapiao_name", product.getConsignee());
									String jsonStr2 = HttpUtil.doPost("https://m.store.example/appOrder/confirm", param2, "UTF-8");
									System.out.println("submit:::"+jsonStr2);
									
									JSONObject jsonObject2 = new JSONObject(jsonStr2);
									String suc2 = jsonObject2.getString("success");
									
									// On success the order id in "result" goes to the handler; on
									// failure the server's "message" is shown as a toast.
									if ("true".equals(suc2)) {
										Message msg = handler.obtainMessage();
										msg.what = SUCCESS;
										msg.obj = jsonObject2.getString("result");
										handler.sendMessage(msg);
										
									}else {
										Message msg = handler.obtainMessage();
										msg.what = FAIL;
										msg.obj = jsonObject2.getString("message");
										handler.sendMessage(msg);
									}
								}else {
									Message msg = handler.obtainMessage();
									msg.what = FAIL;
									msg.obj = jsonObject.getString("message");
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = handler.obtainMessage();
								msg.what = FAIL;
								msg.obj = "网络连接不可用, 请检查网络设置！";
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
			}
		});//提交
		
	}//onCreate()
	
	
	/**
	 * Assigned in onCreate despite being declared after it.
	 */
	private RadioButton rb1;
	private RadioGroup bottom_btn_bar;
	/**
	 * 初始化Spinner1
	 */
	public void initSpinner1(List<MyListItem> list){
		adapter1 = new MySpinnerAdapter(this, list);
		spinner1.setAdapter(adapter1);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Every listener on the three spinners forces the spinner visible on select, touch
				// or focus; onTouch returns false so the default touch handling still opens the
				// dropdown.
				parent.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list1.get(position);
				code1 = theSelItem.getPcode();
				Log.i(TAG, "下拉1选择的地区代码是:"+code1);
				name1 = theSelItem.getName();
				list2 = getSpinnerList(code1);//得到区域2适配器数据
				if (list2.size() > 0) {
					initSpinner2(list2);//初始化区域2适配器spinner
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});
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
	}//initSpinner1()

	/**
	 * 初始化Spinner2
	 */
	public void initSpinner2(List<MyListItem> list){
		adapter2 = new MySpinnerAdapter(this, list);
		spinner2.setAdapter(adapter2);
		selectByName(spinner2, list, product.getCity());//从商品页选择的市开始
		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				parent.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list2.get(position);
				code2 = theSelItem.getPcode();
				Log.i(TAG, "下拉2选择的地区代码是:"+code2);
				name2 = theSelItem.getName();
				list3 = getSpinnerList(code2);//得到区域3适配器数据
				if (list3.size() > 0) {
					initSpinner3(list3);//初始化区域3适配器spinner
				} else {//无区域3时清掉上一城市的地区
					code3 = null;
					name3 = null;
					initSpinner3(list3);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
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
	}//initSpinner2()
	
	/**
	 * 初始化Spinner3
	 */
	public void initSpinner3(List<MyListItem> list){
		adapter3 = new MySpinnerAdapter(this, list);
		spinner3.setAdapter(adapter3);
		spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				parent.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list3.get(position);
				code3 = theSelItem.getPcode();
				Log.i(TAG, "下拉3选择的地区代码是:"+code3);
				name3 = theSelItem.getName();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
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
	}//initSpinner3()
	
	
	/**
	 * Linear scan that calls setSelection on every item whose name equals name, so the last match
	 * wins; a null or unmatched name leaves the current selection unchanged.
	 */
	private void selectByName(Spinner spinner, List<MyListItem> list, String name){
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getName().equals(name)) {
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * 根据上级地区代码从数据库获取下级地区列表
	 */
	public List<MyListItem> getSpinnerList(String pcode){
		List<MyListItem> list = new ArrayList<MyListItem>();
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();
			// One string holding both column names; the query uses it as written, and the cursor
			// still exposes two columns, id at 0 and region_name at 1.
			String[] columns = { "id, region_name" };
			Cursor cursor = dbAdapter.select("shop_region", columns, "parent_id="+pcode, null, null, null, null);
			while (cursor.moveToNext()) {
				MyListItem myListItem = new MyListItem();
				myListItem.setPcode(cursor.getString(0));
				myListItem.setName(cursor.getString(1));
				list.add(myListItem);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The adapter is closed in finally whether or not the query succeeded.
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		return list;
	}//getSpinnerList()
	
}//QuickBuySubmitActivity.java
