/*
 * Drives the push receiver end to end. push() broadcasts a message intent with the app's category
 * and an optional JSON extra, lets queued work run, and returns the single notification posted.
 * tap() fires that notification's content intent and reads back the activities it started. The
 * tests check the custom layout's text, the two-activity stack a tap builds, and the routing: a
 * product goes to the product page, an event alone goes to its web page, and anything else goes to
 * the splash screen.
 */
package com.raltelin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;

import com.raltelin.host.App;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.SplashActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.index.IndexPollingWebActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A JPush custom message, sent as the SDK's broadcast to the manifest's receiver, becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifiReiciverTest {

	private NotificationManager notifications;

	@Before
	public void setUp() {
		App.freshProcess();
		notifications = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Broadcasts the message as the SDK would, and returns the one notification it posted. */
	private Notification push(String message, String extra) {
		// Clears notifications left by an earlier push in the same test, so the size check below
		// sees only this broadcast's notification.
		notifications.cancelAll();
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.raltelin")
				.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		if (extra != null) {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		}
		App.context().sendBroadcast(intent);
		App.idle(0);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Exactly one notification per message; a second one or none fails here.
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	/** The activities a tap on the notification starts, bottom of the task first. */
	private static Intent[] tap(Notification n) throws Exception {
		n.contentIntent.send();
		// The first intent taken is the top of the task and the second is the one below it. A
		// third call must return null, which proves the tap started nothing else.
		Intent top = App.nextStarted();
		Intent below = App.nextStarted();
		assertEquals(null, App.nextStarted());
		return new Intent[] { below, top };
	}

	private static String screen(Intent intent) {
		// Returns null for a missing intent, so a start that never happened fails in assertEquals
		// with both values shown rather than with a NullPointerException.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void messageShowsCustomNotificationOpeningProductOverTabShell() throws Exception {
		Notification n = push("新品上架，限时抢购", "{\"product\":\"100001\"}");

		FrameLayout parent = new FrameLayout(App.context());
		// The layout shows the posting day as month-day, so the expected text is built from
		// today's date in the same pattern.
		String today = new SimpleDateFormat("MM-dd").format(new Date());
		assertEquals("乐选商城 | " + today + " | 新品上架，限时抢购 |",
				App.texts(n.contentView.apply(App.context(), parent)));

		Intent[] stack = tap(n);
		assertEquals(HomeTabHostActivity.class.getName(), screen(stack[0]));
		assertEquals(GoodsDetailTabActivity.class.getName(), screen(stack[1]));
		assertEquals("100001", stack[1].getStringExtra("code"));
	}

	@Test
	public void eachNotificationOpensItsOwnMessagesProduct() throws Exception {
		Notification first = push("新品上架", "{\"product\":\"100019\"}");
		Thread.sleep(5); // the receiver takes the notification id from the clock's millisecond
		Notification second = push("新品上架", "{\"product\":\"100010\"}");
		// Tapping the newer notification first, then the older one, shows that each keeps its own
		// product code rather than sharing one intent that the later push overwrote.
		assertEquals("100010", tap(second)[1].getStringExtra("code"));
		assertEquals("100019", tap(first)[1].getStringExtra("code"));
	}

	@Test
	public void productWinsOverEventAndEventAloneOpensItsPage() throws Exception {
		// The extra carries both keys: the product is opened, and no event_url is passed on.
		Intent opened = tap(push("活动", "{\"event\":\"http://m.shop.example/event/7\",\"product\":\"100002\"}"))[1];
		assertEquals(GoodsDetailTabActivity.class.getName(), screen(opened));
		assertEquals("100002", opened.getStringExtra("code"));
		assertFalse(opened.hasExtra("event_url"));

		opened = tap(push("活动", "{\"event\":\"http://m.shop.example/event/7\"}"))[1];
		assertEquals(IndexPollingWebActivity.class.getName(), screen(opened));
		assertEquals("http://m.shop.example/event/7", opened.getStringExtra("event_url"));
	}

	@Test
	public void missingMalformedOrUnknownExtraOpensSplash() throws Exception {
		// Three cases that cannot be routed: no extra, an extra that is not JSON, and JSON with no
		// known key. Each extra is also the assertion message, so a failure names its case.
		String[] extras = { null, "product=100001", "{\"coupon\":\"1\"}" };
		for (String extra : extras) {
			assertEquals(extra, SplashActivity.class.getName(), screen(tap(push("欢迎回来", extra))[1]));
		}
	}
}
