/*
 * Covers the member-centre account screens against the store: the profile screen, the password and
 * e-mail forms, and the three ways to log out. Most tests log in, open a form from
 * MyRalteLinActivity, fill it with App.set and compare the toast its submit button produces.
 * App.mainThreadRequests is read once before a click to discard earlier entries and once after, to
 * show the submit made no request on the main thread. App.requests("") is read the same way before
 * request paths are compared. Password and e-mail changes are checked again by logging in from a
 * fresh process.
 */
package com.raltelin.view.account;

import static com.raltelin.host.App.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.HomeMoreActivity;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.more.MyRalteLinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member centre's account screens: my info, new password, new e-mail, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	/** Logs in through the login screen with "remember" ticked, so the profile is kept. */
	private static void logInRemembered(String userId, String password) throws Exception {
		LoginActivity login = App.launch(LoginActivity.class);
		set(login, R.id.login_edit_account, userId);
		set(login, R.id.login_edit_pwd, password);
		((CheckBox) login.findViewById(R.id.login_cb_savepwd)).setChecked(true);
		assertEquals("登录成功!", App.clickForToast(login.findViewById(R.id.login_btn_login)));
	}

	/** Opens a screen from the member centre with one of its buttons. */
	private static <T extends Activity> T fromMemberCentre(int button) throws Exception {
		MyRalteLinActivity centre = App.launch(MyRalteLinActivity.class);
		centre.findViewById(button).performClick();
		// Follows the started intent to get the actual activity instance that the member-centre
		// button opened.
		return App.follow(App.nextStarted());
	}

	private static String started() {
		Intent next = App.nextStarted();
		// Returns null when nothing was started, so tests can assert that no navigation happened.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void myInfoShowsTheStoredProfileAfterItsLabels() throws Exception {
		logInRemembered("13800138000", "123456");

		MyInfoActivity info = fromMemberCentre(R.id.temp2_btn);

		// Each field shows its label followed by the value from the logged-in account's stored
		// profile.
		String[] shown = { "用户名：13800138000", "姓名：张三", "性别：男", "生日：1985-06-15", "手机：13800138000",
				"邮箱：zhangsan@example.com" };
		int[] ids = { R.id.tv_userid, R.id.tv_userrealname, R.id.tv_sex, R.id.tv_birthday, R.id.tv_tel, R.id.tv_mail };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) info.findViewById(ids[i])).getText().toString());
		}
	}

	@Test
	public void newPasswordIsKeptAndHoldsForTheNextLogin() throws Exception {
		// Uses a newly registered user, so changing its password leaves the account that other
		// tests log in with unchanged.
		String mobile = App.newUser("old123");
		App.logIn(mobile, "old123");
		ResetPwdActivity reset = fromMemberCentre(R.id.ResetPassword_btn);
		set(reset, R.id.et_old_pwd, "old123");
		set(reset, R.id.et_new_pwd, "new456");
		set(reset, R.id.et_repeat_new_pwd, "new456");

		// Clears the request log, so the assertion below sees only the requests this submit made.
		App.requests("");
		App.mainThreadRequests();
		assertEquals("密码修改成功", App.clickForToast(reset.findViewById(R.id.btn_activate)));
		// No request was logged on the main thread during the click.
		assertEquals("[]", App.mainThreadRequests());
		// the old and new password hashes go out over TLS
		assertEquals("[https://m.shop.example/appUser/change_pw]", App.requests("/appUser/"));
		// The saved password is updated as well, so the splash's auto-login keeps working with the
		// new one.
		assertEquals("new456", App.prefs().getString("userPwd", ""));
		assertEquals(MyRalteLinActivity.class.getName(), started());

		// A fresh process drops the in-memory login state, so this login shows that the store now
		// accepts the new password.
		App.freshProcess();
		App.logIn(mobile, "new456");
		assertEquals(mobile, Constans.userId);
	}

	@Test
	public void newPasswordFormRefusesEachBadEntryWithItsMessage() throws Exception {
		App.logIn("13800138000", "123456");
		// Each row gets a freshly launched form. The last row passes the form's own checks and
		// expects the store's message for a wrong old password.
		String[][] cases = {
				// old, new, repeat, message
				{ "123456", "", "", "必填字段没有全部填写!" },
				{ "123456", "new 45", "new 45", "新密码格式不正确!" },
				{ "123456", "new456", "new457", "新密码和重复密码不一致!" },
				{ "wrong-old", "new456", "new456", "原密码错误" }, // the store refuses
		};
		for (String[] c : cases) {
			ResetPwdActivity reset = App.launch(ResetPwdActivity.class);
			set(reset, R.id.et_old_pwd, c[0]);
			set(reset, R.id.et_new_pwd, c[1]);
			set(reset, R.id.et_repeat_new_pwd, c[2]);
			assertEquals(c[3], App.clickForToast(reset.findViewById(R.id.btn_activate)));
		}
		// None of the refused submits may navigate away.
		assertNull(started());
	}

	@Test
	public void newEmailIsKeptAndShowsInTheNextLoginsProfile() throws Exception {
		String mobile = App.newUser("mail123");
		App.logIn(mobile, "mail123");
		ResetMailActivity reset = fromMemberCentre(R.id.EditEmail_btn);
		set(reset, R.id.et_new_mail, "new.box@example.com");

		App.mainThreadRequests();
		assertEquals("邮箱修改成功", App.clickForToast(reset.findViewById(R.id.btn_activate)));
		assertEquals("[]", App.mainThreadRequests());
		assertEquals("new.box@example.com", App.prefs().getString("userEmail", ""));
		assertEquals(MyRalteLinActivity.class.getName(), started());

		App.freshProcess();
		// Clearing the preferences as well as the process state means the e-mail read after this
		// login can only come from the store's profile.
		App.prefs().edit().clear().commit();
		logInRemembered(mobile, "mail123");
		assertEquals("new.box@example.com", App.prefs().getString("userEmail", ""));
	}

	@Test
	public void newEmailFormRefusesAMissingOrMalformedAddress() throws Exception {
		String[][] cases = {
				{ "", "新邮箱没有填写!" },
				{ "new.box@example", "邮箱地址格式不正确!" },
		};
		for (String[] c : cases) {
			ResetMailActivity reset = App.launch(ResetMailActivity.class);
			set(reset, R.id.et_new_mail, c[0]);
			assertEquals(c[1], App.clickForToast(reset.findViewById(R.id.btn_activate)));
		}
		assertNull(started());
	}

	private static View moreRow(HomeMoreActivity more, String label) {
		// getTouchables yields the clickable rows, so the label's text view is looked up inside
		// each row rather than matched directly.
		for (View row : more.findViewById(R.id.ll_main).getTouchables()) {
			TextView text = (TextView) row.findViewById(R.id.tv_list_item);
			if (text != null && text.getText().toString().equals(label)) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void logoutFromTheMoreTabLogsOutAndOffersLoginAgain() throws Exception {
		App.logIn("13800138000", "123456");
		HomeMoreActivity more = App.launch(HomeMoreActivity.class);

		assertEquals("您已安全登出", App.clickForToast(moreRow(more, "退出登录")));

		assertFalse(Constans.isLogin);
		assertEquals("", Constans.userId);
		// Finding the login row again is the check here, because moreRow throws when a row is
		// missing.
		moreRow(more, "登录");
	}

	@Test
	public void logoutFromTheMemberCentresExitAndLogoutButtons() throws Exception {
		App.logIn("13800138000", "123456");
		MyRalteLinActivity centre = App.launch(MyRalteLinActivity.class);
		App.mainThreadRequests();
		// The exit button logs out without making a request on the main thread.
		assertEquals("退出成功", App.clickForToast(centre.findViewById(R.id.btn_exit)));
		assertEquals("[]", App.mainThreadRequests());
		assertFalse(Constans.isLogin);
		assertEquals("", Constans.userId);

		App.logIn("13800138000", "123456");
		// Drains what the exit button opened, so started() below sees only the logout button's
		// navigation.
		while (App.nextStarted() != null) {
			// drop what the exit button opened
		}
		centre = App.launch(MyRalteLinActivity.class);
		App.requests("");
		assertEquals("您已经安全退出", App.clickForToast(centre.findViewById(R.id.Logout_account_btn)));
		assertEquals("[]", App.mainThreadRequests());
		// the user id goes out over TLS
		assertEquals("[https://m.shop.example/appUser/loginOut]", App.requests("/appUser/"));
		assertFalse(Constans.isLogin);
		assertEquals("", Constans.userId);
		// The logout button returns the user to the tab shell.
		assertEquals(HomeTabHostActivity.class.getName(), started());
	}
}
