/*
 * Handles push broadcasts from the JPush SDK. A custom message becomes a notification with a
 * custom layout, and tapping it opens a screen chosen from the message's extra JSON: a "product"
 * key opens goods detail with that code, an "event" key opens the polling web page with that
 * value, and anything else, including JSON that fails to parse, opens the splash screen. The
 * chosen screen is stacked above the home tab host so Back returns there. Registration broadcasts,
 * SDK notification broadcasts, notification taps and unknown actions only log or do nothing.
 */
package com.raltelin.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.raltelin.R;
import com.raltelin.util.DateUtil;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.SplashActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.index.IndexPollingWebActivity;

import java.util.Date;

import org.json.JSONObject;

/***
 * 
 * <pre>
 * Description: 消息推送广播 接收者
 * </pre>
 */
public class PushNotifiReiciver extends BroadcastReceiver {
	private static final String TAG = "PushNotifiReiciver";

	public PushNotifiReiciver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());

		// Registration broadcasts are accepted but take no action.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 注册
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String accept_JSON = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// 推送内容 -- 解析 -- 打开不同页面
			System.out.println("收到了自定义消息。消息内容是：" + message);
			System.out.println("收到了自定义消息。附加内容是：" + accept_JSON);

			// The custom layout shows a fixed title, the message text and the receipt date.
			RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notifi_remoteview);
			mRemoteViews.setTextViewText(R.id.notifi_title, "乐选商城");
			mRemoteViews.setTextViewText(R.id.notifi_content, message);
			// The pattern gives the month and day of receipt, two digits each, joined by a hyphen.
			mRemoteViews.setTextViewText(R.id.notifi_time, DateUtil.toString(new Date(), "MM-dd"));

			/*   自定义 声音、震动  */ 
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
			    context)
					.setAutoCancel(true)
					.setContentTitle("乐选商城")   // 通知栏标题
					.setContentText(message)     // 通知栏显示内容
					.setSmallIcon(R.drawable.ic_launcher)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setVibrate(new long[] {0, 2000});
			 // The custom view replaces the standard layout where the platform uses it, while the
			 // title and text set above remain in the builder.
			 mBuilder.setContent(mRemoteViews);

			// 接下来创建 一个Intent 用户点击Notification后打开实际内容的activity 
			
			// 解析 附加内容
			String product_code = "0000000";
			// This default and the product one above are only printed below when the JSON lacks
			// the matching key; neither is ever put into an intent.
			String event_id = "9999999";
			Intent resultIntent;
			try {
				// A null or malformed extra string throws here, and the catch below falls back to
				// the splash screen.
				JSONObject jsonObject = new JSONObject(accept_JSON);
				// "product" is tested before "event", so a payload carrying both keys opens goods
				// detail and ignores the event.
				if (jsonObject.has("product")) {
					product_code = jsonObject.getString("product");
					resultIntent = new Intent(context, GoodsDetailTabActivity.class);
					resultIntent.putExtra("code", product_code);// 传递 商品编号
				} else if (jsonObject.has("event")) {
					event_id = jsonObject.getString("event");
					resultIntent = new Intent(context, IndexPollingWebActivity.class);
					// The event value travels under the extra name "event_url", not under "event".
					resultIntent.putExtra("event_url", event_id);// 传递 专题编号
				} else {
					resultIntent = new Intent(context, SplashActivity.class); 
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultIntent = new Intent(context, SplashActivity.class); 
			}
			
			 
			System.out.println("商品编号是:" + product_code);
			System.out.println("专题编号是:" + event_id);
			// 因为要操作 桌面的activity  所以使用 PendingIntent
			// 1、mainactivity栈，因此使用TaskStackBuilder来构建
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Puts HomeTabHostActivity beneath resultIntent,
			// so Back leads there instead of leaving the app.
			stackBuilder.addNextIntent(new Intent(context, HomeTabHostActivity.class));
			
			// 2、加入要打开的Intent
			stackBuilder.addNextIntent(resultIntent);
			
			//3、获取PendingIntent
			// Each notification's request code is its id, so each keeps its own extras.
			int notifyId = (int) new Date().getTime();
			// The cast keeps only the low 32 bits of the millisecond clock. Two messages in the
			// same millisecond get the same id, so the second updates the first one's extras and
			// replaces its notification.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notifyId, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			
			
			// 以当前时间作为通知ID
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The same time-based id is used for the notification, so messages in different
			// milliseconds each show as a separate entry.
			mNotificationManager.notify(notifyId, mBuilder.build());
			 
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			
			// 通知
			System.out.println("收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			
			// Taps on notifications that the SDK posted itself are only logged here; taps on
			// notifications built above go through their PendingIntent.
			System.out.println("用户点击打开了通知");

		} else {
			// Any other action is only logged.
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
}
