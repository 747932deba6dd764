/*
 * Shows a day's TV shopping schedule for one of two channels and lets the user set reminders on
 * programs that have not started yet. loadData fetches and parses the channel/date XML on a worker
 * thread through getList, then posts the rows to the UI-thread handler. The handler drops results
 * from superseded loads, reloads the reminder flags, binds a new LazyAdapter and scrolls to the
 * program on air. Reminder flags are kept per row index in two maps, one per channel, and saved to
 * matching SharedPreferences files stamped with today's date. They are saved before each channel
 * switch and in onStop.
 */
package com.raltelin.view.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.service.TimeServiceTv1;
import com.raltelin.service.TimeServiceTv2;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.ImageLoader;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.StrUtil;
import com.raltelin.util.Utility;
import com.raltelin.util.XMLParser;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TVGuideActivity extends Activity {

    public static final String TAG = "TVGuideActivity";

    /**
     * Names of the two preference files; each holds a "date" string plus one boolean per row index
     * for that channel's reminders.
     */
    private static final String SHAREDPRE_TV1 = "tv1Alert";
    private static final String SHAREDPRE_TV2 = "tv2Alert";
    /**
     * Tag of each schedule entry in the XML; the child tag names below are read from each entry
     * and reused as the keys of its row map.
     */
    private static final String KEY_ITEM = "tv_guide_list_item";
    private static final String KEY_CODE = "code";
    private static final String KEY_NAME = "name";
    private static final String KEY_PRODUCT_PRICE = "product_price";
    private static final String KEY_PRODUCT_JIFEN = "product_jifen";
    private static final String KEY_THUMB_URL = "thumb_url";
    /**
     * Values look like "10:00~11:00"; both the scroll loop and getView split on "~" and ":", so a
     * value lacking either throws an index exception.
     */
    private static final String KEY_TIME = "time";

    private RadioGroup bottom_btn_bar;
    private ListView list;
    private ProgressBar pb;
    private LazyAdapter adapter;
    /**
     * Replaced by the handler on the UI thread with each current load's result, which may be null
     * or empty; the adapter and click listener index into it by position.
     */
    private ArrayList<HashMap<String, String>> itemsList;
    /**
     * Labels listed in the date dialog; each is compared with today and has "-" removed to form
     * selDate, so they must share today's format.
     */
    private String[] day7;
    private Button btn_sel_tv1;
    private Button btn_sel_tv2;

    private TextView tv_filter;
    private TextView tv_filter_category;
    private AlertDialog ad = null;
    private AlertDialog.Builder adBuilder = null;

    private TextView tv_empty_img;

    /**
     * Holds the reminder checkbox of whichever row getView bound most recently; every such row
     * overwrites it.
     */
    private CheckBox cb;
    /**
     * Maps a row index string ("0", "1", ...) to a Boolean reminder flag for tv1;
     * loadTvAlertFromPref may replace the whole instance with the stored preference map.
     */
    public Map isCheckedsTv1;
    public Map isCheckedsTv2;

    /**
     * Either "tv1" or "tv2"; forms a path segment of the XML URL and picks which flag map and
     * reminder service getView uses.
     */
    private String selTvTable;
    /**
     * The chosen day with every "-" removed; used in the URL and compared with today in the same
     * form to decide whether rows get a live status.
     */
    private String selDate;
    private String today;
    /** Counts the loads started, so only the latest one's list is shown. */
    private int loadCount = 0;

    private Context mContext;

    /**
     * One instance is reused by every navigation listener, each of which overwrites "selTabIndex"
     * before launching the tab host.
     */
    private Map<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //去除窗口标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before content is set, so this call has to stay
        // after requestWindowFeature.
        setContentView(R.layout.activity_tv_guide);
        mContext = this;
        isCheckedsTv1 = new HashMap();
        isCheckedsTv2 = new HashMap();
        // tv1 is the default channel, matching the tv1 button being highlighted and disabled just
        // below.
        selTvTable = "tv1";
        day7 = StrUtil.dateToWeek();
        today = StrUtil.getToday();
        selDate = today.replaceAll("-", "");

        list=(ListView)findViewById(R.id.tv_guide_list);
        pb = (ProgressBar)findViewById(R.id.weview_progressbar_loading);
        tv_empty_img = (TextView)findViewById(R.id.tv_empty_img);
        btn_sel_tv1 = (Button)findViewById(R.id.btn_sel_tv1);
        btn_sel_tv2 = (Button)findViewById(R.id.btn_sel_tv2);
        tv_filter = (TextView)findViewById(R.id.tv_filter);
        tv_filter_category = (TextView)findViewById(R.id.tv_filter_category);

        btn_sel_tv1.setBackgroundResource(R.drawable.tab_btn_selected);
        btn_sel_tv1.setEnabled(false);

        // Today is shown by this label rather than its date text; the dialog restores it when
        // today's entry is picked.
        tv_filter.setText("今日");

        tv_filter_category.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ad is created further down in onCreate, before any click can reach this
                // listener.
                ad.show();
            }
        });
        adBuilder = new AlertDialog.Builder(mContext);
        adBuilder.setTitle("请选择");// 标题
        adBuilder.setIcon(R.drawable.filter_icon);// 图标
        adBuilder.setItems(day7, new DialogInterface.OnClickListener() {// 内容
            public void onClick(DialogInterface dialog, int which) {
                // which indexes day7; both branches strip "-" so selDate has the same compact form
                // for today and other days.
                if(today.equals(day7[which])) {
                    tv_filter.setText("今日");
                    selDate = today.replaceAll("-", "");
                } else{
                    tv_filter.setText(day7[which]);
                    selDate = day7[which].replaceAll("-", "");
                }
                // loadData shows the bar again when online, and hides it when there is no network.
                pb.setVisibility(View.VISIBLE);
                loadData();
                ad.cancel();
            }
        });
        ad = adBuilder.create();

        //当前订单(购物车)
        pop_textview = (TextView) findViewById(R.id.pop_textview);
        // The cart count is read once at creation; nothing in this class refreshes it later.
        pop_textview.setText(String.valueOf(Constans.cart_count));
        pop_textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index 3 is the same tab the bottom bar maps "购物车" to, so the badge and the cart
                // button open the cart tab.
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVGuideActivity.this, HomeTabHostActivity.class, map);
            }
        });
        ib_point_cur = (ImageButton)this.findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                map.put("selTabIndex", "3");
                BaseIntentUtil.intentSysDefault(TVGuideActivity.this, HomeTabHostActivity.class, map);
            }
        });

        //底部栏
        bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
        bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                //根据ID获取RadioButton的实例
                RadioButton rb = (RadioButton) TVGuideActivity.this.findViewById(radioButtonId);
                //根据选中项设置要跳转的标签页
                if (rb.getText().equals("首页"))
                    map.put("selTabIndex", "0");
                else if(rb.getText().equals("商品分类"))
                    map.put("selTabIndex", "1");
                else if(rb.getText().equals("TV购物"))
                    map.put("selTabIndex", "2");
                else if(rb.getText().equals("购物车"))
                    map.put("selTabIndex", "3");
                else if(rb.getText().equals("我的家有"))
                    map.put("selTabIndex", "4");
                BaseIntentUtil.intentSysDefault(TVGuideActivity.this, HomeTabHostActivity.class, map);
            }
        });

        // The list click listener is attached after this call, which is harmless: the result
        // arrives as a message that the UI thread handles only after onCreate returns.
        loadData();
        list.setOnItemClickListener(new ListViewItemOnClickListener());
    }

    /**通过 handler 取得 itemsList 并在Activity中显示这个 list 内容*/
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // 0 is the only message code sent, from loadData's worker thread.
            switch (msg.what) {
                case 0://异步线程取得的数据
                    // A list from an earlier load, for a channel or date since left, is dropped.
                    if(msg.arg1 != loadCount){
                        break;
                    }
                    // obj is null when getList failed to fetch or parse the XML.
                    itemsList = (ArrayList<HashMap<String, String>>)msg.obj;
                    if(null != itemsList && itemsList.size() != 0){
                        // Flags are reloaded before the adapter exists so getView reads flags
                        // sized to this list; on a new day, rows "0" to size-1 each get false.
                        loadTvAlertFromPref();
                        adapter = new LazyAdapter(TVGuideActivity.this);
                        list.setAdapter(adapter);
                        tv_empty_img.setVisibility(View.INVISIBLE);

                        /**将数据滚动到正在播出节目的位置*/
                        for(int i = 0; i < itemsList.size(); i++){
                            String[] times = itemsList.get(i).get(KEY_TIME).split("~");//"10:00~11:00";
                            String startTimeStr = times[0];
                            String endTimeStr = times[1];
                            String[] startTimes = startTimeStr.split(":");
                            String[] endTimes = endTimeStr.split(":");
                            String startHoursStr = startTimes[0];
                            String startMinStr = startTimes[1];
                            String endHoursStr = endTimes[0];
                            String endMinStr = endTimes[1];
                            Date startDate = new Date();
                            startDate.setHours(Integer.parseInt(startHoursStr));
                            startDate.setMinutes(Integer.parseInt(startMinStr));
                            startDate.setSeconds(0);
                            Date endDate = new Date();
                            endDate.setHours(Integer.parseInt(endHoursStr));
                            endDate.setMinutes(Integer.parseInt(endMinStr));
                            endDate.setSeconds(0);
                            Date nowDate = new Date();

                            // Both comparisons are strict, so a row is not selected at the exact
                            // instant of its start or end.
                            if(nowDate.after(startDate) && nowDate.before(endDate)){
                                list.setSelection(i);
                            }
                        }
                    }
                    else{
                        // The rows of the earlier list go too, so its adapter is not asked for them.
                        list.setAdapter(null);
                        Utility.showToast(mContext, "该日期下没有电视节目表！", Toast.LENGTH_SHORT);
                        tv_empty_img.setVisibility(View.VISIBLE);
                    }
                    // Only the current load hides the bar; stale messages break out above and
                    // leave it as it is.
                    pb.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void loadData(){
        // Without a connection no thread starts and loadCount stays unchanged, so the list from
        // the last load stays on screen.
        boolean isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
        if(isNetConnectioned){
            pb.setVisibility(View.VISIBLE);
            // Each load carries its own number. If tv1 is loading as load 1 and the user switches
            // to tv2, the new load is 2 and loadCount becomes 2, so load 1's message is dropped
            // whichever arrives first.
            final int load = ++loadCount;
            //启动一个新的异步线程，调用网络接口获取接口返回信息
            new Thread(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = load;
                    // getList reads selTvTable and selDate when this thread runs, not when
                    // loadData was called.
                    msg.obj = getList() ;
                    handler.sendMessage(msg);
                }
            }).start();
        }
        else{
            pb.setVisibility(View.GONE);
            Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
        }
    }

    public void onClick_sel_tv1(View v){
        //在切换电视台之前记录闹钟勾选信息
        saveTvAlert2Pref();
        btn_sel_tv1.setBackgroundResource(R.drawable.tab_btn_selected);
        btn_sel_tv2.setBackgroundResource(R.drawable.tab_btn);
        selTvTable = "tv1";
        // Disabling the active channel's button keeps the user from reloading the channel already
        // shown.
        btn_sel_tv1.setEnabled(false);
        btn_sel_tv2.setEnabled(true);
        pb.setVisibility(View.VISIBLE);//显示异步线程进度
        loadData();
    }

    public void onClick_sel_tv2(View v){
        //在切换电视台之前记录闹钟勾选信息
        saveTvAlert2Pref();
        btn_sel_tv1.setBackgroundResource(R.drawable.tab_btn);
        btn_sel_tv2.setBackgroundResource(R.drawable.tab_btn_selected);
        selTvTable = "tv2";
        btn_sel_tv1.setEnabled(true);
        btn_sel_tv2.setEnabled(false);
        pb.setVisibility(View.VISIBLE);//显示异步线程进度
        loadData();
    }

    /** 将XML中的数据解析出来放到List中工能于显示 */
    private ArrayList<HashMap<String, String>> getList() {
        // This runs on the worker thread started in loadData and fills a list of its own; the
        // handler stores it in itemsList on the UI thread.
        ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
        XMLParser parser = new XMLParser();
        // The URL is built from the channel and the compact date, for example "tv2" and the chosen
        // day yield a ".../tv2/<day>.xml" path.
        String xml = XMLParser.getXmlFromUrl("http://m.tvshop.example/app/tvTable/" + selTvTable + "/" + selDate + ".xml");
        // 取得根元素
        try{
            // Any exception here, from an unparseable or missing document for example, makes the
            // method return null, which the handler treats like an empty schedule.
            Element root = parser.getDomElement(xml).getDocumentElement();
            // 得到所有来自TVGuideActivity.KEY_ITEM下的节点的集合
            NodeList nl = root.getElementsByTagName(KEY_ITEM);
            // Each entry yields one map holding all six fields, stored as getValue returns them.
            for (int i = 0; i < nl.getLength(); i++) {
                // 创建新HashMap
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                map.put(KEY_CODE, parser.getValue(e, KEY_CODE));
                map.put(KEY_TIME, parser.getValue(e, KEY_TIME));
                map.put(KEY_NAME, parser.getValue(e, KEY_NAME));
                map.put(KEY_PRODUCT_PRICE, parser.getValue(e, KEY_PRODUCT_PRICE));
                map.put(KEY_PRODUCT_JIFEN, parser.getValue(e, KEY_PRODUCT_JIFEN));
                map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));
                itemsList.add(map);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        return itemsList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A non-null list means a load has finished, so flags saved in onStop are read back on
        // return to this screen; the adapter itself is not rebuilt here.
        if(itemsList != null){
            loadTvAlertFromPref();
        }
    }

    @Override
    protected void onStop() {
        // Both channels' flags are written, whichever channel is on screen.
        saveTvAlert2Pref();
        super.onStop();
    }

    private void saveTvAlert2Pref(){
        SharedPreferences sp1 = getSharedPreferences(SHAREDPRE_TV1, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sp1.edit();
        // The stamp lets loadTvAlertFromPref discard flags saved on an earlier day; it is taken
        // fresh rather than from the today field.
        editor1.putString("date", StrUtil.getToday());
        for (Iterator iterator1 = isCheckedsTv1.keySet().iterator(); iterator1.hasNext();) {
            final String key1 = (String)iterator1.next();
            // Every value must be a Boolean; getView and loadTvAlertFromPref only ever store
            // booleans in these maps.
            editor1.putBoolean(key1, (Boolean)isCheckedsTv1.get(key1));
        }
        // The editor is not cleared first, so keys already in the file and absent from the map
        // keep their stored values.
        editor1.commit();

        SharedPreferences sp2 = getSharedPreferences(SHAREDPRE_TV2, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = sp2.edit();
        editor2.putString("date", StrUtil.getToday());
        for (Iterator iterator2 = isCheckedsTv2.keySet().iterator(); iterator2.hasNext();) {
            final String key2 = (String)iterator2.next();
            editor2.putBoolean(key2, (Boolean)isCheckedsTv2.get(key2));
        }
        editor2.commit();
    }

    private void loadTvAlertFromPref(){
        SharedPreferences sp1 = getSharedPreferences(SHAREDPRE_TV1, Context.MODE_PRIVATE);
        String datePre1 = sp1.getString("date", "");//得到存储的日期
        String dateNow1 = StrUtil.getToday();//获取当前日期
        // Never saved, or saved on another day: each row index of the current list is set to
        // false, and any other keys in the map are kept. With 12 rows, keys "0" to "11" become
        // false.
        if(("".equals(datePre1)) || (!datePre1.equals(dateNow1))){//不相同
            for(int i = 0; i < itemsList.size(); i++){
                isCheckedsTv1.put(String.valueOf(i), false);
            }
        }else {//是相同的
            // Same day: the map is replaced by the stored entries minus "date", so it holds
            // exactly the row indexes saved earlier.
            Map prefMap1 = sp1.getAll();
            prefMap1.remove("date");
            isCheckedsTv1 = prefMap1;
        }

        // tv2 is checked independently, so both maps are refreshed whichever channel is showing.
        SharedPreferences sp2 = getSharedPreferences(SHAREDPRE_TV2, Context.MODE_PRIVATE);
        String datePre2 = sp2.getString("date", "");//得到存储的日期
        String dateNow2 = StrUtil.getToday();//获取当前日期
        if(("".equals(datePre2)) || (!datePre2.equals(dateNow2))){//不相同
            for(int i = 0; i < itemsList.size(); i++){
                isCheckedsTv2.put(String.valueOf(i), false);
            }
        }else {//是相同的
            Map prefMap2 = sp2.getAll();
            prefMap2.remove("date");
            isCheckedsTv2 = prefMap2;
        }
    }


    /**
     * Reads the activity's itemsList field directly instead of keeping its own copy; the handler
     * builds a new adapter for each non-empty load.
     */
    class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater=null;
        public ImageLoader imageLoader;

        public LazyAdapter(Activity owner) {
            activity = owner;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new ImageLoader is made per adapter, built on the application context.
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }

        public int getCount() {
            // The size is read from the field at call time; the handler unbinds the adapter for an
            // empty result before this could be reached.
            return itemsList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the row map; the click listener reads itemsList by
            // position instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so visibility and checkbox listeners set
            // below never carry over from another position.
            View vi = inflater.inflate(R.layout.tv_guide_list_item, null);

            TextView time = (TextView) vi.findViewById(R.id.time);
            TextView code = (TextView) vi.findViewById(R.id.code);
            TextView name = (TextView) vi.findViewById(R.id.name);
            TextView product_price = (TextView) vi.findViewById(R.id.product_price);
            TextView product_jifen = (TextView) vi.findViewById(R.id.product_jifen);
            ImageView thumb_image = (ImageView) vi.findViewById(R.id.thumb_url);

            HashMap<String, String> itemHM = itemsList.get(position);

            /**Setting all values in ListView*/
            String timeStr = itemHM.get(KEY_TIME);
            String codeStr = itemHM.get(KEY_CODE);
            final String nameStr = itemHM.get(KEY_NAME);
            code.setText(codeStr);
            time.setText(timeStr);
            name.setText(nameStr);
            product_price.setText("家有价: ￥" + itemHM.get(KEY_PRODUCT_PRICE));
            product_jifen.setText("积分: " + itemHM.get(KEY_PRODUCT_JIFEN));
            imageLoader.DisplayImage(itemHM.get(KEY_THUMB_URL), thumb_image);

            // Parsed the same way as in the scroll loop; the parts are final so the checkbox
            // listeners can read the start hour and minute.
            final String[] times = timeStr.split("~");//"10:00~11:00";
            String startTimeStr = times[0];
            String endTimeStr = times[1];
            String[] startTimes = startTimeStr.split(":");
            String[] endTimes = endTimeStr.split(":");
            final String startHoursStr = startTimes[0];
            final String startMinStr = startTimes[1];
            final String endHoursStr = endTimes[0];
            final String endMinStr = endTimes[1];
            Date startDate = new Date();
            startDate.setHours(Integer.parseInt(startHoursStr));
            startDate.setMinutes(Integer.parseInt(startMinStr));
            startDate.setSeconds(0);
            Date endDate = new Date();
            endDate.setHours(Integer.parseInt(endHoursStr));
            endDate.setMinutes(Integer.parseInt(endMinStr));
            endDate.setSeconds(0);

            LinearLayout llComplete = (LinearLayout)vi.findViewById(R.id.ll_tv_complete);
            LinearLayout llPlaying = (LinearLayout)vi.findViewById(R.id.ll_tv_playing);
            LinearLayout llAlert = (LinearLayout)vi.findViewById(R.id.ll_tv_alert);

            Date nowDate = new Date();
            String nowDateStr = StrUtil.getToday();
            // On any day other than today, every row shows the completed layout, whatever its
            // time.
            if(!nowDateStr.replace("-", "").equals(selDate)){
                llComplete.setVisibility(View.VISIBLE);
            }
            else{
                // On today's schedule the current time picks one layout. For a "10:00~11:00" row,
                // 09:59 shows the reminder, 10:30 shows playing and 11:01 shows complete; at an
                // exact boundary none of the three is made visible.
                if(nowDate.before(startDate)){
                    llAlert.setVisibility(View.VISIBLE);
                    // Stored in the activity field, which each bound row overwrites.
                    TVGuideActivity.this.cb = (CheckBox)vi.findViewById(R.id.cb_tv_alert);

                    if("tv1".equals(selTvTable)){
                        if(null == isCheckedsTv1){
                            cb.setChecked(false);//初始化
                        }else {
                            // A missing index key counts as unchecked. The state is restored
                            // before the listener is attached, so restoring does not start the
                            // service.
                            Boolean checked = (Boolean)isCheckedsTv1.get(String.valueOf(position));
                            cb.setChecked(checked != null && checked);
                        }
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Records the flag by row index, then tells TimeServiceTv1 whether
                                // the reminder is on, with the start hour, minute and program
                                // name; no date is passed.
                                isCheckedsTv1.put(String.valueOf(position), isChecked);
                                //启动服务
                                Intent mServiceIntent1 = new Intent(TVGuideActivity.this.mContext, TimeServiceTv1.class);
                                mServiceIntent1.putExtra("isChecked", isChecked);
                                mServiceIntent1.putExtra("hour", Integer.parseInt(startHoursStr));
                                mServiceIntent1.putExtra("minute", Integer.parseInt(startMinStr));
                                mServiceIntent1.putExtra("name", nameStr);
                                TVGuideActivity.this.mContext.startService(mServiceIntent1);
                            }
                        });
                    }
                    else{
                        if(null == isCheckedsTv2){
                            cb.setChecked(false);//初始化
                        }else {
                            Boolean checked = (Boolean)isCheckedsTv2.get(String.valueOf(position));
                            cb.setChecked(checked != null && checked);
                        }
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Same as the tv1 branch, but the flag goes to the tv2 map and the
                                // request to TimeServiceTv2.
                                isCheckedsTv2.put(String.valueOf(position), isChecked);
                                //启动服务
                                Intent mServiceIntent2 = new Intent(TVGuideActivity.this.mContext, TimeServiceTv2.class);
                                mServiceIntent2.putExtra("isChecked", isChecked);
                                mServiceIntent2.putExtra("hour", Integer.parseInt(startHoursStr));
                                mServiceIntent2.putExtra("minute", Integer.parseInt(startMinStr));
                                mServiceIntent2.putExtra("name", nameStr);
                                TVGuideActivity.this.mContext.startService(mServiceIntent2);
                            }
                        });
                    }
                }
                else if(nowDate.after(startDate) && nowDate.before(endDate)){
                    llPlaying.setVisibility(View.VISIBLE);
                }
                else if(nowDate.after(endDate)){
                    llComplete.setVisibility(View.VISIBLE);
                }
            }

            return vi;
        }
    }

    /**
     * Opens the goods detail screen for the tapped row, passing its code, name and price with
     * "showtab" set to "video".
     */
    class ListViewItemOnClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes itemsList, the list the current adapter was built on.
            HashMap<String, String> hMap = itemsList.get(position);
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", hMap.get(KEY_CODE));
            map.put("name", hMap.get(KEY_NAME));
            map.put("product_price", hMap.get(KEY_PRODUCT_PRICE));
            map.put("showtab", "video");
            BaseIntentUtil.intentSysDefault(TVGuideActivity.this, GoodsDetailTabActivity.class, map);

            Log.i(TAG, "----->OnClick------"+ hMap.get(KEY_CODE));
        }
    }

    /**
     * Cart count badge, filled in onCreate from Constans.cart_count; clicking it opens tab index
     * 3.
     */
    private TextView pop_textview;   //购物车商品数量
    /**
     * Cart button; it opens the same tab as the badge.
     */
    private ImageButton ib_point_cur;

}
