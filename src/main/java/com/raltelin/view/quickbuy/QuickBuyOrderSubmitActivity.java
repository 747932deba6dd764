/*
 * Order confirmation screen: shows the user id and order id carried by the product, plus a total
 * computed from its price and count. Its buttons return to the home tabs or open the order list,
 * closing this screen either way, or start a call to the service line.
 */
package com.raltelin.view.quickbuy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.more.MyOrderActivity;
import com.raltelin.view.vo.Product;

public class QuickBuyOrderSubmitActivity extends Activity {
        private TextView tvUserID,tvOrderID,tvTotal;
        private Button btnContinue,btnOrderList,btnTel;
        private Product product;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qb_order_submit);
		
		product=(Product) getIntent().getSerializableExtra("product");
        tvUserID=(TextView) findViewById(R.id.tv_activity_qb_order_submit_user_id);
		tvOrderID=(TextView) findViewById(R.id.tv_activity_qb_order_submit_order_id);
		tvTotal=(TextView) findViewById(R.id.tv_activity_qb_order_submit_total);
		btnContinue=(Button) findViewById(R.id.btn_activity_qb_order_submit_continue);
		btnOrderList=(Button) findViewById(R.id.btn_activity_qb_order_list);
		btnTel=(Button) findViewById(R.id.btn_activity_qb_order_submit_tel);
		tvUserID.setText(product.getUserid());
		tvOrderID.setText(product.getOrder_id());
		// The total is price times count, with count promoted to float, so a price of 12.5 and a
		// count of 3 show "37.5".
		Float price=product.getPrice();
		int count=product.getCount();
		Float total=price*count;
		tvTotal.setText(total.toString());
		btnContinue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    // Finishing means Back from the home tabs will not reopen this confirmation.
			    Intent intent=new Intent(QuickBuyOrderSubmitActivity.this,HomeTabHostActivity.class);
			    startActivity(intent);
				finish();
			}
		});
	    btnOrderList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(QuickBuyOrderSubmitActivity.this,MyOrderActivity.class);
			    startActivity(intent);
				finish();

			}
		});
	    btnTel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 用intent启动拨打电话  
				Uri uri = Uri.parse("tel:4000-000-000");  
				// ACTION_CALL places the call without first showing the dialer, which on Android
				// requires the CALL_PHONE permission.
				Intent it = new Intent(Intent.ACTION_CALL, uri);  
				startActivity(it);  
			}
		});
	}

}
