/*
 * Runs the login screen: it checks the network and the form, then posts the account and MD5-hashed
 * password from a background thread and sends the outcome to a main-thread Handler, which closes
 * the progress dialog and shows a toast. On success it stores the profile in SharedPreferences (or
 * blanks it if "remember" is unchecked), sets the global login state in Constans and fetches the
 * cart count. On start it refills the form from the same preferences. Bottom-bar and cart-icon
 * taps open HomeTabHostActivity with a "selTabIndex" extra.
 */
package com.raltelin.view.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.MobileUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.HomeTabHostActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客户登陆
 * @类名： LoginActivity.java
 */
public class LoginActivity extends Activity{
	private ImageButton ib_point_cur;
	private Context mContext;
	private String callerActivity;
	private EditText login_edit_account;//用户名
	private EditText login_edit_pwd;//用户密码
	private CheckBox login_cb_savepwd;//是否记住账号及密码复选框
	/**
	 * Both are set on the login worker thread, and getUserCartCount reads userId afterwards on
	 * that same thread, so the order of those steps matters.
	 */
	private String userId;
	private String userPwd;
	private ProgressDialog pd ;	
	/**
	 * Carries "selTabIndex" to HomeTabHostActivity and is shared by all the listeners;
	 * onClick_AccActivate and onClick_Register replace it with a fresh empty map, so tab taps
	 * after that write into the new map.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	private RadioGroup bottom_btn_bar;
	private TextView pop_textview;
	
	/**
	 * Values for Message.what, sent from the worker thread and switched on in mHandler.
	 */
	private static final int LOGIN_FAIL=0;//登陆失败
	private static final int LOGIN_SUCCESS=1;//登陆成功
	private static final int LOGIN_ERROR=2; //登陆异常
	private int mode=Context.MODE_PRIVATE;
	private String sharedPreferenceName ;
	/**
	 * Stays null until initPreferences runs, so getPreference and savePreference must not be
	 * called before it.
	 */
	private SharedPreferences preferences=null;
	private SharedPreferences.Editor editor=null;
	
	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread and can touch views for the worker thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			// Runs before the switch, so every outcome closes the dialog that onClick_Login
			// showed.
			pd.dismiss();
            switch(msg.what){
            case LOGIN_FAIL:{	                	
            	// For failures, obj holds the server's "message" text.
            	Utility.showToast(mContext,msg.obj.toString(), Toast.LENGTH_SHORT);	 
            	break;
            }case LOGIN_SUCCESS:{	                	
            	Utility.showToast(mContext, "登录成功!", Toast.LENGTH_SHORT);
            	// Closes the login screen, so the user returns to the screen below it in the back
            	// stack.
            	finish();
            	break;
            }case LOGIN_ERROR:{
                // On this path obj is never set, so a fixed text is shown.
                Utility.showToast(mContext, "传输错误,请稍后再试...", Toast.LENGTH_SHORT);
                break;
            }
        }
    }
  };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		mContext = LoginActivity.this;
		callerActivity = getIntent().getStringExtra("activity");
		
		pd = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so the login button cannot be pressed again
        // while a request runs; only mHandler closes it.
        pd.setCancelable(false);//点击进度条以外的区域，进度条不会消失 
        pd.setTitle("家有购物");
        pd.setMessage("正在登录,请稍候...");
        pd.setIcon(R.drawable.ic_launcher);
        
        login_edit_account= (EditText) findViewById(R.id.login_edit_account);
        login_edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
        login_cb_savepwd = (CheckBox) findViewById(R.id.login_cb_savepwd);
		pop_textview = (TextView) findViewById(R.id.pop_textview);	
		// The badge shows the cart count saved at the last successful login.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Index 3 is the same value the bottom bar uses for its cart button.
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(LoginActivity.this, HomeTabHostActivity.class,map);
			}
		});
		
        ib_point_cur= (ImageButton) findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(LoginActivity.this, HomeTabHostActivity.class,map);
			}
		});
        
        bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
        bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				 // The tab index comes from matching the button's label text. If no label matches,
				 // the map keeps whatever "selTabIndex" an earlier tap put in it.
				 int radioButtonId = group.getCheckedRadioButtonId();
				 RadioButton rb = (RadioButton) findViewById(radioButtonId);
				 	if(rb.getText().equals("首页")){
				 		map.put("selTabIndex", "0");
				 	}else if(rb.getText().equals("商品分类")){
				 		map.put("selTabIndex", "1");
				 	}else if(rb.getText().equals("TV购物")){
				 		map.put("selTabIndex", "2");
				 	}else if(rb.getText().equals("购物车")){
				 		map.put("selTabIndex", "3");
				 	}else if(rb.getText().equals("我的家有")){
				 		map.put("selTabIndex", "4");
				 	}
				 	BaseIntentUtil.intentSysDefault(LoginActivity.this,HomeTabHostActivity.class, map);
			 	}	  
       });	
        
        // Must run before getPreference so that preferences is not null.
        initPreferences();
        String remInfo = getPreference();
        // getPreference always starts with "true" or "false", so this check always passes here.
        if(remInfo !=null && !remInfo.equals("")){
        	 // split without a limit drops trailing empty strings, so "false########" becomes just
        	 // ["false"]; indexes 1 and 2 are only read when the flag is true.
        	 String[] remInfoArr = remInfo.split("#");
        	 try{
        	 // parseBoolean never throws; it returns true only for "true" in any letter case.
        	 boolean b = Boolean.parseBoolean(remInfoArr[0]);
        	 if(b){
                 login_cb_savepwd.setChecked(true);
                 login_edit_account.setText(remInfoArr[1]);
                 login_edit_pwd.setText(remInfoArr[2]);
        	 }else{
        		 login_cb_savepwd.setChecked(false);
        	 }
        	 }catch(Exception e){
        		 login_edit_account.setText("");
                 login_edit_pwd.setText("");
                 login_cb_savepwd.setChecked(false);
        	 }
        }
	}

	/**
	 * @方法名： onClick_AccActivate
	 * @描述： 执行账户激活
	 * @参数：@param v
	 * @返回值： void
	 */
	public void onClick_AccActivate(View v){
		v.setBackgroundResource(R.drawable.login_default_selector);
		// Activation is started with an empty map, so no tab index is passed.
		map= new HashMap<String,String>();
    	BaseIntentUtil.intentSysDefault(this,ActivateActivity.class, map);
	}
	
	/**
	 * @方法名： onClick_Register
	 * @描述： 执行账户注册
	 * @参数：@param v
	 * @返回值： void
	 */
	public void onClick_Register(View v){
		v.setBackgroundResource(R.drawable.login_default_selector);
		map= new HashMap<String,String>();
		BaseIntentUtil.intentSysDefault(this,RegisterActivity.class, map);
	}
	
	public void onClick_Login(View v){
		// No connection stops the login before validation and before the dialog is shown.
		if(!MobileUtil.haveNetworkConnection(mContext)){
    		Utility.showToast(mContext,"网络连接异常, 请检查网络设置!", Toast.LENGTH_SHORT);
    		return;
    	}
    	if(validateParams()){
    		 pd.show();
             new Thread(){
                 public void run(){
                     // Obtained outside the try so the catch can send the same Message with
                     // LOGIN_ERROR.
                     Message msg = mHandler.obtainMessage();
                     
                     try{
                    	 userId = login_edit_account.getText().toString();
                    	 userPwd = login_edit_pwd.getText().toString();
                    	 
                    	 String theUrl = "https://m.shop.example/appUser/login/";
                    	 // The server receives only the hash under "pw"; the same hash is kept in
                    	 // Constans.userMd5Pwd below.
                    	 String Md5Pwd = Utility.MD5(userPwd);
                    	 HashMap<String,String> theParams = new HashMap<String, String>();
                    	 theParams.put("userid", userId);
                    	 theParams.put("pw",Md5Pwd);                    	 
                    	 
                    	 // doPost blocks until the server answers, which is why this runs off the
                    	 // UI thread. A missing "success" or "message" key makes getString throw,
                    	 // which leads to LOGIN_ERROR.
                    	 String json = HttpUtil.doPost(theUrl, theParams, "utf-8");Log.i("json============",json);
                    	 JSONObject obj1 = new JSONObject(json);
                    	 String success = obj1.getString("success");
                    	 String message = obj1.getString("message");                    	 
                    	 
                    	 // Only the exact text "true" counts as success; any other value goes to
                    	 // LOGIN_FAIL with the server's message.
                    	 if(success!=null&&success.equals("true")){
                        	// All eight profile fields are read before anything is saved, so a
                        	// missing key throws before the preferences or Constans change.
                        	JSONObject obj2 = obj1.getJSONObject("userInfo");
                        	UserInfo userInfo = new UserInfo();
                        	userInfo.setUserId(userId);
                        	userInfo.setUserpwd(userPwd);
                        	userInfo.setUserrealname(obj2.getString("username"));
                        	userInfo.setBirthday(obj2.getString("birthday"));
                        	userInfo.setEmail(obj2.getString("email"));
                        	userInfo.setMobile(obj2.getString("mobile"));
                        	userInfo.setSex(obj2.getString("sex"));
                        	userInfo.setGrade(obj2.getString("grade"));
                        	
                        	// The checkbox decides whether the profile is stored or blanked.
                        	savePreference(userInfo);
                        	Constans.isLogin = true;
                        	Constans.userId = userId;
                        	Constans.userMd5Pwd = Md5Pwd;
                        	Constans.userGrade = obj2.getString("grade");
                        	// A second blocking request on this same thread. It needs userId set
                        	// above and yields 0 if it fails.
                        	Constans.cart_count = getUserCartCount();
                        	msg.what=LOGIN_SUCCESS;
                    		msg.obj="登录成功!";
                        }else{
                        	// A rejected login also clears any earlier logged-in state.
                        	Constans.isLogin = false;
                        	msg.what=LOGIN_FAIL;
                    		msg.obj=message;
                        }
                    	 
                    	 mHandler.sendMessage(msg);
                     }catch(Exception ex){
                    	 ex.printStackTrace();
                    	 // obj is left unset; the handler shows a fixed message for this code.
                    	 msg.what = LOGIN_ERROR;
                    	 mHandler.sendMessage(msg);
                     }
                 }
             }.start();
    	}     
	}
	
	/**
	  * @方法名： validateParams
	  * @描述： 验证参数是否合法
	  * @参数：@return
	  * @返回值： boolean
	  */
	public boolean validateParams(){
		boolean flag = true;
		
		// Only empty strings are rejected, so a field holding only spaces passes.
		if(login_edit_account.getText().toString().equals("")||login_edit_pwd.getText().toString().equals("")){
			flag = false;
			Utility.showToast(mContext,"登陆信息填写不完整!", Toast.LENGTH_SHORT);
		}
		return flag;
	}
	
	/**
	 * @描述： 查询购物车数量
	 * @返回值： int
	 */
	public int getUserCartCount(){
		// Stays 0 when the request throws, when "success" is not "true", or when "result" is
		// missing; every exception is swallowed.
		int count = 0;
		try{
    		String theUrl = "https://m.shop.example/appOrder/cartSize";
       	    HashMap<String,String> theParams = new HashMap<String, String>();
       	    theParams.put("userid", userId);                    	 
       	    
       	    String json = HttpUtil.doPost(theUrl, theParams, "utf-8");
       	    JSONObject obj1 = new JSONObject(json);
       	    String success = obj1.getString("success");
       	    String message = obj1.getString("message"); 
       	    
       	    if(success!=null&&success.equals("true")){
       	        count = obj1.getInt("result");	   
       	    }
    	}catch(Exception ex){
    	};  
    	return count;
	}

	/**
	  * @描述：   初始化SharedPreferences
	  */
	@SuppressWarnings("deprecation")
	public void initPreferences(){
		sharedPreferenceName = Constans.sharedPreferenceName;
		// MyInfoActivity opens this same preference file, so the data saved here is what it shows.
		preferences=getSharedPreferences(sharedPreferenceName,mode);
		editor=preferences.edit();			
	}
	
	/**
	  * @描述：  取数据
	  * @返回值： String
	  */
	public String getPreference(){	
		// Joins the fields with "#" in a fixed order that readers index into: 0 flag, 1 userId, 2
		// userPwd, 3 real name, 4 email, 5 mobile, 6 sex, 7 birthday, 8 grade. For example, a
		// remembered user with no grade gives "true#u1#pw#Name#e#m#s#b#".
		StringBuffer remInfoBuff = new StringBuffer("");
		remInfoBuff.append(preferences.getBoolean("remberMe", false));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userId", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userPwd", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userRealName", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userEmail", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userMobile", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userSex", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("userBirthday", ""));
		remInfoBuff.append("#");
		remInfoBuff.append(preferences.getString("grade", ""));
		return remInfoBuff.toString();
	}
	
	/**
	  * @描述： 保存偏好设置
	  * @参数：@param userInfo
	  * @返回值： void
	  */
	public void savePreference(UserInfo userInfo){	
		// Checked writes all eight fields plus the flag. Unchecked overwrites them with empty
		// strings, so the form and MyInfoActivity later show nothing.
		if(login_cb_savepwd.isChecked()){		
			editor.putString("userId", userInfo.getUserId());
			editor.putString("userPwd", userInfo.getUserpwd());
			editor.putString("userRealName",userInfo.getUserrealname());
			editor.putString("userEmail", userInfo.getEmail());
			editor.putString("userMobile", userInfo.getMobile());
			editor.putString("userSex", userInfo.getSex());
			editor.putString("userBirthday", userInfo.getBirthday());	
			editor.putString("grade", userInfo.getGrade());
			Log.i("userInfo.getBirthday()","===="+userInfo.getBirthday());
			editor.putBoolean("remberMe", true);
		}else{
			editor.putString("userId", "");
			editor.putString("userPwd", "");
			editor.putString("userRealName", "");
			editor.putString("userEmail", "");
			editor.putString("userMobile", "");
			editor.putString("userSex", "");
			editor.putString("userBirthday", "");	
			editor.putString("grade", "");
			editor.putBoolean("remberMe", false);
		}
		// commit writes at once and blocks; here it runs on the login worker thread.
		editor.commit();				   
	}
	/**
	 * A plain holder for the profile, filled only in onClick_Login and passed to savePreference.
	 */
	public class UserInfo
	implements Serializable
	{
		private String userId;
		private String userpwd;
		private String sex;
		private String birthday;
		private String mobile;
		private String email;
		private String userrealname;
		private String grade;

		public String getGrade()
		{
			return this.grade;
		}

		public void setGrade(String grade)
		{
			this.grade = grade;
		}

		public String getUserId()
		{
			return this.userId;
		}

		public void setUserId(String userId)
		{
			this.userId = userId;
		}

		public String getUserpwd()
		{
			return this.userpwd;
		}

		public void setUserpwd(String userpwd)
		{
			this.userpwd = userpwd;
		}

		public String getSex()
		{
			return this.sex;
		}

		public void setSex(String sex)
		{
			this.sex = sex;
		}

		public String getBirthday()
		{
			return this.birthday;
		}

		public void setBirthday(String birthday)
		{
			this.birthday = birthday;
		}

		public String getMobile()
		{
			return this.mobile;
		}

		public void setMobile(String mobile)
		{
			this.mobile = mobile;
		}

		public String getEmail()
		{
			return this.email;
		}

		public void setEmail(String email)
		{
			this.email = email;
		}

		public String getUserrealname()
		{
			return this.userrealname;
		}

		public void setUserrealname(String userrealname)
		{
			this.userrealname = userrealname;
		}
	}
}
