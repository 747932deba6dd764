/*
 * Tests the login screen against the store. fillAndLogIn launches a new login screen, fills both
 * fields and the remember box, and clicks login, which leaves the resulting toast for
 * App.lastToast. It returns the screen so its finishing state can be checked. Cart-count checks
 * use a newly registered user whose cart holds exactly one line, so the expected count does not
 * depend on other tests.
 */
package com.raltelin.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen: logging in against the store, its refusals, the remembered account, its two links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static LoginActivity fillAndLogIn(String userId, String password, boolean remember) throws Exception {
		LoginActivity login = App.launch(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_edit_account)).setText(userId);
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText(password);
		((CheckBox) login.findViewById(R.id.login_cb_savepwd)).setChecked(remember);
		App.clickForToast(login.findViewById(R.id.login_btn_login));
		return login;
	}

	/** A new user with one line in the cart, registered through the store as the register screen does. */
	private static String newUserWithOneCartLine(String password) throws Exception {
		String mobile = App.newUser(password);
		// One cartAdd for a new user gives a known cart count of 1 at the next login.
		App.post("/appOrder/cartAdd", "userid", mobile, "product_sku", "100001", "spec_id", "10000101", "qty", "1");
		return mobile;
	}

	@Test
	public void loginLogsInWithMd5PasswordAndFetchesCartCount() throws Exception {
		String mobile = newUserWithOneCartLine("secret1");

		// Clears the request log, so only the login's own requests are compared below.
		App.requests("");
		LoginActivity login = fillAndLogIn(mobile, "secret1", false);
		// the account and its password hash go out over TLS
		assertEquals("[https://m.shop.example/appUser/login/, https://m.shop.example/appOrder/cartSize]", App.requests("/app"));

		// After a success the screen closes, and the global state holds the MD5 hash of the
		// password rather than the plain text.
		assertEquals("登录成功!", App.lastToast());
		assertTrue(login.isFinishing());
		assertTrue(Constans.isLogin);
		assertEquals(mobile, Constans.userId);
		assertEquals(Utility.MD5("secret1"), Constans.userMd5Pwd);
		assertEquals("顾客", Constans.userGrade);
		// The single line added before the login shows up as a count of 1, taken from the cartSize
		// request.
		assertEquals(1, Constans.cart_count);
	}

	@Test
	public void refusesEmptyFieldsAndShowsTheStoresMessageForAWrongPassword() throws Exception {
		// An empty password is refused by the screen itself, and the screen stays open.
		LoginActivity login = fillAndLogIn("13800138000", "", false);
		assertEquals("登陆信息填写不完整!", App.lastToast());
		assertFalse(login.isFinishing());

		login = fillAndLogIn("13800138000", "wrong-password", false);
		// A wrong password shows the store's own message, leaves the screen open and keeps the
		// user logged out.
		assertEquals("密码错误", App.lastToast());
		assertFalse(login.isFinishing());
		assertFalse(Constans.isLogin);
	}

	@Test
	public void rememberKeepsAccountAndPasswordForNextTimeAndUntickingForgetsThem() throws Exception {
		fillAndLogIn("13800138000", "123456", true);
		assertEquals("13800138000", App.prefs().getString("userId", ""));
		assertEquals("123456", App.prefs().getString("userPwd", ""));
		assertEquals("张三", App.prefs().getString("userRealName", ""));

		// A new login screen is prefilled from the remembered account, with the box ticked again.
		LoginActivity again = App.launch(LoginActivity.class);
		assertTrue(((CheckBox) again.findViewById(R.id.login_cb_savepwd)).isChecked());
		assertEquals("13800138000", ((TextView) again.findViewById(R.id.login_edit_account)).getText().toString());
		assertEquals("123456", ((TextView) again.findViewById(R.id.login_edit_pwd)).getText().toString());

		// After a fresh process, logging in unticked clears remberMe and the saved id and
		// password. The defaults "x" and true show that the keys were written blank or false, not
		// merely left absent.
		App.freshProcess();
		fillAndLogIn("13800138000", "123456", false);
		assertTrue(Constans.isLogin);
		assertFalse(App.prefs().getBoolean("remberMe", true));
		assertEquals("", App.prefs().getString("userId", "x"));
		assertEquals("", App.prefs().getString("userPwd", "x"));
	}

	@Test
	public void registerAndActivateLinksOpenTheirScreens() {
		LoginActivity login = App.launch(LoginActivity.class);
		login.findViewById(R.id.login).performClick();
		assertEquals(RegisterActivity.class.getName(), App.nextStarted().getComponent().getClassName());
		login.findViewById(R.id.activate).performClick();
		assertEquals(ActivateActivity.class.getName(), App.nextStarted().getComponent().getClassName());
		// Each link starts exactly one screen.
		assertNull(App.nextStarted());
	}
}
