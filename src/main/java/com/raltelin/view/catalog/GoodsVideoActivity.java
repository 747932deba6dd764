/*
 * Shows a product's video on one screen. onCreate reads the product fields from the Intent, fills
 * the labels and wires the cart and bottom-bar buttons to the home tab host. It then fetches the
 * video URL on a background thread. The URL arrives on handler, which sets up the player listeners
 * and calls playvideo. playvideo plays a complete local cache, plays a non-network path directly,
 * or starts a thread that downloads into the cache file and signals mHandler to start or restart
 * playback. The thread and the UI share readSize, mediaLength, isready, iserror, errorCnt and
 * isExit.
 */
package com.raltelin.view.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.ui.MyVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoodsVideoActivity extends Activity {
	/**
	 * Shared by the cart and bottom-bar listeners, which add selTabIndex and pass the whole map
	 * on, so keys put earlier stay in it; the back-key and name-click paths replace it with a
	 * fresh map first.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private String code;//商城编码
	private String name;//商城名称
	private String product_price;//商品价格
	private String video_url = null;//视频url
	
	private ImageButton ib_point_cur;//购物车
	private TextView pop_textview;
	private RadioGroup bottom_btn_bar;
	private FrameLayout l_tab_bottom_bar_common;
	private ScrollView scrollview1;
	private TextView tv_video_goods_name_tv;
	private TextView tv_video_goods_code;//编号
	private TextView tv_video_goods_price;//价格
	private RelativeLayout video_view_layout;//视频布局
	private ImageButton video_imgbtn_playback;//视频播放
	private ImageButton video_imgbtn_fullscreen;//全屏
	/**
	 * Compared with the string "true"; when set, the fullscreen toggles finish this screen and
	 * launch another activity instead of changing this window.
	 */
	private String underDetailTab;//button "video" in goodsdetail tab activity
	private boolean isFullScreen=false;
	private RelativeLayout rl_title_bar;//title bar
	private boolean isHideTitleBar=false;
	private boolean isHideBottomBar=false;
	
	private Context mContext=this;
	private TextView tvcache;
	private Boolean isNetConnectioned=false;
	/**
	 * Volatile because the download thread sets it and reads it while mHandler also sets it on the
	 * UI thread; once true, the download loop switches from the first-play threshold to the update
	 * threshold.
	 */
	private volatile boolean isready = false;
	/**
	 * Set by the player's error listener and cleared by mHandler only when a CACHE_VIDEO_UPDATE or
	 * CACHE_VIDEO_END message reloads the growing local file.
	 */
	private boolean iserror = false;
	/**
	 * Every player error raises the bytes needed between update messages, since the threshold is
	 * CACHE_BUFF * (errorCnt + 1).
	 */
	private int errorCnt = 0;
	/**
	 * Saved in milliseconds on each status tick while playing, used by onPrepared to seek after a
	 * reload, and reset to 0 on completion.
	 */
	private int curPosition = 0;//记录中途暂停的时间
	/**
	 * Set in onDestroy; the download loop checks it before each read and the status tick stops
	 * rescheduling itself.
	 */
	private volatile boolean isExit = false;//页面已关闭, 停止下载和刷新

	/**
	 * Both handlers use this value with different meanings: on handler the message carries the
	 * fetched URL, on mHandler it is the once-a-second status tick.
	 */
	private static final int VIDEO_STATE_UPDATE  = 0x0000;
	/**
	 * Both sizes are in bytes: 150 * 1024 = 153600 between update messages, and 30 * 1024 = 30720
	 * before the first play. After two errors an update is sent only every 460800 bytes.
	 */
	private static final int CACHE_BUFF = 150 * 1024;
	private static final int READY_BUFF = 30 * 1024;

	private static final int CACHE_VIDEO_READY = 1;
	private static final int CACHE_VIDEO_UPDATE = 2;
	private static final int CACHE_VIDEO_END =3;

	/**
	 * A null URL, the literal text "null" or an empty string only shows a no-video message.
	 * Otherwise initVideoView must run before playvideo, because it sets remoteUrl and localUrl,
	 * which playvideo reads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIDEO_STATE_UPDATE: {
				video_url =(String)msg.obj;
				Log.i("================","==========="+video_url);
				if (video_url == null||video_url.equals("null")||video_url.equals("")) {
					tvcache.setText("暂无视频信息");
				} else {
					try {
						initVideoView();
						playvideo();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			}
		}
	};
	
	private MyVideoView mVideoView;//视频播放器
	private RelativeLayout progress_indicator;//progress dialog
	private String remoteUrl;// 远程视频路径
	private String localUrl;// 本地视频路径
	private long mediaLength = 0;
	private long readSize = 0;
	/**
	 * Created on the UI thread, so messages sent from the download thread run here and can touch
	 * views. The UPDATE and END cases restart only a player that an error paused, pointing it
	 * again at the local file that has grown since.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CACHE_VIDEO_READY:
				isready = true;
				mVideoView.setVideoPath(localUrl);
				mVideoView.start();
				break;
			case CACHE_VIDEO_UPDATE:
				if (iserror) {
					mVideoView.setVideoPath(localUrl);
					mVideoView.start();
					iserror = false;
				}
				break;
			case CACHE_VIDEO_END:
				if (iserror) {
					mVideoView.setVideoPath(localUrl);
					mVideoView.start();
					iserror = false;
				}
				break;
			case VIDEO_STATE_UPDATE: {
				// Cached percentage of the full size, for example 512000 of 2048000 bytes gives
				// "25.00%".
				String str = String.format("已缓存: [%.2f%%]", readSize * 100.0 / mediaLength * 1.0);
				if (mVideoView.isPlaying() == true) {
					curPosition = mVideoView.getCurrentPosition();
					int total = mVideoView.getDuration();						
					// A duration of 0 is replaced by 1 only for the percentage; the time text uses
					// curPosition alone.
					if (total == 0)// 避免除0的错误
						total = 1;
					// Splits milliseconds into hours, minutes and seconds, for example 3725000 ms
					// gives 01:02:05.
					str += String.format(" 播放: %02d:%02d:%02d [%.2f%%]", curPosition / 1000 / 3600,
							curPosition / 1000 / 60 % 60, curPosition / 1000 % 60, curPosition * 100.0
									/ total * 1.0);
				}
				tvcache.setText(str);
				// The tick reschedules itself every second. The download thread sends the first
				// tick once the content length is known, and onDestroy removes any pending one.
				if (!isExit) {
					sendEmptyMessageDelayed(VIDEO_STATE_UPDATE, 1000);
				}
			}
				break;
			}
			super.handleMessage(msg);

		}
	};

	//keydown to BACK
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In fullscreen under the detail tab, back finishes this screen, reopens the detail tab on
		// its video tab, and still passes the key to super. In-place fullscreen restores portrait
		// and both bars and returns false, so back does not leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFullScreen){
				isFullScreen = false;
				if(underDetailTab != null && underDetailTab.equals("true")) {
					finish();
					map = new HashMap<String, String>();
					map.put("code", code);
					map.put("name", name);
					map.put("product_price", product_price);
					map.put("showtab", "video");
					BaseIntentUtil.intentSysDefault(this,GoodsDetailTabActivity.class,map);
				} else {
					// 退出全屏，恢复竖屏显示
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
					rl_title_bar.setVisibility(View.VISIBLE);
					l_tab_bottom_bar_common.setVisibility(View.VISIBLE);
					return false;
				}
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	//点击电话
	public void onClick_Dial(View v){
		// Starts a direct call with ACTION_CALL to a fixed number, without a dialer step in
		// between.
		Uri uri = Uri.parse("tel:400-000-0000");
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_video);
		
		//接收传值
		Intent intent = getIntent();  
        code = intent.getStringExtra("code");
        name = intent.getStringExtra("name");
        product_price = intent.getStringExtra("product_price");
        underDetailTab = intent.getStringExtra("underDetailTab");  
        // A missing boolean extra reads as false, so both bars stay visible by default.
        isHideTitleBar=intent.getBooleanExtra("isHideTitleBar", false);
        isHideBottomBar=intent.getBooleanExtra("isHideBottomBar", false); 
        scrollview1=(ScrollView)findViewById(R.id.scrollview1);
        // While fullscreen, move events are consumed so the scroll view cannot scroll the video
        // out of place; all other events pass through.
        scrollview1.setOnTouchListener(new View.OnTouchListener() {
            @Override 
            public boolean onTouch(View v, MotionEvent event) {
               // 全屏时禁止滚动
               if (event.getAction()==MotionEvent.ACTION_MOVE) {  	
            	   if (isFullScreen) {
            		   return true;
            	   }
               }	  
               return false;
            } 
        });
        //底部标签
        l_tab_bottom_bar_common=(FrameLayout)findViewById(R.id.l_tab_bottom_bar_common);
        //购物车数量更新到pop上
        pop_textview =(TextView)findViewById(R.id.pop_textview);
        // Reads the cart count once at creation, so the badge is not refreshed while this screen
        // stays open.
        pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				map.put("selTabIndex","3");//3  shopping cart
				BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this, HomeTabHostActivity.class, map);						
			}
		});
		//底部购物车
		ib_point_cur =(ImageButton)findViewById(R.id.ib_point_cur);
		ib_point_cur.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				map.put("selTabIndex","3");//3  shopping cart
				BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this, HomeTabHostActivity.class, map);	
			}
		});
		bottom_btn_bar=(RadioGroup)findViewById(R.id.bottom_btn_bar);
		bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {       
	        @Override  
	        public void onCheckedChanged(RadioGroup arg0, int arg1) { 
	        	RadioButton rb = null;
	            // Maps the checked button's label to a tab index from 0 to 4. An unknown label
	            // leaves any earlier selTabIndex in map, and the host is launched either way.
	            int radioButtonId = arg0.getCheckedRadioButtonId();  
	            rb = (RadioButton)findViewById(radioButtonId);
	            if(rb.getText().equals("首页")){
	            	map.put("selTabIndex","0");//0 home page
				}else if(rb.getText().equals("商品分类")){
					map.put("selTabIndex","1");//1 category
				}else if(rb.getText().equals("TV购物")){
					map.put("selTabIndex","2");//2 TV shopping
				}else if(rb.getText().equals("购物车")){
					map.put("selTabIndex","3");//3 shopping cart
				}else if(rb.getText().equals("我的家有")){
					map.put("selTabIndex","4");
				}
	            BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this, HomeTabHostActivity.class, map);
	        }  
	    });
		video_view_layout=(RelativeLayout)findViewById(R.id.video_view_layout);
		//商品
		tv_video_goods_name_tv=(TextView)findViewById(R.id.video_goods_name_tv);
		tv_video_goods_name_tv.setText(name);
		//编号
		tv_video_goods_code=(TextView)findViewById(R.id.tv_video_goods_code);
		tv_video_goods_code.setText("编号:"+code);
		//价格
		tv_video_goods_price=(TextView)findViewById(R.id.tv_video_goods_price);
		tv_video_goods_price.setText("家有价:￥"+product_price);
		//title bar
		rl_title_bar=(RelativeLayout)findViewById(R.id.title_bar);
		//video view
        video_imgbtn_playback=(ImageButton)findViewById(R.id.video_imgbtn_playback);
        video_imgbtn_fullscreen=(ImageButton)findViewById(R.id.video_imgbtn_fullscreen);
		progress_indicator = (RelativeLayout) findViewById(R.id.progress_indicator);
		
		try {
	        WindowManager mWm = getWindowManager();
			// The screen size goes into static fields of MyVideoView, so every instance shares
			// these values.
			int width = mWm.getDefaultDisplay().getWidth();
			int height = mWm.getDefaultDisplay().getHeight();
			mVideoView = (MyVideoView) findViewById(R.id.videoView);
			// 设置视频窗口的大小
			MyVideoView.WIDTH = width;
			MyVideoView.HEIGHT = height;
			// The container gets the fixed portrait height 425 in pixels; the landscape paths use
			// 540.
			video_view_layout.getLayoutParams().height = 425;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		tvcache =(TextView) findViewById(R.id.tvcache);

		//点击商品名
		if(isHideTitleBar){
			rl_title_bar.setVisibility(View.GONE);
		}else{
			tv_video_goods_name_tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					finish();
					map = new HashMap<String, String>();
					map.put("code", code);
					map.put("name", name);
					map.put("product_price", product_price);
					BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this,GoodsDetailTabActivity.class,map);
				}
			
			});
		}
		//是否隐藏数底部坐标
		if(isHideBottomBar){
			l_tab_bottom_bar_common.setVisibility(View.GONE);
		}

		//横屏
		String LANDSCAPE = intent.getStringExtra("LANDSCAPE");
		// The fullscreen button's relaunch sets this extra, so the new instance opens straight in
		// landscape with the bars hidden and the screen kept on.
		if (LANDSCAPE != null && LANDSCAPE.equals("true")) {
			isFullScreen = true;
			rl_title_bar.setVisibility(View.GONE);
			l_tab_bottom_bar_common.setVisibility(View.GONE);
			WindowManager mWm2 = getWindowManager();
			int width2 = mWm2.getDefaultDisplay().getWidth();
			int height2 = mWm2.getDefaultDisplay().getHeight();
			video_view_layout.getLayoutParams().height = 540;
			video_view_layout.requestLayout();
			// 设置视频窗口的大小
			MyVideoView.WIDTH = width2;
			MyVideoView.HEIGHT = height2;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		}
		//播放、暂停
		video_imgbtn_playback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Only null and the text "null" are rejected here. An empty URL passes and reaches
				// the player toggle.
				if(video_url == null||video_url.equals("null") ){
					Utility.showToast(mContext, "抱歉,该商品没有视频!", Toast.LENGTH_SHORT);
				} else {
					// Clears the completion text so the next status tick or user action is not
					// mixed with it.
					if(tvcache.getText().toString().equals("播放完毕!")){
						tvcache.setText("");
					};	
					if (mVideoView.isPlaying()==true) {
						video_imgbtn_playback.setBackgroundResource(R.drawable.btn_puase_blue);
						mVideoView.pause();
					} else {
						video_imgbtn_playback.setBackgroundResource(R.drawable.btn_play_blue);
						mVideoView.start();
					}					
				}
			}
		});
		//全屏
        video_imgbtn_fullscreen.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View arg0) {
	    		// There are four paths: enter or leave fullscreen, either in place or by
	    		// restarting activities when embedded under the detail tab.
	    		if(!isFullScreen){
	    			if(underDetailTab != null && underDetailTab.equals("true")) {
						finish();
						// This local map hides the field, so the field's contents are left alone
						// on this path.
						Map<String, String> map=new HashMap<String, String>();
						map.put("code", code);
						map.put("name", name);
						map.put("product_price", product_price);
						map.put("LANDSCAPE", "true"); 
						map.put("underDetailTab", "true");
						BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this,GoodsVideoActivity.class,map);
					} else {
						isFullScreen = true;
						rl_title_bar.setVisibility(View.GONE);
						l_tab_bottom_bar_common.setVisibility(View.GONE);
						WindowManager mWm2 = getWindowManager();
						int width2 = mWm2.getDefaultDisplay().getWidth();
						int height2 = mWm2.getDefaultDisplay().getHeight();
					    video_view_layout.getLayoutParams().height = 540;
					    video_view_layout.requestLayout();
					    // 设置视频窗口的大小
					    MyVideoView.WIDTH = width2;
					    MyVideoView.HEIGHT = height2;
					    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					    WindowManager.LayoutParams.FLAG_FULLSCREEN);
					    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
					}
	    		} else {
	    			// Same as the back-key path in fullscreen: finish, then reopen the detail tab
	    			// showing its video tab.
	    			if(underDetailTab != null && underDetailTab.equals("true")) {
	    				finish();
		    			map = new HashMap<String, String>();
		    			map.put("code", code);
		    			map.put("name", name);
		    			map.put("product_price", product_price);
						map.put("showtab", "video");
		    			BaseIntentUtil.intentSysDefault(GoodsVideoActivity.this,GoodsDetailTabActivity.class,map);
						
					} else {
						// Undoes the in-place fullscreen: restores the bars, the 425 height, the
						// portrait orientation and the window flags; the keep-screen-on flag added
						// on entry stays set.
						isFullScreen = false;
						WindowManager mWm2 = getWindowManager();
						int width2 = mWm2.getDefaultDisplay().getWidth();
						int height2 = mWm2.getDefaultDisplay().getHeight();
	                    rl_title_bar.setVisibility(View.VISIBLE);
					    l_tab_bottom_bar_common.setVisibility(View.VISIBLE);
					    video_view_layout.getLayoutParams().height = 425;
					    video_view_layout.requestLayout();
					    // 设置视频窗口的大小
					    MyVideoView.WIDTH = width2;
					    MyVideoView.HEIGHT = height2;
					    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
					    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
					}
	    		}
	    	}	    	
	    });
        
        try {
			setVideoPlay();//获取视频url并开始播放
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download loop sees this flag at its next chunk. Removing the pending tick stops the
		// status loop at once.
		isExit = true;
		mHandler.removeMessages(VIDEO_STATE_UPDATE);
	}

	/**
	 * Checks the network first. With no connection it shows only a toast, and no URL or video is
	 * ever loaded for this screen.
	 */
	public void setVideoPlay() {
		try {
			if (MobileUtil.haveNetworkConnection(mContext)) {
				// getVideoUrl makes a blocking HTTP call, so it runs off the UI thread, and its
				// result goes back to handler as VIDEO_STATE_UPDATE.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = VIDEO_STATE_UPDATE;
						msg.obj = getVideoUrl();												
						handler.sendMessage(msg);
					}
				}).start();
			} else {
				Utility.showToast(mContext, "网络连接不可用, 请检查网络设置！", Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Builds the request URL from code and posts an empty form. The JSON must contain success,
	 * message and video_url: any missing key throws, the exception is caught, and "" is returned.
	 */
	private String getVideoUrl() {
		String remoteVideoUrl = "";
		try {	
			String theUrl = "http://m.videoshop.example/app/productVideo/"+code;
			String json = HttpUtil.doPost(theUrl, new HashMap<String, String>(), "utf-8");
			Log.i("video url json============",""+json);
			JSONObject obj1 = new JSONObject(json);
			String success = obj1.getString("success");
			String message = obj1.getString("message");
			String video_url = obj1.getString("video_url");	
			// Returns the URL only when success is the text "true"; otherwise "" comes back and
			// handler shows the no-video message.
			if (success != null && success.equals("true")) {
				 remoteVideoUrl = video_url;;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remoteVideoUrl;
	}
	
	private void initVideoView() {
		try {
			remoteUrl = video_url;
			// getName keeps only the last path segment of "code.mp4", so a code such as "a/b"
			// becomes "b.mp4" inside the cache directory.
			File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/fileCache/RalteLinShopping");
			localUrl = new File(cacheDir, new File(code + ".mp4").getName()).getAbsolutePath();
			//播放控制条 
            mVideoView.setMediaController(new MediaController(this));
            // Hides the progress indicator and seeks to curPosition, so a reload after an error
            // resumes near where playback stopped.
            mVideoView.setOnPreparedListener(new OnPreparedListener(){
            	@Override
	        	public void onPrepared(MediaPlayer mediaplayer) {
            		dismissProgressDialog();
            		mVideoView.seekTo(curPosition);
            		mediaplayer.start();	
	          }
           });
            mVideoView.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mediaplayer) {
					curPosition = 0;
					mVideoView.pause();
					tvcache.setText("播放完毕!");
			  }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call the completion listener. The player is paused until the download loop
            // sends its next UPDATE or END message.
            mVideoView.setOnErrorListener(new OnErrorListener(){
	        	@Override
	        	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
	        		iserror = true;
		            errorCnt++;
		            mVideoView.pause();
		            showProgressDialog();
		            return true;
	        	}
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both helpers post to mHandler because the error listener and the download thread call them,
	 * and view changes must run on the UI thread.
	 */
	private void showProgressDialog() {
		mHandler.post(new Runnable(){			
			@Override
			public void run() {
				progress_indicator.setVisibility(View.VISIBLE);
			}
		});
	}
	private void dismissProgressDialog() {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					progress_indicator.setVisibility(View.GONE);
				}
			});
	
	}
	
    private void playvideo() {
		FileInputStream f = null;
		try {
			// 检测缓存
			try {
				File f2 = new File(localUrl);
				f = new FileInputStream(f2);
				// available() on a file stream gives its remaining bytes. An empty file is
				// deleted. A file is played only if it holds at least 3 MiB by integer division
				// and its ".done" marker exists, so 3040870 bytes gives 2 and is deleted.
				if (0 == f.available()) {
					f2.delete();
				} else if (f.available() / 1024 / 1024 >= 3 && f2.exists() && new File(localUrl + ".done").exists())
				{
					// 缓存文件达到3M且已下载完整时直接播放本地缓存
					Uri uri = Uri.parse(localUrl);
					mVideoView.setMediaController(new MediaController(this));
					mVideoView.setVideoURI(uri);
					mVideoView.start();
					mVideoView.requestFocus();
					return;
				} else {
					// Any other cache file is deleted here, so the download below starts from byte
					// zero and readSize starts at 0.
					f2.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// This runs on the early return as well, so the stream opened for the check is always
			// closed.
			if (null != f) {
				try {
					f.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				f = null;
			}
		}
		
		//检查是否有网络，如果有再去下载，没有网络 则提示
		isNetConnectioned = MobileUtil.haveNetworkConnection(mContext);
		if (!isNetConnectioned) {
			Utility.showToast(mContext, "网络无法连通, 请检查网络设置!", Toast.LENGTH_SHORT);
		} else {
			// 不是网络地址时直接播放
			try {
				// A remoteUrl that is not an http or https URL, such as a local path, is played
				// directly without caching; this check is reached only while a network is
				// available.
				if(!URLUtil.isNetworkUrl(remoteUrl))
				{
					mVideoView.setVideoPath(remoteUrl);
					mVideoView.start();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showProgressDialog();
			// 开启一个线程去下载
			new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						int size = 0;
						URL url = new URL(remoteUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						File localVideoFile = new File(localUrl);
						// Creates the cache directory and an empty file before opening it in
						// append mode.
						if (!localVideoFile.exists()) {
							localVideoFile.getParentFile().mkdirs();
							localVideoFile.createNewFile();
						}

						// The request asks for bytes from readSize onward, and the reported
						// content length covers only that remainder. Adding readSize gives the
						// full size used by the cached percentage.
						readSize = localVideoFile.length();
						fos = new FileOutputStream(localVideoFile, true);
						// 断点续传：多了一个指定从哪里开始下载的信息
						conn.setRequestProperty("User-Agent", "NetFox");
						conn.setRequestProperty("RANGE", "bytes=" + readSize + "-");
						is = conn.getInputStream();
						mediaLength = conn.getContentLength();
						// When the server gives no length, the thread ends without sending any
						// message, so no status ticks start and nothing plays.
						if (mediaLength == -1) {
							return;
						}
						long lastReadSize = 0;// 记录缓存线程中某个时间点读取的字节数大小
						mediaLength += readSize;
						byte[] buf = new byte[1024*4];
						// This first message starts the one-second status loop on mHandler.
						mHandler.sendEmptyMessage(VIDEO_STATE_UPDATE);
						// 先加入30K,足够能播放视频
						while (!isExit && (size = is.read(buf)) != -1) {
							try {
								fos.write(buf, 0, size);// 开始写文件
								readSize += size;
							} catch (Exception e) {
								e.printStackTrace();
								// Rethrows so the outer catch hides the indicator and shows the
								// toast.
								throw e;
							}
							// With 4096-byte reads, the first play starts after 8 reads at 32768
							// bytes, since 7 reads (28672) do not pass 30720. Later, an update
							// goes out each time more than 153600 * (errorCnt + 1) bytes have
							// arrived since the last one.
							if (!isready) {
								// 当无缓冲数据时，只有当30K数据缓冲后才播放视频
								if (readSize - lastReadSize > READY_BUFF) {
									lastReadSize = readSize;
									isready = true;
									mHandler.sendEmptyMessage(CACHE_VIDEO_READY);
								}
							} else {
								if (readSize - lastReadSize > (CACHE_BUFF * (errorCnt + 1))) {
									lastReadSize = readSize;
									mHandler.sendEmptyMessage(CACHE_VIDEO_UPDATE);
								}
							}
						}
						// The marker is written only when the loop ended at end of stream, not
						// when isExit stopped it, while CACHE_VIDEO_END is sent either way.
						if (!isExit) {
							// 标记缓存已下载完整
							new File(localUrl + ".done").createNewFile();
						}
						mHandler.sendEmptyMessage(CACHE_VIDEO_END);
					} catch (Exception e) {
						e.printStackTrace();
						// 下载失败: 关闭进度提示并告知用户
						dismissProgressDialog();
						// Toasts need the UI thread, so the message is posted to mHandler instead
						// of being shown from the download thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Utility.showToast(mContext, "网络无法连通, 请检查网络设置!", Toast.LENGTH_SHORT);
							}
						});
					} finally {
						// Both streams are closed quietly, so a failing close never replaces the
						// original exception.
						if (null != fos) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
						if (null != is) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}).start();
		}
	}
}
