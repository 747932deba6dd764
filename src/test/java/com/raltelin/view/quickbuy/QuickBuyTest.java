/*
 * Walks the quick-buy flow screen by screen: the entry screen, the submit page with its product
 * summary and region spinners, the mobile check (number, then texted code), and the done screen.
 * Each of these is opened directly with a Product extra built by product(). One further test
 * chains all of them, from the product page through to the order list. The helpers build on the
 * App harness: open launches a screen with the product extra, codesSent counts sent codes in the
 * store server's log, clickWithoutStore cuts the store off for a single click, and waitForStart
 * polls for the next started intent.
 */
package com.raltelin.view.quickbuy;

import static com.raltelin.host.App.names;
import static com.raltelin.host.App.opened;
import static com.raltelin.host.App.set;
import static com.raltelin.host.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.host.App;
import com.raltelin.view.HomeTabHostActivity;
import com.raltelin.view.account.ActivateActivity;
import com.raltelin.view.account.LoginActivity;
import com.raltelin.view.catalog.GoodsDetailTabActivity;
import com.raltelin.view.catalog.GoodsDetailTest;
import com.raltelin.view.catalog.GoodsProductActivity;
import com.raltelin.view.more.MyListItem;
import com.raltelin.view.more.MyOrderActivity;
import com.raltelin.view.vo.Product;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Quick buy: from the product page through the mobile check to the placed order, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuickBuyTest {

	@Before
	public void setUp() {
		App.freshProcess();
	}

	/** What the product page hands on for 100001 with count 2, spec 白色 and the first stock region. */
	private static Product product() {
		Product p = new Product();
		p.setCode("100001");
		p.setName("多功能电饭煲 5L");
		p.setPrice(399f);
		p.setJifen(399f);
		// A count of 2 at price 399 is what makes the submit and done screens show 798.0 (399 x
		// 2).
		p.setCount(2);
		p.setImgs(Arrays.asList("http://m.shop.example/img/prod_1.png"));
		p.setSpec("白色");
		p.setSpec_id("10000101");
		// Province and city choose which region the submit page's spinners start on.
		p.setProvince("广东");
		p.setCity("深圳市");
		return p;
	}

	private static <T extends Activity> T open(Class<T> cls, Product p) {
		// Every quick-buy screen reads the product under the "product" extra key and hands it on
		// under the same key.
		return App.launch(cls, new Intent(App.context(), cls).putExtra("product", p));
	}

	/** Waits until the store has sent n codes to the mobile (it logs each one). */
	private static void codesSent(final String mobile, final int n) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int sent = 0;
				// Reads the whole log on each poll, so n is a running total for that mobile across
				// the log; the tests therefore take a number from App.freshMobile().
				for (String line : Files.readAllLines(Paths.get("target/store-server.log"), StandardCharsets.UTF_8)) {
					// The prefix ends in a colon and a space, so lines for a longer number that
					// starts with this one are not counted.
					sent += line.startsWith("SMS code for " + mobile + ": ") ? 1 : 0;
				}
				return sent == n;
			}
		});
	}

	/** Clicks with the store out of reach (the proxy moved to a closed port) until a toast shows; returns its text. */
	private static String clickWithoutStore(View v) throws Exception {
		App.storeOut();
		// The finally block restores the store even when no toast appears, so later steps can
		// reach it again.
		try {
			return App.clickForToast(v);
		} finally {
			App.storeBack();
		}
	}

	private static Intent waitForStart(final Class<?> cls) throws Exception {
		// A one-slot array lets the anonymous Callable keep the intent once it has one; the slot
		// is filled only once, so later polls do not call nextStarted again.
		final Intent[] next = new Intent[1];
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (next[0] == null) {
					next[0] = App.nextStarted();
				}
				return next[0] != null;
			}
		});
		// If the first intent started is for a different screen, the test fails here instead of
		// waiting further.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void quickBuyScreenOpensSubmitLoginActivateAndHomeTabs() throws Exception {
		QuickBuyActivity qb = open(QuickBuyActivity.class, product());
		qb.findViewById(R.id.btn_activity_qb_login).performClick();
		opened(LoginActivity.class);
		((RadioButton) qb.findViewById(R.id.tab_btn_more)).setChecked(true);
		// The more tab opens the home tabs with selTabIndex passed as the string "4".
		assertEquals("4", opened(HomeTabHostActivity.class).getStringExtra("selTabIndex"));
		qb.findViewById(R.id.btn_activity_qb_active).performClick();
		opened(ActivateActivity.class);
		qb.findViewById(R.id.btn_activity_qb_quick_buy).performClick();
		assertEquals("100001", ((Product) opened(QuickBuySubmitActivity.class).getSerializableExtra("product")).getCode());
		// After the quick-buy button hands the product to the submit page, the entry screen is
		// finishing.
		assertTrue(qb.isFinishing());
	}

	@Test
	public void submitPageShowsProductAndRegionsAndRefusesMissingFields() throws Exception {
		// Called here so that the later empty-list check covers only what this page does while
		// loading.
		App.mainThreadRequests();
		final QuickBuySubmitActivity s = open(QuickBuySubmitActivity.class, product());
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) s.findViewById(R.id.iv_activity_qb_submit_prod_img)).getDrawable() != null;
			}
		});
		assertEquals("[]", App.mainThreadRequests()); // the picture comes from a worker
		// Lets the page's region loads settle before texts and spinners are read.
		App.idle(500);
		// Price and points come from float fields, so 399 prints as 399.0; the count prints as 2.
		assertEquals("多功能电饭煲 5L 100001 白色 399.0 2 399.0", text(s, R.id.tv_activity_qb_submit_prod_name) + " "
				+ text(s, R.id.tv_activity_qb_submit_prod_code) + " " + text(s, R.id.tv_activity_qb_submit_spec) + " "
				+ text(s, R.id.tv_activity_qb_submit_prod_price) + " " + text(s, R.id.tv_activity_qb_submit_prod_count)
				+ " " + text(s, R.id.tv_activity_qb_submit_prod_jifen));
		assertEquals("798.0", text(s, R.id.tv_activity_qb_submit_prod_total)); // price x count
		assertEquals("798.0", text(s, R.id.tv_qb_final_price));
		assertNotNull(((ImageView) s.findViewById(R.id.iv_activity_qb_submit_prod_img)).getDrawable());
		Spinner province = (Spinner) s.findViewById(R.id.spinner_activity_qb_submit_province);
		Spinner city = (Spinner) s.findViewById(R.id.spinner_activity_qb_submit_city);
		Spinner zone = (Spinner) s.findViewById(R.id.spinner_activity_qb_submit_zone);
		// The city and zone lists are those under the product's province and city, and the city
		// spinner is preselected to the product's city.
		assertEquals("北京 上海 广东 江苏", names(province));
		assertEquals("广州市 深圳市", names(city));
		assertEquals("福田区 南山区", names(zone)); // starts from the product page's province and city
		assertEquals("深圳市", ((MyListItem) city.getSelectedItem()).getName());

		// Submitting before the mobile check is refused. The check button then rejects a missing
		// consignee and a missing detailed address, one per click, before it opens the first check
		// screen.
		s.findViewById(R.id.btn_activity_qb_submit_submit).performClick();
		assertEquals("请先验证手机号", App.lastToast());
		View check = s.findViewById(R.id.btn_qb_submit_mobile_num_valid);
		check.performClick();
		assertEquals("请输入收货人姓名", App.lastToast());
		set(s, R.id.et_activity_qb_submit_consignee, "王五");
		check.performClick();
		assertEquals("请输入收货人详细地址", App.lastToast());
		set(s, R.id.et_activity_qb_submit_region_address, "科技园1号");
		check.performClick();
		Product p = (Product) opened(QuickBuyMobileValid1.class).getSerializableExtra("product");
		// The typed consignee and address travel on inside the product extra.
		assertEquals("王五 科技园1号", p.getConsignee() + " " + p.getRegionAddress());
	}

	@Test
	public void mobileCheckRefusesNumbersOutsideItsPatternAndSendsACode() throws Exception {
		QuickBuyMobileValid1 v = open(QuickBuyMobileValid1.class, product());
		// Three numbers the pattern rejects: eleven digits with a prefix it does not accept, ten
		// digits, and twelve digits. All three give the same toast.
		for (String bad : new String[] { "14012345678", "1381234567", "138123456789" }) {
			set(v, R.id.et_activity_qb_mobile_valid1_inputnum, bad);
			v.findViewById(R.id.btn_activity_qb_mobile_valid1_sendmsg).performClick();
			assertEquals("请输入正确的手机号码!", App.lastToast());
		}
		String mobile = App.freshMobile();
		set(v, R.id.et_activity_qb_mobile_valid1_inputnum, mobile);
		App.mainThreadRequests();
		v.findViewById(R.id.btn_activity_qb_mobile_valid1_sendmsg).performClick();
		codesSent(mobile, 1);
		assertEquals("[]", App.mainThreadRequests()); // the code is asked for from a worker
		// The number moves on to the code screen in the product's phone field.
		assertEquals(mobile, ((Product) opened(QuickBuyMobileValid2.class).getSerializableExtra("product")).getPhone_mob());
	}

	@Test
	public void codeCheckCountsDownRefusesWrongCodeAndLogsInWithRightOne() throws Exception {
		String mobile = App.freshMobile();
		// A code is requested directly, so one is already logged before the screen opens; the
		// resend below makes the total two.
		App.post("/sms/appActive", "mobile", mobile);
		Product p = product();
		p.setPhone_mob(mobile);
		p.setConsignee("王五");
		p.setRegionAddress("科技园1号");
		QuickBuyMobileValid2 v = open(QuickBuyMobileValid2.class, p);
		final QuickBuyMobileValid2 counting = v;
		// The count-down text shows once the timer runs, and the resend button stays disabled
		// until it ends.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(counting, R.id.tv_activity_qb_mobil_valid2_resendmsg).matches("您可以在\\d+秒之后重新请求");
			}
		});
		View resend = v.findViewById(R.id.btn_activity_qb_mobil_num_valid2_resendmsg);
		assertFalse(resend.isEnabled());
		resend.setEnabled(true); // as once the count-down has run out
		App.mainThreadRequests();
		resend.performClick();
		codesSent(mobile, 2);
		assertEquals("[]", App.mainThreadRequests());

		set(v, R.id.et_activity_qb_moblie_valid2_vcode, "x");
		v.findViewById(R.id.btn_activity_qb_moblie_valid2_sub).performClick();
		// The verify reply comes back from a worker, so the failure toast for a wrong code is
		// polled for.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "验证失败".equals(App.lastToast());
			}
		});
		set(v, R.id.et_activity_qb_moblie_valid2_vcode, App.smsCode(mobile));
		v.findViewById(R.id.btn_activity_qb_moblie_valid2_sub).performClick();
		QuickBuySubmitActivity s = App.follow(waitForStart(QuickBuySubmitActivity.class));
		assertTrue(Constans.isLogin);
		assertEquals(mobile, Constans.userId);
		assertEquals(mobile, text(s, R.id.tv_activity_qb_submit_moblie_num));
		assertEquals(View.GONE, s.findViewById(R.id.btn_qb_submit_mobile_num_valid).getVisibility());
	}

	@Test
	public void codeCheckThatCannotReachTheStoreSaysSoAndClosesItsDialog() throws Exception {
		Product p = product();
		p.setPhone_mob(App.freshMobile());
		p.setConsignee("王五");
		p.setRegionAddress("科技园1号");
		QuickBuyMobileValid2 v = open(QuickBuyMobileValid2.class, p);
		set(v, R.id.et_activity_qb_moblie_valid2_vcode, "1234");
		// With the store out of reach, the click gives the network toast and the progress dialog
		// is dismissed, not left showing.
		assertEquals("网络连接不可用, 请检查网络设置！", clickWithoutStore(v.findViewById(R.id.btn_activity_qb_moblie_valid2_sub)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void submitThatCannotReachTheStoreSaysSoAndClosesItsDialog() throws Exception {
		Product p = product();
		p.setPhone_mob("13800138000");
		p.setUserid("13800138000");
		p.setConsignee("王五");
		p.setRegionAddress("科技园1号");
		QuickBuySubmitActivity s = open(QuickBuySubmitActivity.class, p);
		// Waits for the page's own loads first, so that only the submit click meets the outage.
		App.idle(500);
		assertEquals("网络连接不可用, 请检查网络设置！", clickWithoutStore(s.findViewById(R.id.btn_activity_qb_submit_submit)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void doneScreenShowsOrderAndLeadsOn() throws Exception {
		Product p = product();
		p.setUserid("13800138000");
		p.setOrder_id("A100");
		QuickBuyOrderSubmitActivity done = open(QuickBuyOrderSubmitActivity.class, p);
		// The user id and order id come from the product extra; the total is 399 x 2 = 798.0.
		assertEquals("13800138000 A100 798.0", text(done, R.id.tv_activity_qb_order_submit_user_id) + " "
				+ text(done, R.id.tv_activity_qb_order_submit_order_id) + " "
				+ text(done, R.id.tv_activity_qb_order_submit_total));
		done.findViewById(R.id.btn_activity_qb_order_submit_tel).performClick();
		// The call button starts an intent whose data is a tel: URI for the number shown.
		assertEquals("tel:4000-000-000", App.nextStarted().getDataString());
		done.findViewById(R.id.btn_activity_qb_order_list).performClick();
		opened(MyOrderActivity.class);
		done.findViewById(R.id.btn_activity_qb_order_submit_continue).performClick();
		opened(HomeTabHostActivity.class);
	}

	@Test
	public void wholeChainFromProductPagePlacesAnOrderListedForTheNewUser() throws Exception {
		Intent shell = new Intent(App.context(), GoodsDetailTabActivity.class).putExtra("code", "100001");
		// The product page runs inside the detail tab activity, so the test takes that activity's
		// current child from its local activity manager.
		final GoodsProductActivity page = (GoodsProductActivity) App.launch(GoodsDetailTabActivity.class, shell)
				.getLocalActivityManager().getCurrentActivity();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(page, R.id.goods_name_tv).length() > 0;
			}
		});
		GoodsDetailTest.choose((Spinner) page.findViewById(R.id.goods_spec_sp), 1); // 红色: 北京[北京市];广东[广州市,深圳市]
		// Choosing a spec reloads the province spinner with that spec's stock regions; the poll
		// waits until the two provinces are listed.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Spinner province = (Spinner) page.findViewById(R.id.address_add_addressspinner_province);
				return province.getAdapter() != null && names(province).equals("北京 广东");
			}
		});
		((Spinner) page.findViewById(R.id.address_add_addressspinner_province)).setSelection(1);
		// Idles briefly after each selection so the next spinner's list is in place before it is
		// used.
		App.idle(200);
		((Spinner) page.findViewById(R.id.address_add_addressspinner_city)).setSelection(1);
		App.idle(200);
		// One press raises the count to 2, which the handed-on product must carry.
		page.findViewById(R.id.btn_goods_count_add).performClick();
		page.findViewById(R.id.btn_quick_buy).performClick();
		Intent toQb = opened(QuickBuyActivity.class);
		Product chosen = (Product) toQb.getSerializableExtra("product");
		// Second province and second city select the province and city listed first here; spec
		// index 1 carries spec id 10000102.
		assertEquals("广东 深圳市 10000102 2", chosen.getProvince() + " " + chosen.getCity() + " " + chosen.getSpec_id()
				+ " " + chosen.getCount());

		QuickBuyActivity qb = App.follow(toQb);
		qb.findViewById(R.id.btn_activity_qb_quick_buy).performClick();
		QuickBuySubmitActivity submit = App.follow(opened(QuickBuySubmitActivity.class));
		set(submit, R.id.et_activity_qb_submit_consignee, "王五");
		set(submit, R.id.et_activity_qb_submit_region_address, "科技园1号");
		submit.findViewById(R.id.btn_qb_submit_mobile_num_valid).performClick();
		QuickBuyMobileValid1 valid1 = App.follow(opened(QuickBuyMobileValid1.class));
		String mobile = App.freshMobile();
		set(valid1, R.id.et_activity_qb_mobile_valid1_inputnum, mobile);
		valid1.findViewById(R.id.btn_activity_qb_mobile_valid1_sendmsg).performClick();
		QuickBuyMobileValid2 valid2 = App.follow(opened(QuickBuyMobileValid2.class));
		codesSent(mobile, 1);
		set(valid2, R.id.et_activity_qb_moblie_valid2_vcode, App.smsCode(mobile));
		valid2.findViewById(R.id.btn_activity_qb_moblie_valid2_sub).performClick();
		// The code check ends by starting a new submit page off the UI thread, so the start is
		// polled for.
		QuickBuySubmitActivity validated = App.follow(waitForStart(QuickBuySubmitActivity.class));
		// Lets the new page's loads finish before the order is submitted.
		App.idle(500);
		validated.findViewById(R.id.btn_activity_qb_submit_submit).performClick();
		QuickBuyOrderSubmitActivity done = App.follow(waitForStart(QuickBuyOrderSubmitActivity.class));

		final String orderId = text(done, R.id.tv_activity_qb_order_submit_order_id);
		assertTrue(orderId.length() > 0);
		assertEquals(mobile, text(done, R.id.tv_activity_qb_order_submit_user_id));
		assertEquals("798.0", text(done, R.id.tv_activity_qb_order_submit_total));
		done.findViewById(R.id.btn_activity_qb_order_list).performClick();
		MyOrderActivity orders = App.follow(opened(MyOrderActivity.class));
		final ListView list = (ListView) orders.findViewById(R.id.lv_my_order_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// The row item's toString carries the order fields, so the id and the product name are
		// searched for in that text.
		String order = list.getAdapter().getItem(0).toString();
		assertTrue(order, order.contains("order_id=" + orderId) && order.contains("多功能电饭煲 5L"));
	}
}
