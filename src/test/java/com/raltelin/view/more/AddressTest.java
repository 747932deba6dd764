/*
 * The tests drive the address book and its form with newly created users, and check the results
 * both on screen and by asking the store through addresses(). The region spinners are chained:
 * choosing a province refills the city spinner, and choosing a city refills the district spinner.
 * Each choice is followed by a short idle so the refill has run before the next step. The add flow
 * goes from the list's filter button to the form, then back to the list with isEdit kept. The
 * delete flow confirms in an AlertDialog and lands on the member centre. One test adds a city with
 * no districts to the local region database before the form opens.
 */
package com.raltelin.view.more;

import static com.raltelin.host.App.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltelin.R;
import com.raltelin.database.DBAdapter;
import com.raltelin.host.App;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The address book (AddressListActivity) and its form (AddAddressActivity) with regions from the shipped region data. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Set by each test that creates a user; addresses() asks the store for that user's addresses.
	 */
	private String mobile;

	@Before
	public void setUp() {
		App.freshProcess();
	}

	private JSONArray addresses() throws Exception {
		return App.post("/appHome/address", "userid", mobile).getJSONArray("result");
	}

	/**
	 * isEdit is passed as the string "true"; the form returns to the list carrying the same extra.
	 */
	private static AddressListActivity editableList(Intent intent) {
		intent.putExtra("isEdit", "true");
		return App.launch(AddressListActivity.class, intent);
	}

	private static ListView shownRows(AddressListActivity page) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.lv_tv_hot_recent_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Returns only once a row view is laid out, so it suits lists expected to hold at
				// least one address.
				return list.getChildCount() > 0;
			}
		});
		return list;
	}

	private static Spinner spinner(AddAddressActivity form, int id) {
		return (Spinner) form.findViewById(id);
	}

	private static void choose(AddAddressActivity form, int id, int position) {
		spinner(form, id).setSelection(position);
		// The short idle lets the selection listener refill the dependent spinners before the next
		// choice or read.
		App.idle(100);
	}

	private static void fill(AddAddressActivity form, String consignee, String mobile, String street) {
		((TextView) form.findViewById(R.id.ed_address_add_reciever)).setText(consignee);
		((TextView) form.findViewById(R.id.ed_address_add_phonenum)).setText(mobile);
		((TextView) form.findViewById(R.id.address_add_particularaddress)).setText(street);
	}

	@Test
	public void addedAddressIsPostedWithItsRegionAndShownInTheList() throws Exception {
		mobile = App.newUserLoggedIn("123456");
		AddressListActivity book = editableList(new Intent(App.context(), AddressListActivity.class));
		final View empty = book.findViewById(R.id.activity_empty_img);
		// A new user has no addresses, so the empty image appearing shows that the first load has
		// finished before the form is opened.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});

		book.findViewById(R.id.btn_filter).performClick();
		AddAddressActivity form = App.follow(App.nextStarted());
		// Gives the form time to fill its spinners before a position is chosen.
		App.idle(100);
		// Positions start at zero: province 2 is the third of the four shipped provinces, and city
		// 1 and district 1 are the second entries, which the row below shows as the Shenzhen city
		// and Nanshan district names.
		choose(form, R.id.address_add_addressspinner_province, 2);
		choose(form, R.id.address_add_addressspinner_city, 1);
		choose(form, R.id.address_add_addressspinner_zone, 1);
		fill(form, "王五", mobile, "科技园1号");
		((TextView) form.findViewById(R.id.ed_address_add_zipcode)).setText("518057");
		// Clears what has been recorded on the main thread, so the empty result after the click
		// means saving made no request on the main thread.
		App.mainThreadRequests();
		assertEquals("添加成功", App.clickForToast(form.findViewById(R.id.address_add_button)));
		assertEquals("[]", App.mainThreadRequests());

		Intent back = App.nextStarted();
		assertEquals("true", back.getStringExtra("isEdit"));
		ListView list = shownRows(App.<AddressListActivity>follow(back));
		View row = list.getChildAt(0);
		assertEquals("322", ((TextView) row.findViewById(R.id.region_id)).getText().toString());
		// The row's texts are also the failure message; the empty landline field shows as nothing
		// after its label.
		assertTrue(App.texts(row), App.texts(row).startsWith("地址1 | 删除 | 收货人 : 王五 | 手机 : " + mobile
				+ " | 地址 : 广东 深圳市 南山区 科技园1号 | 固话 :  | 邮编 : 518057 |"));
	}

	@Test
	public void deleteRemovesTheAddressAndReturnsToTheMemberCentre() throws Exception {
		mobile = App.newUserLoggedIn("123456");
		// Seeds the address through the store directly, so only deleting goes through the screen.
		App.post("/appHome/addressAdd", "userid", mobile, "consignee", "赵六", "region_id", "111", "region_name",
				"北京 北京市 东城区", "region_address", "东长安街2号", "phone_mob", mobile, "phone_tel", "", "zipcode", "");
		ListView list = shownRows(editableList(new Intent(App.context(), AddressListActivity.class)));

		list.getChildAt(0).findViewById(R.id.address_item_delete_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		App.mainThreadRequests();
		assertEquals("删除成功", App.clickForToast(confirm.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("[]", App.mainThreadRequests());
		assertEquals(MyRalteLinActivity.class.getName(), App.nextStarted().getComponent().getClassName());
		// The store itself reports no addresses left, separately from what the screen shows.
		assertEquals(0, addresses().length());
	}

	@Test
	public void aCityWithoutDistrictsIsSavedWithoutTheDistrictChosenBefore() throws Exception {
		mobile = App.newUserLoggedIn("123456");
		DBAdapter shipped = new DBAdapter(App.context());
		shipped.open(); // copies the shipped regions, to which a city without districts is added
		shipped.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(App.context().getDatabasePath("jiayoushopping.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Values are id, parent and name; parent 4 is the province the saved name shows as
		// Jiangsu, and id 43 has no children.
		db.execSQL("insert into shop_region values (43, 4, '无锡市')");
		db.close();
		AddAddressActivity form = App.launch(AddAddressActivity.class);
		App.idle(100);
		choose(form, R.id.address_add_addressspinner_province, 3);
		// A district is chosen while the province's first city is still selected, and only then is
		// the city changed to index 2, the added city, which has no districts.
		choose(form, R.id.address_add_addressspinner_zone, 1);
		choose(form, R.id.address_add_addressspinner_city, 2);
		fill(form, "王五", mobile, "人民路1号");
		assertEquals("添加成功", App.clickForToast(form.findViewById(R.id.address_add_button)));
		JSONObject saved = addresses().getJSONObject(0);
		// The saved region must be the city's own id 43, not the district chosen before the city
		// changed.
		assertEquals("43 江苏 无锡市", saved.getString("region_id") + " " + saved.getString("region_name"));
	}

	@Test
	public void regionSpinnersFollowTheChosenParent() {
		AddAddressActivity form = App.launch(AddAddressActivity.class);
		App.idle(100);
		// The first province is selected by default, so its first city and that city's districts
		// fill the lower spinners.
		assertEquals("北京 上海 广东 江苏", names(spinner(form, R.id.address_add_addressspinner_province)));
		assertEquals("北京市", names(spinner(form, R.id.address_add_addressspinner_city)));
		assertEquals("东城区 西城区 朝阳区", names(spinner(form, R.id.address_add_addressspinner_zone)));

		choose(form, R.id.address_add_addressspinner_province, 3);
		// Province index 3 refills both lower spinners, and city index 1 refills only the
		// districts.
		assertEquals("南京市 苏州市", names(spinner(form, R.id.address_add_addressspinner_city)));
		assertEquals("玄武区 鼓楼区", names(spinner(form, R.id.address_add_addressspinner_zone)));
		choose(form, R.id.address_add_addressspinner_city, 1);
		assertEquals("姑苏区 吴中区", names(spinner(form, R.id.address_add_addressspinner_zone)));
	}

	@Test
	public void formRefusesAnEmptyConsigneeMobileOrStreet() {
		AddAddressActivity form = App.launch(AddAddressActivity.class);
		App.idle(100);
		String[][] cases = { { "", "13800138000", "东长安街1号" }, { "张三", "", "东长安街1号" }, { "张三", "13800138000", "" } };
		for (String[] c : cases) {
			// fill rewrites all three fields each time, so every case leaves exactly one required
			// field empty.
			fill(form, c[0], c[1], c[2]);
			form.findViewById(R.id.address_add_button).performClick();
			assertEquals("必填字段没有全部填写!", App.lastToast());
			// A refused form starts no screen.
			assertNull(App.nextStarted());
		}
	}
}
