/*
 * Starts the two reminder services through ServiceController with intents carrying hour, minute,
 * name and isChecked, and places the local clock with App.clockAt. Repeated startCommand calls on
 * one controller reach the same service instance, so a test can add reminders and then cancel them
 * by resending one with isChecked false. Each test checks the notification's text by its id and
 * whether the service stopped itself.
 */
package com.raltelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.raltelin.host.App;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The reminder services' rules, as the guide drives them (hour, minute, name, isChecked), with the
 * local clock set through the default time zone instead of the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {

	private TimeZone zone;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		App.freshProcess();
		// Saved because the local clock is moved through the default time zone; tearDown puts it
		// back so later tests see the real zone.
		zone = TimeZone.getDefault();
		notifications = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static Intent reminder(Class<? extends Service> service, int hour, String name, boolean isChecked) {
		// The minute is always 0, so every reminder falls on the whole hour given.
		return new Intent(App.context(), service).putExtra("hour", hour).putExtra("minute", 0).putExtra("name", name)
				.putExtra("isChecked", isChecked);
	}

	@Test
	public void reminderAlreadyDueNotifiesAtOnceWithItsNameAndStops() throws Exception {
		// At 11:00:30 the 10 o'clock reminder is already past, so it must fire at once rather than
		// wait a day.
		App.clockAt(11, 0, 30, 0);
		ServiceController<TimeServiceTv2> service = Robolectric
				.buildService(TimeServiceTv2.class, reminder(TimeServiceTv2.class, 10, "深海鱼油", true)).create()
				.startCommand(0, 1);
		// The notification appears asynchronously, so the test polls until one is posted instead
		// of asserting straight away.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).size() > 0;
			}
		});
		// The notification is read under id 1, and its text must hold the reminder's name followed
		// by 商品.
		assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().contains("深海鱼油 商品"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void cancelledRemindersNeverFireAndTheLastOneStopsTheService() throws Exception {
		// At 9:59:59 the 10 o'clock reminder is one second away. The sleep below carries the clock
		// past 10:00, so a cancel that failed would show up as a notification.
		App.clockAt(9, 59, 59, 0);
		ServiceController<TimeServiceTv1> service = Robolectric
				.buildService(TimeServiceTv1.class, reminder(TimeServiceTv1.class, 10, "电饭煲", true)).create()
				.startCommand(0, 1);
		// A second start on the same instance, so the service now holds reminders for 10 and 12
		// o'clock.
		service.withIntent(reminder(TimeServiceTv1.class, 12, "吸尘器", true)).startCommand(0, 2);

		// Resending the 10 o'clock reminder with isChecked false cancels it.
		service.withIntent(reminder(TimeServiceTv1.class, 10, "电饭煲", false)).startCommand(0, 3);
		Thread.sleep(1500);
		App.idle(100);
		assertEquals(0, shadowOf(notifications).size());
		// The 12 o'clock reminder is still pending, so the service must keep running.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		service.withIntent(reminder(TimeServiceTv1.class, 12, "吸尘器", false)).startCommand(0, 4);
		// Cancelling the last pending reminder is what stops the service.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void channelOneReminderFiringLateNotifiesWithItsNameAndStops() throws Exception {
		App.clockAt(11, 0, 30, 0);
		ServiceController<TimeServiceTv1> service = Robolectric
				.buildService(TimeServiceTv1.class, reminder(TimeServiceTv1.class, 10, "电饭煲", true)).create()
				.startCommand(0, 1);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).size() > 0;
			}
		});
		assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().contains("电饭煲 商品"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stickyRestartWithNoIntentStopsTheService() {
		TimeServiceTv1 tv1 = Robolectric.buildService(TimeServiceTv1.class).create().get();
		// A null intent on a sticky restart carries no reminder, and each service must stop itself
		// rather than fail on the missing extras.
		tv1.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(tv1).isStoppedBySelf());
		TimeServiceTv2 tv2 = Robolectric.buildService(TimeServiceTv2.class).create().get();
		tv2.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(tv2).isStoppedBySelf());
	}
}
