/*
 * One loop launches the About, Contact and Cooperation pages in turn. For each it checks that the
 * title is the page's first text, that the cart badge shows Constans.cart_count, and that the
 * bottom-bar button starts HomeTabHostActivity on tab index "2". The Contact page's hotline button
 * is then checked to start an ACTION_CALL intent with a tel: URI.
 */
package com.raltelin.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.HomeTabHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About, Contact and Cooperation pages of the More tab, each with the shared bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	@Test
	public void pagesShowTheirTextAndBottomBarAndContactDialsTheHotline() {
		// Set before any page is launched, so each page's badge reads the value 2.
		Constans.cart_count = 2;
		Class<?>[] pages = { AboutRalteLinActivity.class, ContactRalteLinActivity.class, BusiCooperationActivity.class };
		String[] titles = { "关于我们", "联系我们", "商务合作" };
		for (int i = 0; i < pages.length; i++) {
			@SuppressWarnings("unchecked")
			Activity page = App.launch((Class<Activity>) pages[i]);
			// App.texts joins the texts with " | ", so requiring the separator after the title
			// makes the title the whole first text, not just the start of a longer one.
			assertTrue(App.texts(page.getWindow().getDecorView()).startsWith(titles[i] + " | "));
			assertEquals("2", ((TextView) page.findViewById(R.id.pop_textview)).getText().toString());

			page.findViewById(R.id.tab_btn_tv).performClick();
			Intent shell = App.nextStarted();
			assertEquals(HomeTabHostActivity.class.getName(), shell.getComponent().getClassName());
			// The tab index travels as the string "2", not as an int extra.
			assertEquals("2", shell.getStringExtra("selTabIndex"));
		}

		ContactRalteLinActivity contact = App.launch(ContactRalteLinActivity.class);
		contact.findViewById(R.id.btn_hotline).performClick();
		Intent call = App.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000-000-000", call.getDataString());
	}
}
