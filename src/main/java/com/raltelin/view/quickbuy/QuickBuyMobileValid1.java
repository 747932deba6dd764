/*
 * First step of phone verification: reads the typed number and checks its format. It then asks the
 * server to send an SMS code on a background thread. Without waiting for that request, it stores
 * the number on the product and hands the product to QuickBuyMobileValid2.
 */
package com.raltelin.view.quickbuy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;
import com.raltelin.view.vo.Product;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QuickBuyMobileValid1 extends  Activity{
        private EditText etInputNum;
        private Button btnSendMsg;
        private Context mContext;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_quickbuy_mobile_valid1);
			mContext=this;
			// Final so the click listener can use it; the same object is updated with the number
			// and forwarded.
			final Product product=(Product) getIntent().getSerializableExtra("product");
		
			etInputNum=(EditText)this.findViewById(R.id.et_activity_qb_mobile_valid1_inputnum);
			btnSendMsg=(Button) this.findViewById(R.id.btn_activity_qb_mobile_valid1_sendmsg);
			btnSendMsg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				 String num=etInputNum.getText().toString().trim();
				 
				 // The text is already trimmed and never null, so this case only catches empty or
				 // blank input.
				 if(num==null||"".equals(num)){
					 Utility.showToast(mContext, "请输入手机号", Toast.LENGTH_SHORT);
				 }else if (num.matches("^[1][358][0-9]{9}$")){
					 final String validUrl="https://m.shop.example/sms/appActive";
					 final Map<String, String> map=new HashMap<String, String>();
					 map.put("mobile", num);
					 // The post runs off the main thread and its outcome is never reported back;
					 // an IOException is only printed, so the next screen opens whether or not the
					 // SMS was sent.
					 new Thread() {
						@Override
						public void run() {
							try {
								HttpUtil.doPost(validUrl, map,"utf-8" );
							    System.out.println(map.get("mobile"));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					 }.start();
					 
		            // The next screen reads the number from the product, both to resend the code
		            // and to submit it.
		            product.setPhone_mob(num);
					Intent intent=new Intent(QuickBuyMobileValid1.this,QuickBuyMobileValid2.class);
					intent.putExtra("product",product);
					
				    startActivity(intent);
					finish();
				 }else {
					 Utility.showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
				 }
				 
				}
			});
	
		}
        
}
