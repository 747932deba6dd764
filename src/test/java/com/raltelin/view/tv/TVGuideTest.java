/*
 * Robolectric tests that open TVGuideActivity, wait for its twelve-row table to load, then drive
 * it through its views. They switch channels, pick a weekday from the day dialog, tick reminder
 * boxes and tap rows, then check the started intents, services and notifications. Every test pins
 * the clock at 9:30 before opening the guide, so slot 4 (08:00~10:00) is the one playing. setUp
 * saves the default zone after resetting the process, and tearDown puts it back so a shifted zone
 * never reaches the next test.
 */
package com.raltelin.view.tv;

import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.service.TimeServiceTv1;
import com.raltelin.service.TimeServiceTv2;
import com.raltelin.util.StrUtil;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The programme guide and its reminders. The store's table is twelve two-hour slots for any date
 * (row i runs 2i:00 to 2i+2:00), and the guide judges rows by the local clock, so each test sets
 * the local time of day through the default time zone instead of depending on the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TVGuideTest {

	/**
	 * The default zone as it stood at setUp. It is restored after each test because clockAt shifts
	 * the local time of day through the default zone.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		App.freshProcess();
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static ListView list(TVGuideActivity guide) {
		return (ListView) guide.findViewById(R.id.tv_guide_list);
	}

	/** The row as the guide's own adapter draws it. */
	private static View row(TVGuideActivity guide, int i) {
		ListView list = list(guide);
		// A null convertView makes the adapter build a new row, so this works for any position,
		// including rows scrolled off screen where getChildAt would give null.
		return list.getAdapter().getView(i, null, list);
	}

	/** The shown row at a list position. */
	private static View shownRow(TVGuideActivity guide, int i) {
		ListView list = list(guide);
		// getChildAt counts only attached children from the first visible one, so the position is
		// shifted. It is null for a row that is not laid out; clicks and checkboxes must go
		// through this view, the one actually on screen.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String state(View row) {
		// Joins a word for each visible marker, so one marker gives exactly "finished", "playing"
		// or "upcoming", none gives "", and two would give a joined string such as
		// "finishedplaying". That lets the equality checks catch both a missing and a doubled
		// marker.
		return (row.findViewById(R.id.ll_tv_complete).getVisibility() == View.VISIBLE ? "finished" : "")
				+ (row.findViewById(R.id.ll_tv_playing).getVisibility() == View.VISIBLE ? "playing" : "")
				+ (row.findViewById(R.id.ll_tv_alert).getVisibility() == View.VISIBLE ? "upcoming" : "");
	}

	private static TVGuideActivity openGuide() throws Exception {
		TVGuideActivity guide = App.launch(TVGuideActivity.class);
		App.waitUntilLoaded(guide);
		// shownRow and getFirstVisiblePosition depend on the list having laid out and positioned
		// its rows after the data arrived, which this extra idle allows for.
		App.idle(100);
		return guide;
	}

	@Test
	public void guideShowsEitherChannelForAnyDayOfTheWeekAndOpensAProduct() throws Exception {
		// At 9:30, rows 0 to 3 (00:00 to 08:00) are over, row 4 (08:00~10:00) is playing and rows
		// 5 to 11 are still to come.
		App.clockAt(9, 30, 0, 0);
		TVGuideActivity guide = openGuide();
		assertEquals(12, list(guide).getCount());
		assertEquals("00:00~02:00", text(row(guide, 0), R.id.time));
		String tv1First = text(row(guide, 0), R.id.code);

		guide.findViewById(R.id.btn_sel_tv2).performClick();
		App.waitUntilLoaded(guide);
		// The button of the channel on show is disabled, and channel 2's first slot carries a
		// different product code from channel 1's.
		assertFalse(guide.findViewById(R.id.btn_sel_tv2).isEnabled());
		assertNotEquals(tv1First, text(row(guide, 0), R.id.code));

		guide.findViewById(R.id.btn_sel_tv1).performClick();
		App.waitUntilLoaded(guide);
		assertEquals(tv1First, text(row(guide, 0), R.id.code));

		String[] week = StrUtil.dateToWeek();
		guide.findViewById(R.id.tv_filter_category).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(7, days.getListView().getCount());
		// Item 0 of the seven-day dialog becomes the filter label and loads that day's table. Its
		// last row, 22:00~24:00, would still be upcoming today at 9:30. Seeing it "finished" shows
		// the rows are judged against the chosen date, which lies before today.
		shadowOf(days).clickOnItem(0);
		App.waitUntilLoaded(guide);
		assertEquals(week[0], ((TextView) guide.findViewById(R.id.tv_filter)).getText().toString());
		assertEquals(12, list(guide).getCount());
		assertNotEquals(tv1First, text(row(guide, 0), R.id.code));
		assertEquals("finished", state(row(guide, 11)));

		View shown = shownRow(guide, list(guide).getFirstVisiblePosition());
		int position = list(guide).getFirstVisiblePosition();
		// The item id passed equals the position. The detail intent must carry the tapped row's
		// own code and name, and open on the video tab.
		list(guide).performItemClick(shown, position, position);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(text(shown, R.id.code), detail.getStringExtra("code"));
		assertEquals(text(shown, R.id.name), detail.getStringExtra("name"));
		assertEquals("video", detail.getStringExtra("showtab"));
	}

	@Test
	public void rowsAreFinishedPlayingOrUpcomingByTheirTimeAndTheListShowsThePlayingOne() throws Exception {
		App.clockAt(9, 30, 0, 0);
		TVGuideActivity guide = openGuide();
		for (int i = 0; i < 12; i++) {
			// The row's time text is the failure message, so a failing row names its slot.
			assertEquals(text(row(guide, i), R.id.time), i < 4 ? "finished" : i == 4 ? "playing" : "upcoming",
					state(row(guide, i)));
		}
		// On opening, the list scrolls so the playing row, 4, is the first one shown.
		assertEquals(4, list(guide).getFirstVisiblePosition());
	}

	@Test
	public void tickedReminderIsKeptPerChannelAndItsServiceNotifiesAtTheStart() throws Exception {
		App.clockAt(9, 30, 0, 0);
		TVGuideActivity guide = openGuide();
		// Row 5 is 10:00~12:00, the next slot after 9:30, so its reminder must ask for hour 10,
		// minute 0.
		String name = text(shownRow(guide, 5), R.id.name);
		((CheckBox) shownRow(guide, 5).findViewById(R.id.cb_tv_alert)).performClick();
		Intent reminder = shadowOf(App.context()).getNextStartedService();
		assertEquals(TimeServiceTv1.class.getName(), reminder.getComponent().getClassName());
		assertEquals(10, reminder.getIntExtra("hour", -1));
		assertEquals(0, reminder.getIntExtra("minute", -1));
		assertEquals(name, reminder.getStringExtra("name"));
		assertTrue(reminder.getBooleanExtra("isChecked", false));

		// Reminders are held per channel: the same slot on channel 2 starts unticked. Ticking it
		// goes to TimeServiceTv2, and unticking sends isChecked false to the same service.
		guide.findViewById(R.id.btn_sel_tv2).performClick();
		App.waitUntilLoaded(guide);
		App.idle(100);
		CheckBox tv2Box = (CheckBox) shownRow(guide, 5).findViewById(R.id.cb_tv_alert);
		assertFalse(tv2Box.isChecked());
		tv2Box.performClick();
		assertEquals(TimeServiceTv2.class.getName(), shadowOf(App.context()).getNextStartedService().getComponent().getClassName());
		tv2Box.performClick();
		Intent untick = shadowOf(App.context()).getNextStartedService();
		assertEquals(TimeServiceTv2.class.getName(), untick.getComponent().getClassName());
		assertFalse(untick.getBooleanExtra("isChecked", true));

		guide.findViewById(R.id.btn_sel_tv1).performClick();
		App.waitUntilLoaded(guide);
		App.idle(100);
		// Back on channel 1, the tick set earlier is still shown.
		assertTrue(((CheckBox) shownRow(guide, 5).findViewById(R.id.cb_tv_alert)).isChecked());

		// Half a second before the slot starts, the service is built from the very intent the tick
		// sent. No notification may exist until 10:00 is reached, and waitFor then polls until the
		// service posts one.
		App.clockAt(9, 59, 59, 500);
		ServiceController<TimeServiceTv1> service = Robolectric.buildService(TimeServiceTv1.class, reminder).create()
				.startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) App.context().getSystemService(
				Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).size() > 0;
			}
		});
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("您订阅的: " + name + " 商品,已经开始播出了", shadowOf(shown).getContentText().toString());
		assertEquals(TVGuideActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// After notifying, the service stops itself; the notification's tap opens the guide again.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void guideKeepsItsRemindersPrivateWhereWorldReadableIsRefused() throws Exception {
		App.clockAt(9, 30, 0, 0);
		// From API 24 on, Android throws SecurityException when preferences are opened
		// world-readable. With that target the guide must still open and fill all twelve rows.
		App.context().getApplicationInfo().targetSdkVersion = 24;
		TVGuideActivity guide = openGuide();
		assertEquals(12, list(guide).getCount());
	}

	@Test
	public void rowTappedWhileTheOtherChannelLoadsOpensItsOwnProduct() throws Exception {
		App.clockAt(9, 30, 0, 0);
		TVGuideActivity guide = openGuide();
		View shown = shownRow(guide, 5);
		// Snapshot of live threads, so that the threads started by the channel click can be told
		// apart and joined. Each join waits at most 10 s, so an unrelated long-lived thread only
		// delays the test.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		guide.findViewById(R.id.btn_sel_tv2).performClick();
		// tv2's loader has ended, and the main thread has not yet handled its list.
		for (Thread loader : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(loader)) {
				loader.join(10000);
			}
		}
		// The tapped view still shows a channel 1 row. The product opened must be that row's own,
		// not whatever the finished loader has already stored for channel 2.
		list(guide).performItemClick(shown, 5, 5);
		assertEquals(text(shown, R.id.code), App.nextStarted().getStringExtra("code"));
	}

	@Test
	public void channelThatFailsToLoadLeavesAnEmptyListInsteadOfCrashing() throws Exception {
		App.clockAt(9, 30, 0, 0);
		TVGuideActivity guide = openGuide();
		// The store is brought back in finally, so a failed wait cannot leave it down for later
		// tests.
		App.storeOut(); // the store is unreachable for this load
		try {
			guide.findViewById(R.id.btn_sel_tv2).performClick();
			App.waitUntilLoaded(guide);
		} finally {
			App.storeBack();
		}
		// A fresh layout pass lets the list show its empty state: no rows and the empty image
		// visible.
		list(guide).requestLayout();
		App.idle(100);
		assertEquals(0, list(guide).getCount());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.tv_empty_img).getVisibility());
	}
}
