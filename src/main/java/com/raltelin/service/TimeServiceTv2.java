/*
 * Schedules and cancels TV program reminders with the same flow as the first timer service, but
 * keeps its own maps, so only an intent sent to this service can cancel a reminder set here. Each
 * start intent carries hour, minute, name and isChecked. A true flag starts a Timer for that time
 * today under a key made from the target Date's string. A false flag cancels the timer under that
 * key. A fired timer posts its key to a main-thread Handler, which removes the timer, stops the
 * service once none remain and posts the reminder.
 */
package com.raltelin.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltelin.R;
import com.raltelin.view.tv.TVGuideActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimeServiceTv2 extends Service {

	/**
	 * Overwritten on each start command with the latest intent's values.
	 */
	int hour;
	int minute;
	String name;
	private Context mContext;
	/**
	 * Pending reminders by key; when it becomes empty the service stops itself.
	 */
	Map<String, Timer> mTimers = new HashMap<String, Timer>();
	Map<String, String> mNames = new HashMap<String, String>();
	private static final String TAG = "TimeService2";

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns no binder, so the service can only be started, not bound.
		return null;
	}

	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand2");

		// Once the system has killed the sticky service, it restarts it with no intent: there is
		// no reminder to set or cancel, and the killed service's timers are gone.
		if (intent == null) {
			if (mTimers.isEmpty())
				stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		hour = intent.getIntExtra("hour", 0);
		minute = intent.getIntExtra("minute", 0);
		name = intent.getStringExtra("name");

		System.out.println("onStartCommand---" + hour);
		System.out.println("onStartCommand---" + minute);

		// For example, hour 21 and minute 5 give 21:05:00 today; Timer.schedule runs at once if
		// that time has already passed.
		Date date = new Date();
		date.setHours(hour);
		date.setMinutes(minute);
		date.setSeconds(0);

		// The timer hands this key to handleMessage, which looks the reminder up by it.
		final String key = date.toString();

		if (intent.getBooleanExtra("isChecked", false)) {
			final Timer timer = new Timer();
			timer.schedule(
			// 调用一个匿名内部类做为参数传入 timer.schedules()方法
					new TimerTask() {
						@Override
						public void run() {
							// Called on the Timer thread; the handler passes the key back to the
							// main thread.
							Message msg = handler.obtainMessage();
							msg.what = 0;
							msg.obj = key;
							handler.sendMessage(msg);
						}
					}, date);

			mTimers.put(key, timer);
			mNames.put(key, name);
		} else {
			// A key with no pending timer yields null, so the cancel is skipped, but the service
			// still stops when no timers remain.
			Timer timer = mTimers.get(key);
			mTimers.remove(key);
			if (timer != null)
				timer.cancel();
			if (mTimers.isEmpty())
				stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate2");
		mContext = this;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy2");
		super.onDestroy();
	}

	// 消息处理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				String key = (String) msg.obj;
				String name = mNames.get(key);
				// Removing before the emptiness check lets the last reminder stop the service; the
				// notification below is still posted afterwards.
				mTimers.remove(key);
				if (mTimers.isEmpty())
					stopSelf();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
				builder.setContentTitle("乐选电视节目提醒");
				builder.setSmallIcon(R.drawable.ic_launcher);
				// Request code 0 with FLAG_ONE_SHOT means all reminders from this service share
				// one PendingIntent.
				PendingIntent pendingIntent = PendingIntent
						.getActivity(mContext, 0, new Intent(mContext,
								TVGuideActivity.class),
								PendingIntent.FLAG_ONE_SHOT);
				builder.setContentIntent(pendingIntent);// 设置点击后跳转的地方
				builder.setContentText("您订阅的:" + name + " 商品,已经开始播出了"); // 需要显示的内容
				builder.setAutoCancel(true); // 设置点击后，通知自动消失。
				long[] pattern = { 500, 1000, 500, 2000, 500, 3000 };
				builder.setVibrate(pattern); // 设置震动
				builder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM)); // 设置声音

				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 1 is fixed, so each new reminder replaces the previous one still shown.
				manager.notify(1, builder.build());

				break;
			}
		}
	};
}
