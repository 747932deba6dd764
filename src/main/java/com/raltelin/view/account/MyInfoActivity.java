/*
 * Shows the signed-in user's profile from the shared preference file that LoginActivity writes,
 * appending each value to the label text the layout already has. It rebuilds the "#"-joined string
 * the same way LoginActivity does, except without grade, and picks fields by index. Its cart
 * badge, cart icon and bottom bar send the user to HomeTabHostActivity with a "selTabIndex" extra,
 * as the login screen does.
 */
package com.raltelin.view.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.util.BaseIntentUtil;
import com.raltelin.view.HomeTabHostActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * @类名： MyInfoActivity.java
 */
public class MyInfoActivity extends Activity{
	private Context mContext;
	/**
	 * Shared by all the navigation listeners; each tap overwrites "selTabIndex" before starting
	 * HomeTabHostActivity.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	private RadioGroup bottom_btn_bar;
	private ImageButton ib_point_cur;
	private TextView pop_textview;
	private String sharedPreferenceName ;
	private int mode=Context.MODE_PRIVATE;
	private SharedPreferences preferences=null;
	private SharedPreferences.Editor editor=null;
	private TextView tv_userid;
	private TextView tv_userrealname;
	private TextView tv_sex;
	private TextView tv_birthday;
	private TextView tv_tel;
	private TextView tv_mail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myinfo);
		mContext = MyInfoActivity.this;
		pop_textview = (TextView) findViewById(R.id.pop_textview);
		// Shows the cart count stored globally at the last login.
		pop_textview.setText(String.valueOf(Constans.cart_count));
		pop_textview.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyInfoActivity.this, HomeTabHostActivity.class,map);
			}
		});
		
        ib_point_cur= (ImageButton) findViewById(R.id.ib_point_cur);
        ib_point_cur.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				map.put("selTabIndex", "3");
				BaseIntentUtil.intentSysDefault(MyInfoActivity.this, HomeTabHostActivity.class,map);
			}
		});
        
        bottom_btn_bar = (RadioGroup) findViewById(R.id.bottom_btn_bar);
        bottom_btn_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				 int radioButtonId = group.getCheckedRadioButtonId();
				 // The tab is chosen by label text; a label that matches nothing leaves the
				 // previous "selTabIndex" in the map.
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
				 	BaseIntentUtil.intentSysDefault(MyInfoActivity.this,HomeTabHostActivity.class, map);
			 	}	  
       });	
        
        tv_userid = (TextView) findViewById(R.id.tv_userid);
        tv_userrealname = (TextView) findViewById(R.id.tv_userrealname);
        tv_sex  = (TextView) findViewById(R.id.tv_sex);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_tel = (TextView) findViewById(R.id.tv_tel);
        tv_mail = (TextView) findViewById(R.id.tv_mail);
        // Must come before getPreference, which reads through preferences.
        initPreferences();
        String remInfo = getPreference();
        // getPreference returns null only when reading a key throws; otherwise it always starts
        // with the flag, so this never sees an empty string.
        if(remInfo !=null && !remInfo.equals("")){
       	    // keep trailing empty fields so every index exists
       	    String[] remInfoArr = remInfo.split("#", -1);
       	    // Indexes follow getPreference's order: 1 userId, 3 real name, 4 email, 5 mobile, 6
       	    // sex, 7 birthday; the password at index 2 is not shown. If "remember" was unchecked
       	    // at login, every value is empty, and "false#######" splits into eight elements, so
       	    // each label keeps only its own text.
       	    tv_userid.setText(tv_userid.getText().toString()+remInfoArr[1]);
       	    tv_userrealname.setText(tv_userrealname.getText().toString()+remInfoArr[3]);
       	    tv_sex.setText(tv_sex.getText().toString()+remInfoArr[6]);
       	    tv_birthday.setText(tv_birthday.getText().toString()+remInfoArr[7]);
       	    tv_tel.setText(tv_tel.getText().toString()+remInfoArr[5]);
       	    tv_mail.setText(tv_mail.getText().toString()+remInfoArr[4]);
        }	
	}
	
	/**
	  * @描述：   初始化SharedPreferences
	  */
	@SuppressWarnings("deprecation")
	public void initPreferences(){
		sharedPreferenceName = Constans.sharedPreferenceName;
		preferences=getSharedPreferences(sharedPreferenceName,mode);
		editor=preferences.edit();			
	}
	
	/**
	  * @描述：  取数据
	  * @返回值： String
	  */
	public String getPreference(){	
		// Builds the same layout as LoginActivity but stops at birthday: eight fields and seven
		// separators. A key holding a different type makes getBoolean or getString throw, which
		// returns null here.
		StringBuffer remInfoBuff = new StringBuffer("");
		try{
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
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		return remInfoBuff.toString();
	}
}
