/*
 * Loops by launching the started intent, letting its main-thread tasks run, printing the screen,
 * and taking the next intent that screen started.
 */
package com.raltelin;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.raltelin.host.App;
import com.raltelin.view.GuideViewPaper;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: starts the app from its launcher activity under
 * Robolectric as Android would, follows it through the guide pages and the splash into the tab
 * shell, and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(App.context(), StartActivity.class);
		Activity screen = null;
		// Ends only once a HomeTabHostActivity is reached, so every screen on the way must start a
		// next one.
		while (!(screen instanceof HomeTabHostActivity)) {
			screen = App.follow(next);
			App.idle(0);
			show(screen.getClass().getSimpleName(), screen);
			if (screen instanceof GuideViewPaper) {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
				// Page 0 is printed with the screen, so paging starts at 1 and stops at the
				// adapter's last page.
				for (int i = 1; i < pager.getAdapter().getCount(); i++) {
					pager.setCurrentItem(i);
					App.idle(0);
					show("GuideViewPaper page " + (i + 1), screen);
				}
				// The last guide page's button starts the next screen, which nextStarted picks up
				// below.
				screen.findViewById(R.id.goRaltelin).performClick();
			}
			// Two seconds of looper time let tasks posted with a delay of up to that long fire
			// before the next intent is read.
			App.idle(2000);
			next = App.nextStarted();
		}
		HomeTabHostActivity home = (HomeTabHostActivity) screen;
		for (int i = 0; i < home.getTabWidget().getTabCount(); i++) {
			home.getTabHost().setCurrentTab(i);
			// Three seconds per tab give the tab content's posted tasks time to run before its
			// texts are read.
			App.idle(3000);
			Activity tab = home.getLocalActivityManager().getCurrentActivity();
			show("tab " + i + ": " + tab.getClass().getSimpleName(), tab);
		}
	}

	private static void show(String title, Activity screen) {
		System.out.println("== " + title);
		System.out.println(App.texts(screen.getWindow().getDecorView()));
	}
}
