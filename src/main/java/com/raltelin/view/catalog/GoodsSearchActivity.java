package com.raltelin.view.catalog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品搜索: 按关键字分页搜索商品, 滑到底部加载下一页; 从首页语音按钮进入时(isVoice)先进行语音识别.
 */
public class GoodsSearchActivity extends Activity {

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	private Context mContext;
	private EditText search_et;
	private Button search_btn;
	private ProgressBar pb;
	private ListView lv;//商品列表
	private MyAdapter1 lv_adapter = null;
	private ArrayList<HashMap<String, String>> lv_data = new ArrayList<HashMap<String, String>>();
	private String search_key = "";
	private int nPage = 1; // 当前要显示第几页，初始值为1
	private int nSearch = 0; // 第几次搜索; 之前搜索的请求结果不再追加
	private boolean isLastRow = false;//是否已滑到最后一行
	private String success;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_search);
		mContext = this;

		pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);

		lv = (ListView) findViewById(R.id.goods_searh_list);
		lv.setOnScrollListener(scrollListener);
		lv_adapter = new MyAdapter1(this);
		lv.setAdapter(lv_adapter);
		lv.setOnItemClickListener(new ListViewItemOnClickListener());

		search_et = (EditText) findViewById(R.id.search_et);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(search_et.getText().toString());
			}
		});

		//语音搜索
		if (getIntent().getBooleanExtra("isVoice", false)) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出您要搜索的商品");
			try {
				startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				Utility.showToast(mContext, "未找到语音识别程序, 请输入搜索关键字", Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0) {
				search_et.setText(matches.get(0));
				search(matches.get(0));
			}
		}
	}

	/**新的搜索: 清空列表, 从第一页开始**/
	private void search(String keyword) {
		if (keyword.trim().equals("")) {
			Utility.showToast(mContext, "请输入搜索关键字", Toast.LENGTH_SHORT);
			return;
		}
		search_key = keyword.trim();
		nSearch++;
		lv_data = new ArrayList<HashMap<String, String>>();
		lv_adapter.notifyDataSetChanged();
		nPage = 1;
		pb.setVisibility(View.VISIBLE);
		setListData();
	}

	/**整理列表数据**/
	public void setListData() {
		boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (isNetConnectioned) {
			final int search = nSearch;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = search;
					msg.obj = getList();
					handler.sendMessage(msg);
				}
			}).start();
		} else {
			pb.setVisibility(View.GONE);
			Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
		}
	}

	/**拉取列表数据**/
	private ArrayList<HashMap<String, String>> getList() {
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, Object> theParams = new HashMap<String, Object>();
			theParams.put("keyword", search_key);
			theParams.put("page", nPage);
			String json = HttpUtil.doPost(Constans.GOODS_SEARCH_URL, theParams, "utf-8");
			JSONObject result = new JSONObject(json);

			success = result.getString("success");
			if (success != null && success.equals("true")) {
				JSONArray ary1 = result.getJSONArray("result");
				JSONObject goodsItem;
				for (int i = 0; i < ary1.length(); i++) {
					goodsItem = (JSONObject) ary1.opt(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("code", goodsItem.getString("code"));
					item.put("name", goodsItem.getString("name"));
					item.put("product_price", goodsItem.getString("product_price"));
					item.put("product_jifen", goodsItem.getString("product_jifen"));
					item.put("thumb_url", goodsItem.getString("thumb_url"));
					itemsList.add(item);
				}
			}
		} catch (Exception e) {
		}
		return itemsList;
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.arg1 != nSearch) {
					break; // 之前搜索的结果
				}
				ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
				//追加列表数据
				lv_data.addAll(itemsList);
				lv_adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
				break;
			}
		}
	};

	class ListViewItemOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, String> hMap = lv_data.get(position);

			Map<String, String> map = new HashMap<String, String>();
			map.put("code", hMap.get("code"));
			map.put("name", hMap.get("name"));
			map.put("product_price", hMap.get("product_price"));

			BaseIntentUtil.intentSysDefault(GoodsSearchActivity.this, GoodsDetailTabActivity.class, map);
		}
	}

	/**滑到底部加载更多数据**/
	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			} else {
				isLastRow = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
				if (MobileUtil.haveNetworkConnection(mContext)) {
					pb.setVisibility(View.VISIBLE);
					nPage = nPage + 1;
					setListData();
				}
			}
		}
	};

	public class MyAdapter1 extends BaseAdapter {
		public ImageLoader imageLoader;
		private LayoutInflater mInflater;
		private Activity activity;

		public MyAdapter1(Activity activity) {
			this.activity = activity;
			this.mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(this.activity.getApplicationContext());
		}

		@Override
		public int getCount() {
			return lv_data.size();
		}

		@Override
		public Object getItem(int position) {
			return lv_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.goods_search_list_item, null);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.product_price = (TextView) convertView.findViewById(R.id.product_price);
				holder.product_jifen = (TextView) convertView.findViewById(R.id.product_jifen);
				holder.thumb_url = (ImageView) convertView.findViewById(R.id.thumb_url);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			holder.code.setText(lv_data.get(position).get("code"));
			holder.name.setText(lv_data.get(position).get("name"));
			holder.product_price.setText("家有价: ￥" + lv_data.get(position).get("product_price"));
			holder.product_jifen.setText("积分: " + lv_data.get(position).get("product_jifen"));
			imageLoader.DisplayImage(lv_data.get(position).get("thumb_url"), holder.thumb_url);
			return convertView;
		}
	}

	static class ViewHolder1 {
		ImageView thumb_url;
		TextView code;
		TextView name;
		TextView product_jifen;
		TextView product_price;
	}
}
