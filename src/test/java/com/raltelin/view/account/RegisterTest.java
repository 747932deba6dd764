/*
 * Tests signing up against the store: registering a new mobile number with an SMS code, and
 * activating an account for a name and a phone. registerForm launches a new register screen and
 * fills all four fields and the terms box, but leaves the click to the test, so either the
 * send-code button or the register button can be pressed. Every successful path ends on the login
 * screen, and the tests then log in to prove the account works. Each new number comes from
 * App.freshMobile.
 */
package com.raltelin.view.account;

import static com.raltelin.host.App.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signing up: registering a mobile with an SMS code, and activating an existing customer's account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private static RegisterActivity registerForm(String mobile, String vcode, String pwd, String repeat, boolean agree) {
		RegisterActivity reg = App.launch(RegisterActivity.class);
		set(reg, R.id.et_activity_register_moblie, mobile);
		set(reg, R.id.et_activity_register_vcode, vcode);
		set(reg, R.id.et_pwd, pwd);
		set(reg, R.id.et_repeat_pwd, repeat);
		((CheckBox) reg.findViewById(R.id.ckSelect)).setChecked(agree);
		return reg;
	}

	@Test
	public void sendCodeThenRegisterOpensLoginWhereTheNewAccountLogsIn() throws Exception {
		String mobile = App.freshMobile();
		RegisterActivity reg = registerForm(mobile, "", "pass123", "pass123", true);
		// The code field can be empty here, because sending a code needs only the mobile number.
		assertEquals("发送成功!", App.clickForToast(reg.findViewById(R.id.btn_activity_register_send_vcode)));

		set(reg, R.id.et_activity_register_vcode, App.smsCode(mobile));
		App.requests("");
		assertEquals("注册成功，请登录", App.clickForToast(reg.findViewById(R.id.btn_register)));
		// the mobile and the password hash go out over TLS
		assertEquals("[https://m.shop.example/appUser/MobileRegister]", App.requests("/appUser/"));
		Intent next = App.nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = App.follow(next);
		set(login, R.id.login_edit_account, mobile);
		set(login, R.id.login_edit_pwd, "pass123");
		assertEquals("登录成功!", App.clickForToast(login.findViewById(R.id.login_btn_login)));
		assertTrue(Constans.isLogin);
		assertEquals(mobile, Constans.userId);
	}

	@Test
	public void registerFormRefusesEachBadEntryWithItsMessage() throws Exception {
		// A 10-digit mobile number is refused before any code is sent.
		RegisterActivity send = registerForm("1351234567", "", "", "", false);
		assertEquals("请输入正确的手机号", App.clickForToast(send.findViewById(R.id.btn_activity_register_send_vcode)));

		String mobile = App.freshMobile();
		// Each case changes one entry of an otherwise valid form. 12512345678 has 11 digits but
		// starts with 12, 123 is only three digits, and pass1 is five characters.
		String[][] cases = {
				// mobile, code, password, repeat, terms ticked, message
				{ mobile, "1234", "pass123", "pass123", "no", "只有当您同意《家有购物网络服务使用条款》后，才能注册成为家有会员！" },
				{ mobile, "", "pass123", "pass123", "yes", "请填写所有项目再提交!" },
				{ "12512345678", "1234", "pass123", "pass123", "yes", "手机号为11位数字,且以13,15,18开头" },
				{ mobile, "123", "pass123", "pass123", "yes", "验证码为4位数字" },
				{ mobile, "1234", "pass1", "pass1", "yes", "密码为6-20位字符, 可使用字母、数字和字符的组合!" },
				{ mobile, "1234", "pass123", "pass124", "yes", "两次密码填写不一致!" },
				{ mobile, "1234", "pass123", "pass123", "yes", "验证码错误" }, // no code was sent: the store refuses
		};
		for (String[] c : cases) {
			RegisterActivity reg = registerForm(c[0], c[1], c[2], c[3], c[4].equals("yes"));
			assertEquals(c[5], App.clickForToast(reg.findViewById(R.id.btn_register)));
		}
		// No refused case may open another screen.
		assertNull(App.nextStarted());
	}

	@Test
	public void registerWhileTheStoreIsUnreachableClosesTheProgressAndSaysSo() throws Exception {
		RegisterActivity reg = registerForm(App.freshMobile(), "1234", "pass123", "pass123", true);
		// storeOut makes the store unreachable for this click. The finally block restores it even
		// if the assertion fails, so later tests are unaffected.
		App.storeOut();
		try {
			assertEquals("发生未知错误!请稍候再试", App.clickForToast(reg.findViewById(R.id.btn_register)));
		} finally {
			App.storeBack();
		}
		// The progress dialog shown during the request must be dismissed on the error path too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(App.nextStarted());
	}

	@Test
	public void activateSetsThePasswordForThePhoneAndOpensLogin() throws Exception {
		String tel = App.freshMobile();
		ActivateActivity act = App.launch(ActivateActivity.class);
		set(act, R.id.et_name, "王五");
		set(act, R.id.et_phone, tel);
		set(act, R.id.et_pwd, "act123");
		set(act, R.id.et_repeat_pwd, "act123");
		// Read once to discard earlier entries, then checked after the click to show that
		// activation made no request on the main thread.
		App.mainThreadRequests();
		assertEquals("激活成功，请用手机号登录", App.clickForToast(act.findViewById(R.id.btn_activate)));
		assertEquals("[]", App.mainThreadRequests());
		assertEquals(LoginActivity.class.getName(), App.nextStarted().getComponent().getClassName());

		// Logging in with the phone and the password chosen during activation proves that the
		// password was set.
		App.logIn(tel, "act123");
		assertEquals(tel, Constans.userId);
	}

	@Test
	public void activateRefusesMissingPhoneBadOrUnrepeatedPasswordAndShowsTheStoresRefusal() throws Exception {
		// The last case leaves only the name blank and expects the message that asks for a name
		// and a correct phone number.
		String[][] cases = {
				// name, phone, password, repeat, message
				{ "王五", "", "act123", "act123", "电话号码不能为空!" },
				{ "王五", App.freshMobile(), "act1", "act1", "密码为6-20位字符, 可使用字母、数字和字符的组合!" },
				{ "王五", App.freshMobile(), "act123", "act124", "两次密码填写不一致!" },
				{ "", App.freshMobile(), "act123", "act123", "请填写姓名和正确的手机号码" },
		};
		for (String[] c : cases) {
			ActivateActivity act = App.launch(ActivateActivity.class);
			set(act, R.id.et_name, c[0]);
			set(act, R.id.et_phone, c[1]);
			set(act, R.id.et_pwd, c[2]);
			set(act, R.id.et_repeat_pwd, c[3]);
			assertEquals(c[4], App.clickForToast(act.findViewById(R.id.btn_activate)));
		}
		// None of the refused activations may open another screen.
		assertNull(App.nextStarted());
	}
}
