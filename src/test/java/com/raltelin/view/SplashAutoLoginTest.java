/*
 * Checks that the splash screen logs in with the account saved in preferences before it opens the
 * tab shell. splashWith writes the saved id and password, launches the splash and idles 1.5
 * seconds to pass its delay, then asserts that the shell was started. The tests then read the
 * login state left in Constans and in the preferences.
 */
package com.raltelin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.util.HttpUtil;
import com.raltelin.util.Utility;

import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash logs in with the remembered account against the store, then opens the shell. */
@RunWith(RobolectricTestRunner.class)
public class SplashAutoLoginTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private void splashWith(String userId, String password) {
		App.prefs().edit().putString("userId", userId).putString("userPwd", password).commit();
		App.launch(SplashActivity.class);
		App.idle(1500);
		assertEquals(HomeTabHostActivity.class.getName(), App.nextStarted().getComponent().getClassName());
	}

	@Test
	public void rememberedUserIsLoggedInWithProfileAndCartCount() throws Exception {
		// Adds one line to the store's cart for this user and reads the size back. The expected
		// cart_count is therefore whatever the store reports, not a fixed number.
		HashMap<String, String> line = new HashMap<String, String>();
		line.put("userid", "13800138000");
		line.put("product_sku", "100001");
		line.put("spec_id", "10000101");
		line.put("qty", "1");
		HttpUtil.doPost("http://m.shop.example/appOrder/cartAdd", line, "utf-8");
		int inCart = new JSONObject(HttpUtil.doPost("http://m.shop.example/appOrder/cartSize", line, "utf-8")).getInt("result");

		splashWith("13800138000", "123456");

		assertTrue(Constans.isLogin);
		assertEquals("13800138000", Constans.userId);
		assertEquals(Utility.MD5("123456"), Constans.userMd5Pwd);
		assertEquals("一星会员", Constans.userGrade);
		assertEquals("一星会员", App.prefs().getString("grade", ""));
		assertTrue(App.prefs().getString("userMobile", "").length() > 0);
		assertTrue(App.prefs().getBoolean("remberMe", false));
		assertTrue(inCart > 0);
		// Auto-login must copy the store's cart size into cart_count.
		assertEquals(inCart, Constans.cart_count);
	}

	@Test
	public void wrongRememberedPasswordStaysLoggedOut() {
		// A refused login still opens the shell, and the login state stays cleared.
		splashWith("13800138000", "wrong-password");

		assertFalse(Constans.isLogin);
		assertEquals("", Constans.userId);
	}
}
