/*
 * Drives the More tab screen under Robolectric, starting each test from a fresh process, and
 * checks what each row starts or toasts when clicked and which background it gets. Rows are found
 * by their exact label text. The row search, the opened helper and the table helper all start from
 * the ll_main container, so a change to that layout's nesting affects every test. The logged-in
 * test logs in before launching, so the first table is built from the logged-in state.
 */
package com.raltelin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.more.AboutRalteLinActivity;
import com.raltelin.view.more.BusiCooperationActivity;
import com.raltelin.view.more.ContactRalteLinActivity;
import com.raltelin.view.more.MyRalteLinActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab (HomeMoreActivity): its three tables of rows and what each row does. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	@Before
	public void setUp() {
		// Each test starts from a fresh process, so login state held in Constans by one test does
		// not carry into the next.
		App.freshProcess();
	}

	/** The row (an inflated home_more_list_item) labelled text. */
	private static View row(View under, String text) {
		// This is a depth-first search. A match is a TextView with id tv_list_item whose text
		// equals the label exactly, trailing spaces included. The row returned is that text view's
		// parent, and the result is null when nothing under the view matches.
		if (under instanceof TextView && under.getId() == R.id.tv_list_item && ((TextView) under).getText().toString().equals(text)) {
			return (View) under.getParent();
		}
		if (under instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) under).getChildCount(); i++) {
				View found = row(((ViewGroup) under).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String opened(HomeMoreActivity more, String label) {
		row(more.findViewById(R.id.ll_main), label).performClick();
		// Reads the next started intent. If the click started nothing, this line fails on
		// getComponent instead of failing an assertion.
		return App.nextStarted().getComponent().getClassName();
	}

	private static String table(HomeMoreActivity more, int index) {
		// Flattens the texts under the index-th child of ll_main. Strings such as "登录 |" are table
		// 0 in that flattened form.
		return App.texts(((ViewGroup) more.findViewById(R.id.ll_main)).getChildAt(index));
	}

	private static int background(View view) {
		// Compares the resource the background was created from, not the drawable object, so the
		// different selectors can be told apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void loggedOutRowsOpenTheirScreensDialAndCheckForAnUpdate() throws Exception {
		HomeMoreActivity more = App.launch(HomeMoreActivity.class);
		assertEquals("登录 |", table(more, 0));

		assertEquals(LoginActivity.class.getName(), opened(more, "登录"));
		assertEquals(AboutRalteLinActivity.class.getName(), opened(more, "关于易选商城 "));
		assertEquals(ContactRalteLinActivity.class.getName(), opened(more, "联系我们 "));
		assertEquals(BusiCooperationActivity.class.getName(), opened(more, "商务合作 "));

		// The call row's label carries the hotline number. Its click must start ACTION_CALL with a
		// tel: URI built from that same number.
		row(more.findViewById(R.id.ll_main), "拨打客服热线  4000-000-000 ").performClick();
		Intent call = App.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000-000-000", call.getDataString());

		row(more.findViewById(R.id.ll_main), "检查更新  1.0").performClick();
		// The update check answers asynchronously, so the test polls for the toast instead of
		// checking right after the click.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已经是最新版本".equals(App.lastToast());
			}
		});
	}

	@Test
	public void loggedInRowsOpenTheMemberCentreAndLogOut() throws Exception {
		App.logIn("13800138000", "123456");
		// Drains any intents the login started, so opened() below reads only intents started from
		// this screen.
		while (App.nextStarted() != null) {
		}
		final HomeMoreActivity more = App.launch(HomeMoreActivity.class);
		assertEquals("用户中心 | 退出登录 |", table(more, 0));
		assertEquals(MyRalteLinActivity.class.getName(), opened(more, "用户中心"));

		row(more.findViewById(R.id.ll_main), "退出登录").performClick();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "您已安全登出".equals(App.lastToast());
			}
		});
		// Logout resets the shared login state, and the same screen instance rebuilds table 0 to
		// show only the login row without being relaunched.
		assertFalse(Constans.isLogin);
		assertEquals("", Constans.userId);
		assertEquals("登录 |", table(more, 0));
	}

	@Test
	public void rowBackgroundsMarkALoneRowAndTheFirstMiddleAndLastRows() {
		HomeMoreActivity more = App.launch(HomeMoreActivity.class);
		View main = more.findViewById(R.id.ll_main);

		View lone = row(main, "登录");
		// A row that is alone in its table gets default_selector and sits directly in a TableRow.
		assertEquals(R.drawable.default_selector, background(lone));
		assertTrue(lone.getParent() instanceof TableRow);

		View first = row(main, "关于易选商城 ");
		View middle = row(main, "联系我们 ");
		View last = row(main, "商务合作 ");
		assertEquals(R.drawable.list_top_selector, background(first));
		assertEquals(R.drawable.list_center_selector, background(middle));
		assertEquals(R.drawable.list_bottom_selector, background(last));
		// Child 1 of each row's parent is the divider line. It is visible under the first row and
		// gone under the last, so no line hangs below a table.
		View firstLine = ((ViewGroup) first.getParent()).getChildAt(1);
		View lastLine = ((ViewGroup) last.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, firstLine.getVisibility());
		assertEquals(View.GONE, lastLine.getVisibility());
	}
}
