/*
 * A fixed existing account is logged in and the member centre is launched after the login's own
 * intents are drained. Expected grades and balances come from asking the store directly, and the
 * centre's buttons are checked against the intents they start. The grade badge test sets
 * Constans.userGrade without logging in and launches a new centre for each grade. The coupon tests
 * compare MyCouponActivity's rows with the store's coupon list, and check the empty note when no
 * coupons are shown.
 */
package com.raltelin.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.account.MyInfoActivity;
import com.raltelin.view.account.ResetMailActivity;
import com.raltelin.view.account.ResetPwdActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member centre (MyRalteLinActivity) and the coupons it opens (MyCouponActivity). */
@RunWith(RobolectricTestRunner.class)
public class MemberCentreTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static JSONObject ask(String path) throws Exception {
		// Every query uses the fixed account, which the expected grade, balances, coupons and
		// replies rely on.
		return App.post(path, "userid", "13800138000");
	}

	private static MyRalteLinActivity loggedInCentre() throws Exception {
		App.logIn("13800138000", "123456");
		// Drains the intents started by logging in, so press reads only the intent started by the
		// tapped button.
		while (App.nextStarted() != null) {
		}
		return App.launch(MyRalteLinActivity.class);
	}

	private static Intent press(MyRalteLinActivity centre, int button) {
		centre.findViewById(button).performClick();
		return App.nextStarted();
	}

	@Test
	public void centreShowsTheUserGradeAndBalancesFromTheStore() throws Exception {
		MyRalteLinActivity centre = loggedInCentre();
		assertEquals("13800138000", ((TextView) centre.findViewById(R.id.MyAccount_txt)).getText().toString());
		assertEquals("一星会员", ((TextView) centre.findViewById(R.id.MyAccount_grade)).getText().toString());

		// The three arrays are index-aligned: store path, toast label and button for each balance.
		String[] paths = { "/appHome/jifen", "/appHome/zancunkuan", "/appHome/chuzhijin" };
		String[] labels = { "您的积分为", "您的暂存款为", "您的储值金为" };
		int[] buttons = { R.id.credit_btn, R.id.temp_depposit_btn, R.id.store_money_btn };
		for (int i = 0; i < buttons.length; i++) {
			// The expected balance is read from the store just before the tap, so the toast must
			// match live data.
			String balance = ask(paths[i]).getString("result");
			App.mainThreadRequests();
			assertEquals(labels[i] + balance, App.clickForToast(centre.findViewById(buttons[i])));
			// An empty record shows that the balance request was not made on the main thread.
			assertEquals("[]", App.mainThreadRequests());
		}
	}

	@Test
	public void buttonsOpenTheirScreensDialAndLogOut() throws Exception {
		MyRalteLinActivity centre = loggedInCentre();
		int[] buttons = { R.id.Order_btn, R.id.Coupon_btn, R.id.temp1_btn, R.id.temp2_btn, R.id.ResetPassword_btn,
				R.id.EditEmail_btn, R.id.AddMessage_btn };
		Class<?>[] screens = { MyOrderActivity.class, MyCouponActivity.class, MyMessageActivity.class, MyInfoActivity.class,
				ResetPwdActivity.class, ResetMailActivity.class, AddMessageActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// Only the target class of the started intent is compared for these buttons.
			assertEquals(screens[i].getName(), press(centre, buttons[i]).getComponent().getClassName());
		}
		Intent addresses = press(centre, R.id.address_btn);
		assertEquals(AddressListActivity.class.getName(), addresses.getComponent().getClassName());
		// The same list opens read-only with "false" from the address button and editable with
		// "true" from the reset button.
		assertEquals("false", addresses.getStringExtra("isEdit"));
		Intent editAddresses = press(centre, R.id.AddressReset_btn);
		assertEquals(AddressListActivity.class.getName(), editAddresses.getComponent().getClassName());
		assertEquals("true", editAddresses.getStringExtra("isEdit"));
		Intent call = press(centre, R.id.temp3_btn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		assertEquals("您已经安全退出", App.clickForToast(centre.findViewById(R.id.Logout_account_btn)));
		assertFalse(Constans.isLogin);
		// Logging out clears Constans.isLogin and starts the tab host shell.
		assertEquals(HomeTabHostActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	@Test
	public void gradeBadgeIsChosenByTheGrade() {
		String[] grades = { "顾客", "家有员工", "一星会员", "二星会员", "三星会员", "四星会员", "五星会员" };
		int[] badges = { R.drawable.grade_guke, R.drawable.grade_raltelin, R.drawable.grade_1, R.drawable.grade_2,
				R.drawable.grade_3, R.drawable.grade_4, R.drawable.grade_5 };
		for (int i = 0; i < grades.length; i++) {
			// The grade string alone chooses the badge, read when each new centre is launched.
			Constans.userGrade = grades[i];
			ImageView badge = (ImageView) App.launch(MyRalteLinActivity.class).findViewById(R.id.iv_activity_majiayou_grade_image);
			// getCreatedFromResId identifies which drawable was set; the grade is the failure
			// message.
			assertEquals(grades[i], badges[i], shadowOf(badge.getBackground()).getCreatedFromResId());
		}
		Constans.userGrade = "";
		// An empty grade sets no background at all.
		assertNull(App.launch(MyRalteLinActivity.class).findViewById(R.id.iv_activity_majiayou_grade_image).getBackground());
	}

	@Test
	public void couponsListTheUsersCouponsWithDatesTitleAndAmount() throws Exception {
		App.logIn("13800138000", "123456");
		// Fetched before the page is launched, so the page's rows can be compared with the store's
		// list in order.
		JSONArray coupons = ask("/appHome/lijin").getJSONArray("result");
		MyCouponActivity page = App.launch(MyCouponActivity.class);
		final ListView list = (ListView) page.findViewById(R.id.lv_my_coupon_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		assertEquals(coupons.length(), list.getCount());
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			// Each row joins title, date range and amount with " | "; only the first ten
			// characters of each date are shown.
			assertEquals("内容: " + c.getString("title") + " | 日期: " + c.getString("start_date").substring(0, 10) + "~"
					+ c.getString("end_date").substring(0, 10) + " | 礼金:￥ " + c.getString("size") + " |",
					App.texts(list.getAdapter().getView(i, null, list)));
		}
	}

	@Test
	public void noCouponsShowsTheEmptyNote() throws Exception {
		// Nobody is logged in here, so the page is expected to end up with no coupons.
		MyCouponActivity page = App.launch(MyCouponActivity.class);
		final View progress = page.findViewById(R.id.progressBar1);
		// The progress bar being gone marks the end of loading, after which the empty image is
		// checked.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getVisibility() == View.GONE;
			}
		});
		assertEquals(View.VISIBLE, page.findViewById(R.id.activity_empty_img).getVisibility());
	}
}
