/*
 * Shows a list of televised products fetched as JSON, each row with a thumbnail and a button that
 * opens the product's video screen, while a tap on the row opens its detail screen. onCreate wires
 * the cart badge, the bottom tab bar and the item click listener, then calls setListData. That
 * method checks connectivity and starts a worker thread, which runs getList and posts the rows to
 * the handler as a message with what 0. On the main thread the handler builds MyAdapter1, whose
 * constructor stores the rows in lv1_data, the list that both click paths read by position. The
 * success field written by getList tells the handler whether any answer was read.
 */
package com.raltelin.view.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.catalog.GoodsVideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVWonderfulShowActivity extends Activity {
    
    private ListView lv1;
    private Context mContext;
    private Boolean isNetConnectioned;
    private String theUrl;
    /**
     * Raw success flag from the response. It stays null if the post or the top-level parse fails
     * before the flag is read, and the handler shows the empty notice in that case.
     */
    private String success;
    private TextView pop_textview;
    private TextView activity_empty_img;
    /**
     * Shared by all tab jumps. Every click rewrites its single key selTabIndex before launching
     * the home tab host.
     */
    private Map<String, String> map = new HashMap<String, String>();
    private ProgressBar pb;
    private ImageButton ib_point_cur;
    private RadioGroup bottom_btn_bar;
    /**
     * Assigned by the MyAdapter1 constructor and null until the handler has installed an adapter.
     */
    private ArrayList<HashMap<String, String>> lv1_data = null;
    private MyAdapter1 lv1_adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tv_worderful_show);
        mContext = this; // 获取上下文
        isNetConnectioned = false;
        lv1 = (ListView) findViewById(R.id.lv_tv_worderful_show_list);
        // The listener is attached before any data exists. The list has no items until the handler
        // installs an adapter, and by then lv1_data is set.
        lv1.setOnItemClickListener(new ListViewItemOnClickListener());
        pb = (ProgressBar) findViewById(R.id.weview_progressbar_loading);
        activity_empty_img = (TextView) findViewById(R.id.activity_empty_img);
        pop_textview = (TextView) findViewById(R.id.pop_textview);
        // The cart count is read once here; nothing in this class refreshes the badge.
        pop_textview.setText(String.valueOf(Constans.cart_count));
        pop_textview.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Index 3 is the same value the bottom bar maps its cart label to.
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVWonderfulShowActivity.this,
                        HomeTabHostActivity.class, map);
            }
        });
        ib_point_cur = (ImageButton) findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVWonderfulShowActivity.this,
                        HomeTabHostActivity.class, map);
            }
        });
        bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
        bottom_btn_bar
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's text is compared with five labels and mapped to
                        // indices 0 through 4. If the text matches none, the launch still happens
                        // with whatever selTabIndex the map already holds, or with none at all.
                        int rId = group.getCheckedRadioButtonId();
                        RadioButton rb = (RadioButton) findViewById(rId);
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
                        BaseIntentUtil.intentSysDefault(
                                TVWonderfulShowActivity.this,
                                HomeTabHostActivity.class, map);
                    }
                });
        // The spinner is hidden either by the handler or by the no-network branch.
        pb.setVisibility(View.VISIBLE);
        // getList reads this on the worker thread, so it has to be set before setListData runs.
        theUrl = "http://m.tvshop.example/app/tvShow";
        // This finds the same view as above, so the click listener attached earlier stays in
        // place.
        lv1 = (ListView) this.findViewById(R.id.lv_tv_worderful_show_list);
        lv1_adapter = null;
        setListData();
    }

    public void setListData() {
        boolean isNetConnectioned = false;
        // Checked once. Without a connection no thread starts, the handler never runs and the list
        // keeps no adapter.
        isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
        if (isNetConnectioned) {
            activity_empty_img.setVisibility(View.GONE);
            new Thread(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 0;
                    // getList never returns null, so the handler always receives a list, possibly
                    // empty.
                    msg.obj = getList();
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            pb.setVisibility(View.GONE);
            Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！",
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs on the worker thread and never returns null. Each row holds code, name, product_price,
     * thumb_url and video_url. A failure outside an entry returns the rows gathered so far.
     */
    private ArrayList<HashMap<String, String>> getList() {
        ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
        try {
            String json = HttpUtil.doPost(theUrl,
                    new HashMap<String, String>(), "utf-8");
            JSONObject obj1 = new JSONObject(json);
            // If the key is missing, getString throws, success stays null and the outer catch
            // returns the empty list.
            success = obj1.getString("success");
            if (success != null && success.equals("true")) {
                JSONArray ary1 = obj1.getJSONArray("result");
                for (int i = 0; i < ary1.length(); i++) {
                    // A non-object element fails this cast outside the inner try. The outer catch
                    // then stops the loop and keeps the earlier rows.
                    JSONObject obj2 = (JSONObject) ary1.opt(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    // An entry missing a field is skipped. If 6 results have the 2nd incomplete,
                    // 5 rows are returned.
                    try {
                        item.put("code", obj2.getString("code"));
                        item.put("name", obj2.getString("name"));
                        item.put("product_price",
                                obj2.getString("product_price"));
                        item.put("thumb_url", obj2.getString("thumb_url"));
                        // video_url is stored in each row, but both screens launched from this
                        // list receive only code, name and price.
                        item.put("video_url", obj2.getString("video_url"));
                        itemsList.add(item);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return itemsList;
    }

    class ListViewItemOnClickListener implements
            android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The tapped position indexes lv1_data, the list the adapter was built from.
            HashMap<String, String> hMap = lv1_data.get(position);
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", hMap.get("code"));
            map.put("name", hMap.get("name"));
            map.put("product_price", hMap.get("product_price"));
            // The showtab extra is added only on a row tap; the video button's launch omits it.
            map.put("showtab", "video");
            BaseIntentUtil.intentSysDefault(TVWonderfulShowActivity.this,
                    GoodsDetailTabActivity.class, map);
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    @SuppressWarnings({ "unchecked" })
                    ArrayList<HashMap<String, String>> itemsList = (ArrayList<HashMap<String, String>>) msg.obj;
                    // The constructor also swaps lv1_data to these rows, so both click paths see
                    // the new data.
                    lv1_adapter = new MyAdapter1(TVWonderfulShowActivity.this,
                            itemsList);
                    lv1.setAdapter(lv1_adapter);
                    pb.setVisibility(View.GONE);
                    // No answer was read: the empty view's network notice shows.
                    if (success == null)
                        activity_empty_img.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Binds each row map to the tv_worderful_show_list_item layout, showing code, name and
     * thumbnail and wiring the video button. Rows are read from the outer lv1_data, so the adapter
     * and both click paths share one list.
     */
    public class MyAdapter1 extends BaseAdapter {
        private Activity activity;
        private int selectItem = -1;
        private LayoutInflater mInflater;
        public ImageLoader imageLoader;

        public MyAdapter1(Activity activity,
                ArrayList<HashMap<String, String>> data) {
            this.activity = activity;
            lv1_data = data;
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Built with the application context; getView uses it to load each row's image from
            // thumb_url.
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        @Override
        public int getCount() {
            return lv1_data.size();
        }

        @Override
        public Object getItem(int position) {
            return lv1_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an id follows the row slot, not the product.
            return position;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder1 holder;
            // A recycled row brings its holder in the tag and skips the lookups. A new row
            // inflates the layout and caches its four child views.
            if (convertView == null) {
                holder = new ViewHolder1();
                convertView = mInflater.inflate(R.layout.tv_worderful_show_list_item,
                        null);
                holder.code = (TextView) convertView.findViewById(R.id.code);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.thumb_url = (ImageView) convertView
                        .findViewById(R.id.thumb_url);
                holder.vedio_btn = (Button) convertView.findViewById(R.id.vedio_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }

            // Setting all values in listview
            holder.code.setText(lv1_data.get(position).get("code"));
            holder.name.setText(lv1_data.get(position).get("name"));
            // 商品图片异步加载
            imageLoader.DisplayImage(lv1_data.get(position)
                    .get("thumb_url"), holder.thumb_url);
            // A new listener is set on every bind and captures this call's position. A recycled
            // row's button therefore opens the product that row now shows, not the one it showed
            // before.
            holder.vedio_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video screen receives code, name and price taken from lv1_data at click
                    // time.
                    HashMap<String, String> hMap = lv1_data.get(position);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("code", hMap.get("code"));
                    map.put("name", hMap.get("name"));
                    map.put("product_price", hMap.get("product_price"));
                    BaseIntentUtil.intentSysDefault(
                            TVWonderfulShowActivity.this,
                            GoodsVideoActivity.class, map);
                }
            });
            return convertView;
        }
    }

    /**
     * Child views of one row, kept as its tag so getView can reuse them when the row is recycled.
     */
    static class ViewHolder1 {
        TextView code;
        TextView name;
        ImageView thumb_url;
        Button vedio_btn;
    }

}
