/*
 * Runs the checkout screen for the cart. On every resume a worker thread posts the product list to
 * the order-input endpoint. When the order is not neigou, the same thread then loads a delivery
 * address, either from the address endpoint or from a '#'-joined string passed in the intent. It
 * reports both results to the handler, which fills the totals, balances, spinners and product list
 * on the UI thread. Confirming checks the ticked deductions against the balances last loaded,
 * posts the order on another thread and, through the same handler, opens the order details on
 * success.
 */
package com.raltelin.view.shoppingcart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeShoppingCartActivity;
import com.raltelin.view.adapter.MySpinnerAdapter;
import com.raltelin.view.more.AddressListActivity;
import com.raltelin.view.more.MyListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车结算类
 *
 */
public class ShoppingCartSettleActivity extends Activity {
	private Context mContext;
	private MySpinnerAdapter adapter1;
	private MySpinnerAdapter adapter2;
	private Spinner spinner1;
	private Spinner spinner2;
	/**
	 * list1 holds the lijin choices and list2 the neigou addresses; both are filled by
	 * getSettleData and shown by initSpinner1 and initSpinner2.
	 */
	private List<MyListItem> list1, list2;
	private ListView lv1 = null;
	private MyAdapter1 lv1_adapter = null;
	/**
	 * Product rows for the list, one map per product keyed by the server field names; MyAdapter1
	 * reads this field directly.
	 */
	private ArrayList<HashMap<String,String>> lv1_data;
	private ProgressBar pb; 
	private Button bt_settle;
	private EditText ed_jifen, ed_chuzhijin, ed_zancunkuan, ed_fapiao;
	private CheckBox cb_member, cb_jifen, cb_chuzhijin, cb_zancunkuan, cb_lijin, cb_fapiao;
	private RelativeLayout rl_putong_address,rl_neigou_address;
	private TextView settlement_money, settlement_freight,payment_member;
	private TextView settlement_username, settlement_address, settlement_telephone;
	private Map<String, String> map;
	private Intent intent;
	private String buy_products; 
	/**
	 * Ordinary delivery address parts, filled by getAddressData and sent unchanged with the order.
	 */
	private String consignee = "", region_id = "", phone_mob = "",phone_tel = "", region_name = "", region_address = "", zipcode = "";
	/**
	 * code1/name1 track the selected lijin item and code2/name2 the selected neigou address; the
	 * codes are what onClick_SettleConfirm submits.
	 */
	private String products, name1, code1, name2, code2, neigou_address_id;
	/**
	 * Server values kept as strings. The "0" defaults stay in place until a getSettleData call
	 * succeeds.
	 */
	private String sum_price = "0", shipping_fee = "0", jifen = "0", chuzhijin = "0", zancunkuan = "0", lijin = "0", is_neigou = "0", payment;
	/**
	 * hasUserAddr is a "true"/"false" string. get_putong_address_method is replaced by the intent
	 * extra in onCreate and chooses how getAddressData fills the address.
	 */
	private String  hasUserAddr = "false", get_putong_address_method = "url", address_info = "";
	
	/**
	 * Created on the UI thread, so worker threads hand all view updates over through this handler,
	 * and it always hides the progress bar first. what 0 carries the load results: arg1 from
	 * getSettleData and arg2 from getAddressData. what 1 carries the order confirmation result.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pb.setVisibility(View.GONE);
            switch (msg.what) {
            case 0:
            	if (msg.arg1 == 1){
            		settlement_money.setText("￥"+sum_price);
                	settlement_freight.setText("￥"+shipping_fee);
                	ed_jifen.setText(jifen);
                	ed_chuzhijin.setText(chuzhijin);
                	ed_zancunkuan.setText(zancunkuan);
                	// initSpinner1 adds a placeholder item when no lijin came back, so the spinner
                	// always has at least one entry.
                	initSpinner1(list1);
                	// is_neigou "1" shows the neigou address spinner in place of the ordinary
                	// address row; any other value shows the ordinary row.
                	if(is_neigou.equals("1")){
            			initSpinner2(list2);
            			rl_putong_address.setVisibility(View.GONE);
                		rl_neigou_address.setVisibility(View.VISIBLE);
            		}else{
            			rl_putong_address.setVisibility(View.VISIBLE);
                		rl_neigou_address.setVisibility(View.GONE);
            		}
                	payment_member.setText(payment);

                	// The adapter is attached before Utility sizes the list from its children, so
                	// the rows it sizes from already exist.
                	if (lv1_data.size() != 0){
                		lv1.setAdapter(lv1_adapter);
                		Utility mUtility = new Utility();
                		mUtility.setListViewHeightBasedOnChildren(lv1);
                		lv1_adapter.notifyDataSetChanged();
                	}

            	}else{
            		Utility.showToast(mContext, "获取用户结算数据失败, 请稍候再试！", Toast.LENGTH_SHORT);
            	}

            	// This block runs whether or not arg1 was 1. arg2 stays at its default 0 only when
            	// getAddressData was skipped, which happens only for neigou orders, and this check
            	// excludes those.
            	if(is_neigou.equals("0") && msg.arg2 == 1){
            		settlement_username.setText("收  货  人: "+consignee);
                	settlement_address.setText("收货地址: "+region_name+region_address);
                	settlement_telephone.setText("联系电话: "+phone_mob);
            	}else if(is_neigou.equals("0") && msg.arg2 == 0){
            		settlement_username.setText("收  货  人: 无");
                	settlement_address.setText("收货地址: 无");
                	settlement_telephone.setText("联系电话: 无");
                	Utility.showToast(mContext, "未查询到收货地址, 请进行添加！", Toast.LENGTH_SHORT);
            	}

                break;

            // Sent by the confirm thread. obj holds the server message or a network error text,
            // and arg1 is 1 only when success was "true", in which case the data bundle carries
            // order_id.
            case 1:
            	// onClick_SettleConfirm disables the button while the order request runs, so it is
            	// re-enabled here whatever the outcome.
            	bt_settle.setEnabled(true);
            	Utility.showToast(mContext, (String) msg.obj, Toast.LENGTH_SHORT);
            	if (msg.arg1 == 1){
            		map = new HashMap<String, String>();
            		map.put("order_id", msg.getData().getString("order_id"));
            		BaseIntentUtil.intentSysDefault(ShoppingCartSettleActivity.this,OrderDetailsActivity.class, map);
            	}
            	break;

            }
        }
    };
    
    /**
     * Back closes this screen and then explicitly reopens the cart screen with isHideBottomBar
     * "false"; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bReturn;
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
            map = new HashMap<String, String>();
            map.put("isHideBottomBar", "false");
            BaseIntentUtil.intentSysDefault(ShoppingCartSettleActivity.this,HomeShoppingCartActivity.class, map);
        	bReturn = super.onKeyDown(keyCode, event);
	    } else
	    	bReturn = super.onKeyDown(keyCode, event);
	    
	    return bReturn;
  	}	
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shoppingcart_settle);
		mContext = this;
		
		pb = (ProgressBar) findViewById(R.id.myprogressBar1); 
		
		intent = getIntent();
		// These extras decide how getAddressData fills the address: absent or empty means fetch
		// from the server, and "activity" means parse address_info.
		get_putong_address_method = intent.getStringExtra("get_address_method");
		address_info = intent.getStringExtra("address_info");
		
		buy_products = intent.getStringExtra("buy_products");
		// A leading comma is dropped, e.g. ",12,15" becomes "12,15", before the value is sent to
		// the server or passed on to the address list.
		if(buy_products.startsWith(",")) buy_products = buy_products.substring(1, buy_products.length());
		
		hasUserAddr = intent.getStringExtra("hasUserAddr");
		// hasUserAddr is compared with "false" in the address click handler, so a missing extra is
		// replaced to keep that comparison working.
		if (hasUserAddr == null) hasUserAddr = "false";
		
		rl_putong_address = (RelativeLayout) findViewById(R.id.rl_putong_address); 
		rl_neigou_address = (RelativeLayout) findViewById(R.id.rl_neigou_address); 
				
		lv1_data = new ArrayList<HashMap<String,String>>();
		lv1 = (ListView) findViewById(R.id.shopping_cart_listview);
		lv1_adapter = new MyAdapter1(this);		
	
		bt_settle = (Button) findViewById(R.id.bt_settle);
		
		ed_jifen = (EditText) findViewById(R.id.ed_jifen);
		ed_chuzhijin = (EditText) findViewById(R.id.ed_chuzhijin);
		ed_zancunkuan = (EditText) findViewById(R.id.ed_zancunkuan);
		ed_fapiao = (EditText) findViewById(R.id.ed_fapiao);
		
		cb_member = (CheckBox) findViewById(R.id.cb_member);
		cb_jifen = (CheckBox) findViewById(R.id.cb_jifen);
		cb_chuzhijin = (CheckBox) findViewById(R.id.cb_chuzhijin);
		cb_zancunkuan = (CheckBox) findViewById(R.id.cb_zancunkuan);
		cb_lijin = (CheckBox) findViewById(R.id.cb_lijin);
		cb_fapiao = (CheckBox) findViewById(R.id.cb_fapiao);

		settlement_money = (TextView) findViewById(R.id.settlement_money);
		settlement_freight = (TextView) findViewById(R.id.settlement_freight);
		settlement_username = (TextView) findViewById(R.id.settlement_username);
		settlement_address = (TextView) findViewById(R.id.settlement_address);
		settlement_telephone = (TextView) findViewById(R.id.settlement_telephone);
		payment_member = (TextView) findViewById(R.id.Payment_member);
		
		spinner1 = (Spinner) findViewById(R.id.spinner_lijin);
		spinner1.setPrompt("礼金选择");
		spinner2 = (Spinner) findViewById(R.id.spinner_neigou_address);
		spinner2.setPrompt("内购地址选择");
		
		// Tapping the ordinary address opens the address list. isEdit is "true" while no address
		// is known yet, and buy_products and the from marker are passed along.
		rl_putong_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map = new HashMap<String, String>();
				if (hasUserAddr.equals("false"))
					map.put("isEdit", "true");
				else
					map.put("isEdit", "false");
				
				map.put("from", "ShoppingCartSettleActivity");
				map.put("buy_products", buy_products);
				BaseIntentUtil.intentSysDefault(ShoppingCartSettleActivity.this,AddressListActivity.class, map);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lists are rebuilt on every resume, including a return from the address list, because
		// getSettleData only appends to them.
		list1 = new ArrayList<MyListItem>(); 
		list2 = new ArrayList<MyListItem>(); 
		lv1.setAdapter(null);// 列表在新数据填好后由handler重新设置
		lv1_data = new ArrayList<HashMap<String,String>>();
		setInitData();
	}
	
	/**
	 * Returns 1 unless the server fetch runs and either fails or finds no address. The "activity"
	 * path always leaves the result at 1. Any other non-empty method value leaves the address
	 * fields unchanged and also returns 1.
	 */
	public int getAddressData(){
		int nResult = 1;
		if (get_putong_address_method == null || get_putong_address_method.equals("")){
			try{
				String theUrl = "https://m.shop.example/appHome/address";
				HashMap<String, String> theParams = new HashMap<String, String>();
				theParams.put("userid", Constans.userId);
				String json = HttpUtil.doPost(theUrl,theParams,"utf-8");
				Log.i(" getAddressData json==========", ""+json);
				JSONObject root = new JSONObject(json);
				String success =root.getString("success");			
				if(success!=null&&success.equals("true")){
					JSONArray addressArray=root.getJSONArray("result");
					if (addressArray != null && addressArray.length() > 0){
						// Only the first address in the result array is used.
						JSONObject address=(JSONObject)addressArray.opt(0);				
						region_id = address.getString("region_id");
						consignee = address.getString("consignee");
						phone_mob = address.getString("phone_mob");
						phone_tel = address.getString("phone_tel");
						region_name = address.getString("region_name");
						region_address = address.getString("region_address");
						zipcode = address.getString("zipcode");
						hasUserAddr = "true";
					}else
						nResult = 0;	
				}else
					nResult = 0;
			}catch(Exception ex){ nResult = 0;}			
		}
		
		if (get_putong_address_method!=null && get_putong_address_method.equals("activity")){
			// address_info must hold at least seven '#'-separated fields in the order region_id,
			// consignee, phone_mob, region_name, region_address, phone_tel, zipcode. Note that
			// phone_tel comes after the address parts.
			String[] arr_address_info = address_info.split("#"); 
			region_id = arr_address_info[0];
			consignee = arr_address_info[1];
			phone_mob = arr_address_info[2];
			region_name = arr_address_info[3];
			region_address = arr_address_info[4];
			phone_tel = arr_address_info[5];
			zipcode = arr_address_info[6];
			hasUserAddr = "true";
		}
				
		return nResult;
	}
	
	/**
	 * Runs on a worker thread. It fills the totals, balances and is_neigou, then appends lijin
	 * items to list1, products to lv1_data and neigou addresses to list2. It returns 1 on success
	 * and 0 when success is not "true" or any field is missing or malformed; after a mid-way
	 * failure the lists may be partly filled.
	 */
	public int getSettleData() {
		int nResult = 1;
		try {	
			String theUrl = "https://m.shop.example/appOrder/input";
			HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", Constans.userId);
			theParams.put("buy_products", buy_products);
			String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
			Log.i("getSettleData json====", "===" + json);
			JSONObject root = new JSONObject(json);
			String success =root.getString("success");	
			root.getString("message");	
			if(success!=null&&success.equals("true")){
				
				JSONObject result = root.getJSONObject("result");
				sum_price = result.getString("sum_price");
				shipping_fee = result.getString("shipping_fee");
				jifen = result.getString("jifen");
				chuzhijin = result.getString("chuzhijin");
				zancunkuan = result.getString("zancunkuan");
				// setInitData reads is_neigou right after this method returns to decide whether to
				// load an address, so it has to be set here.
				is_neigou = result.getString("is_neigou");
					
				JSONArray lijinArray = result.getJSONArray("lijin");	
				for(int i=0;i<lijinArray.length();i++){
					JSONObject lijinItem=(JSONObject)lijinArray.opt(i);
					MyListItem myListItem = new MyListItem();
					myListItem.setPcode(lijinItem.getString("id"));
					myListItem.setName(lijinItem.getString("amount"));
					list1.add(myListItem);
				}	
				
				JSONArray productArray = result.getJSONArray("products");
				for(int i=0;i<productArray.length();i++){
					JSONObject productItem=(JSONObject)productArray.opt(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("cart_id", productItem.getString("cart_id"));
					item.put("product_id", productItem.getString("product_id"));
					item.put("product_name", productItem.getString("product_name"));
					item.put("product_price", productItem.getString("product_price"));
					item.put("product_jifen", productItem.getString("product_jifen"));
					item.put("product_spec", productItem.getString("product_spec"));
					item.put("quantity", productItem.getString("quantity"));
					item.put("thumb_url", productItem.getString("thumb_url"));
					lv1_data.add(item);
				}
				
				// Each entry overwrites payment, so only the last payment_name reaches
				// payment_member.
				JSONArray paymentArray = result.getJSONArray("payment");	
				for(int i=0;i<paymentArray.length();i++){
					JSONObject paymentItem=(JSONObject)paymentArray.opt(i);
					paymentItem.getString("payment_id");
					paymentItem.getString("payment_code");
					payment = paymentItem.getString("payment_name");
				}
				
				JSONArray neigouArray = result.getJSONArray("neigou_address");	
				for(int i=0;i<neigouArray.length();i++){
					JSONObject neigouItem=(JSONObject)neigouArray.opt(i);
					MyListItem myListItem = new MyListItem();
					myListItem.setPcode(neigouItem.getString("id"));
					myListItem.setName(neigouItem.getString("address"));
					list2.add(myListItem);
				}	
				
			}else{
				nResult = 0;
			}
		
		} catch (Exception ex) {
			nResult = 0;
			ex.printStackTrace();
		}
		
		return nResult;
	}
	
	/**
	 * Without a network only a toast is shown, and the lists stay empty from the reset in
	 * onResume.
	 */
	public void setInitData() {			
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
				
		if(isNetConnectioned){		
			pb.setVisibility(View.VISIBLE); 
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					// getSettleData must finish first, because the is_neigou value it sets decides
					// whether the address is loaded.
					msg.arg1 = getSettleData();
					if (is_neigou.equals("0"))
						msg.arg2 = getAddressData();
					handler.sendMessage(msg);
				}
			}).start();			
		}
		else{
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}	
	}
	
	/**
	 * Selects the first lijin item by default and keeps code1/name1 in step with the spinner. On
	 * an empty list a placeholder with code and name "0" is added, so lijin "0" is submitted when
	 * nothing came back.
	 */
	public void initSpinner1(List<MyListItem> list) {				
		MyListItem theSelItem;
		
		if(list!=null && list.size()>0){
			theSelItem = list1.get(0);
			code1=theSelItem.getPcode();
			name1=theSelItem.getName();
		}else{
			code1 = "0";
			name1 = "0";
			theSelItem = new MyListItem(code1, name1);
			list.add(theSelItem);
		}
		
		adapter1 = new MySpinnerAdapter(this, list);
		spinner1.setAdapter(adapter1);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list1.get(position);						
				code1=theSelItem.getPcode();
				name1=theSelItem.getName();
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}

		});
		
		// The touch and focus listeners only force the spinner visible; returning false lets the
		// spinner still open normally.
		spinner1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.VISIBLE);
				return false;
			}
		});
		
		spinner1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				v.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Works like initSpinner1 but for neigou addresses: code2 becomes neigou_address_id on submit,
	 * and it is "0" when no address came back.
	 */
	public void initSpinner2(List<MyListItem> list) {				
		MyListItem theSelItem;
		
		if(list!=null && list.size()>0){
			theSelItem = list2.get(0);
			code2=theSelItem.getPcode();
			name2=theSelItem.getName();
		}else{
			code2 = "0";
			name2 = "0";
			theSelItem = new MyListItem(code2, name2);
			list.add(theSelItem);
		}
		
		adapter2 = new MySpinnerAdapter(this, list);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.setVisibility(View.VISIBLE);
				MyListItem theSelItem = list2.get(position);						
				code2=theSelItem.getPcode();
				name2=theSelItem.getName();
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}

		});
		
		spinner2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.setVisibility(View.VISIBLE);
				return false;
			}
		});
		
		spinner2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				v.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Checks run in order and stop at the first problem: payment choice, then each ticked balance
	 * against the amount last loaded, then, for neigou orders, whether chuzhijin plus zancunkuan
	 * covers sum_price. Only after all of them pass is the order posted on a worker thread.
	 */
	public void onClick_SettleConfirm(View v) {
		if(!cb_member.isChecked()){
			Utility.showToast(mContext, "请选择支付方式!", Toast.LENGTH_SHORT);
			return;
		}
			
		String submit_jifen, submit_chuzhijin, submit_zancunkuan;
		String submit_fapiao_name, submit_fapiao_yn, submit_neigou_address_id, submit_lijin; 
		
		try {
			if (cb_jifen.isChecked()){
				submit_jifen = ed_jifen.getText().toString();
				if (submit_jifen.equals(""))
					submit_jifen = "0.0";
				else{
					// E.g. available jifen "100" and an entry of "150": 150 > 100, so a toast is
					// shown, the field is reset to 100 and nothing is sent. A non-numeric entry
					// ends in the NumberFormatException catch below.
					if (Float.parseFloat(submit_jifen) > Float.parseFloat(jifen)){
						Utility.showToast(mContext, "超出可用积分范围!", Toast.LENGTH_SHORT);
						ed_jifen.setText(jifen);
						return;
					}
				}
			}else
				submit_jifen = "0.0";
		
			if (cb_chuzhijin.isChecked()){
				submit_chuzhijin = ed_chuzhijin.getText().toString();
				if (submit_chuzhijin.equals(""))
					submit_chuzhijin = "0.0";
				else{
					if (Float.parseFloat(submit_chuzhijin) > Float.parseFloat(chuzhijin)){
						Utility.showToast(mContext, "超出可用储值金范围!", Toast.LENGTH_SHORT);
						ed_chuzhijin.setText(chuzhijin);
						return;
					}
				}
			}else
				submit_chuzhijin = "0.0";
		
			if (cb_zancunkuan.isChecked()){
				submit_zancunkuan = ed_zancunkuan.getText().toString();
				if (submit_zancunkuan.equals(""))
					submit_zancunkuan = "0";
				else{
					if (Float.parseFloat(submit_zancunkuan) > Float.parseFloat(zancunkuan)){
						Utility.showToast(mContext, "超出可用暂存款范围!", Toast.LENGTH_SHORT);
						ed_zancunkuan.setText(zancunkuan);
						return;
					}
				}
			}else
				submit_zancunkuan = "0.0";
		} catch (NumberFormatException e) {
			Utility.showToast(mContext, "请输入正确的金额!", Toast.LENGTH_SHORT);
			return;
		}
		
		// An unticked lijin sends an empty string rather than "0".
		if (cb_lijin.isChecked())		
			submit_lijin = this.code1;
		else
			submit_lijin = "";
		
		if (cb_fapiao.isChecked()){	
			submit_fapiao_yn = "1";
			submit_fapiao_name = ed_fapiao.getText().toString();
		}else{
			submit_fapiao_yn = "0";
			submit_fapiao_name = "";
		}
		
		if (is_neigou.equals("1"))
			submit_neigou_address_id = this.code2;
		else
			submit_neigou_address_id = "";
		
		// Neigou orders must be fully covered by chuzhijin and zancunkuan. E.g. sum_price 200 with
		// 120 + 50 = 170 is refused, while 150 + 50 = 200 passes because only num1 > num2 blocks.
		if (is_neigou.equals("1")){
			float num1 = Float.parseFloat(sum_price);
			float num2 = Float.parseFloat(submit_chuzhijin) + Float.parseFloat(submit_zancunkuan);			
			if (num1 > num2){
				Utility.showToast(mContext, "储值金+暂存款的金额不够, 请去网站支付!", Toast.LENGTH_SHORT);
				return;
			}
		}
		
		Log.i("Constans.SETTLE_CONFIRM_URL===========","https://m.shop.example/appOrder/confirm");			
		try {			
			final String theUrl = "https://m.shop.example/appOrder/confirm";
			final HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("app_type", Constans.app_type);
			theParams.put("userid", Constans.userId);
			theParams.put("buy_products", buy_products);
			theParams.put("consignee", consignee);
			theParams.put("region_id", region_id);
			theParams.put("region_name", region_name);
			theParams.put("region_address", region_address);
			theParams.put("phone_tel", phone_tel);
			theParams.put("phone_mob", phone_mob);
			theParams.put("zipcode", zipcode);
			theParams.put("chuzhijin", submit_chuzhijin);
			theParams.put("zancunkuan", submit_zancunkuan);
			theParams.put("jifen", submit_jifen);
			theParams.put("lijin", submit_lijin);
			theParams.put("fapiao_yn", submit_fapiao_yn);
			theParams.put("fapiao_name", submit_fapiao_name);
			theParams.put("neigou_address_id", submit_neigou_address_id);
			
			// The button stays disabled until the handler's what 1 branch enables it again.
			pb.setVisibility(View.VISIBLE);
			bt_settle.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					try {
						String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
						Log.i("json====", "===" + json);
						JSONObject root = new JSONObject(json);
						String success =root.getString("success");	
						msg.obj =root.getString("message");	
						
						// On success the cart count is refreshed before the message is sent, so
						// Constans.cart_count is current when the order details open. Any
						// exception leaves arg1 at 0 and shows the network text instead.
						if(success!=null&&success.equals("true")){
							msg.getData().putString("order_id", root.getString("result"));
							Constans.cart_count = getUserCartCount();
							msg.arg1 = 1;
						}
					} catch (Exception ex) {
						msg.obj = "网络连接不可用, 请检查网络设置！";
						ex.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		            

	}

	/**
	 * A blocking call made from the confirm thread. It returns 0 when the request fails or success
	 * is not "true", so a failure looks the same as an empty cart.
	 */
	public int getUserCartCount(){
		int count = 0;
		try{	
			String theUrl = "https://m.shop.example/appOrder/cartSize";
			HashMap<String, String> theParams = new HashMap<String, String>();
			theParams.put("userid", Constans.userId);
			String json = HttpUtil.doPost(theUrl,theParams,"utf-8");
			JSONObject root = new JSONObject(json);
			String success =root.getString("success");
			root.getString("message");
			if(success!=null&&success.equals("true"))
				count = root.getInt("result");	
			
		}catch(Exception ex){}	
		return count;		
	}
	
	/**
	 * Reads the activity's lv1_data on every call, so the list replaced in onResume takes effect
	 * once the handler sets the adapter again.
	 */
	public class MyAdapter1 extends BaseAdapter {

		private Activity activity;
		private LayoutInflater mInflater; 
		private int selectItem = -1;
		public ImageLoader imageLoader;
        
		public MyAdapter1(Activity a) {
			activity = a;
			mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader=new ImageLoader(activity.getApplicationContext());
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
		
		public void setSelectItem(int selectItem) {  
	        this.selectItem = selectItem;  
	    }  
		
		/**
		 * Inflates a new row on every call without reusing convertView. The holder only groups
		 * this row's views while they are filled from the product map at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi;
			ViewHolder1 holder = new ViewHolder1();
			vi = mInflater.inflate(R.layout.shoppingcart_settle_list_item, null);
			holder.product_id = (TextView)vi.findViewById(R.id.product_id); 
			holder.product_name = (TextView)vi.findViewById(R.id.product_name); 
			holder.product_price = (TextView)vi.findViewById(R.id.product_price); 
			holder.product_jifen = (TextView)vi.findViewById(R.id.product_jifen); 
			holder.product_spec = (TextView)vi.findViewById(R.id.product_spec); 
			holder.product_num = (TextView)vi.findViewById(R.id.product_num); 
			holder.thumb_url = (ImageView)vi.findViewById(R.id.thumb_url); 
		    
			holder.product_id.setText(lv1_data.get(position).get("product_id"));
			holder.product_name.setText(lv1_data.get(position).get("product_name"));
			holder.product_price.setText("家有价: ￥"+lv1_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: "+lv1_data.get(position).get("product_jifen"));
			holder.product_spec.setText("款式/颜色: "+lv1_data.get(position).get("product_spec"));
			holder.product_num.setText("数量: "+lv1_data.get(position).get("quantity"));

			// The thumbnail is loaded through the adapter's ImageLoader using the row's thumb_url
			// string.
			imageLoader.DisplayImage(lv1_data.get(position).get("thumb_url"),holder.thumb_url);

			return vi;
		}
	}
	

	/**
	 * Groups the views of one product row; getView creates and fills a new one for each row it
	 * builds.
	 */
	static class ViewHolder1 {
		TextView product_id;
		TextView product_name;
		TextView product_price;
		TextView product_jifen;
		TextView product_spec;
		TextView product_num;
		ImageView thumb_url;
	}


}
