/*
 * Walks through the start sequence. On a first start, StartActivity hands off to the guide pages;
 * once a versionCode is stored, it goes straight to the splash. On the last guide page, the
 * goRaltelin button stores versionCode 1 and opens the splash, which opens the tab shell after its
 * delay. The shell test switches to each of the five tabs and checks that Back asks before the
 * shell finishes.
 */
package com.raltelin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.raltelin.R;
import com.raltelin.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: guide pages, splash, the tab shell. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	@Test
	public void firstStartShowsGuideThenSplashThenTabShell() throws Exception {
		// StartActivity only routes: it finishes as soon as it starts the next screen.
		assertTrue(App.launch(StartActivity.class).isFinishing());
		GuideViewPaper guide = App.follow(App.nextStarted());

		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The button is reached on the last page, so the pager is moved there and the looper is
		// idled to let the page settle before the click.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		App.idle(0);
		guide.findViewById(R.id.goRaltelin).performClick();

		// The stored versionCode is what makes later starts skip the guide, as the next test
		// shows.
		assertEquals(1, App.prefs().getInt("versionCode", 0));
		assertTrue(guide.isFinishing());
		SplashActivity splash = App.follow(App.nextStarted());
		App.idle(1500);
		assertTrue(splash.isFinishing());
		assertEquals(HomeTabHostActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	@Test
	public void secondStartGoesStraightToSplash() throws Exception {
		App.prefs().edit().putInt("versionCode", 1).commit();
		App.launch(StartActivity.class);
		assertEquals(SplashActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	@Test
	public void tabShellSwitchesItsFiveTabsAndBackAsksBeforeQuitting() {
		HomeTabHostActivity home = App.launch(HomeTabHostActivity.class);
		TabHost tabs = home.getTabHost();
		Class<?>[] screens = { HomeIndexActivity.class, HomeCatalogActivity.class, HomeTVActivity.class,
				HomeShoppingCartActivity.class, HomeMoreActivity.class };
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// Runs from the last tab back to the first, so every tab is selected through
		// setCurrentTab, including tab 0, which is already shown at launch.
		for (int i = screens.length - 1; i >= 0; i--) {
			tabs.setCurrentTab(i);
			assertEquals(screens[i], home.getLocalActivityManager().getCurrentActivity().getClass());
		}

		// Back alone must not finish the shell; only the dialog's positive button does.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(home.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(0);
		assertTrue(home.isFinishing());
	}

	@Test
	public void redirectClosesAtOnce() {
		assertTrue(App.launch(RedirectActivity.class).isFinishing());
	}
}
