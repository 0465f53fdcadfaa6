/*
 * Exercises Plugin's pay and recharge entry points on a Robolectric activity with the client
 * package registered, then reads back the activity each call starts for a result. The payment
 * checks cover which client screen each pay type opens, the extras copied from the order, amount
 * formatting to two decimals, the phone-bill cap, and the rejection of bad amounts with a toast.
 */
package com.galtaria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** 商户 Activity 调用 Plugin 的支付与充值；客户端已安装，版本检查不弹窗 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	private Activity activity;
	private ShadowActivity shadowActivity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowActivity = shadowOf(activity);
		installClient(activity);
	}

	/**
	 * Registering a bare PackageInfo under the client package name is enough for getPackageInfo to
	 * succeed, so CheckApkUpdater skips the install branch; CheckApkUpdaterTest shares this
	 * helper.
	 */
	static void installClient(Activity activity) {
		PackageInfo client = new PackageInfo();
		client.packageName = CheckApkUpdater.CLIENT_PACKAGE;
		shadowOf(activity.getPackageManager()).installPackage(client);
	}

	/**
	 * Fills every field the assertions read; PAYTYPE "0" and "1" select different client screens
	 * in the tests below.
	 */
	private static Hashtable<String, String> order(String payType, String amount) {
		Hashtable<String, String> order = new Hashtable<String, String>();
		order.put(Plugin.MERCHANTID, "M001");
		order.put(Plugin.ORDERSEQ, "S42");
		order.put(Plugin.PAYTYPE, payType);
		order.put(Plugin.ORDERAMOUNT, amount);
		return order;
	}

	/**
	 * Pops the next started intent, so each call consumes one start and returns null when nothing
	 * was started.
	 */
	private IntentForResult started() {
		return shadowActivity.getNextStartedActivityForResult();
	}

	/**
	 * Screen names are class names relative to the client package, so ".PaymentActivity" becomes
	 * com.chinatelecom.bestpayplugin.PaymentActivity.
	 */
	private static void assertScreen(String screen, IntentForResult started, int requestCode) {
		assertEquals(CheckApkUpdater.CLIENT_PACKAGE, started.intent.getComponent().getPackageName());
		assertEquals(CheckApkUpdater.CLIENT_PACKAGE + screen, started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}

	@Test
	public void payStartsPaymentScreenWithOrder() {
		Plugin.pay(activity, order("0", "12.5"));

		IntentForResult started = started();
		assertScreen(".PaymentActivity", started, Plugin.REQUEST_SUBMIT_ORDER);
		Bundle extras = started.intent.getExtras();
		assertEquals("M001", extras.getString(Plugin.MERCHANTID));
		assertEquals("S42", extras.getString(Plugin.ORDERSEQ));
		// The order has no SUBMERCHANTID, yet an empty string is expected rather than null.
		assertEquals("", extras.getString(Plugin.SUBMERCHANTID));
		assertEquals("12.50", extras.getString(Plugin.ORDERAMOUNT));
		assertEquals(1, extras.getInt(Plugin.SDKVERSIONCODE));

		Plugin.pay(activity, order("0", "8"));
		assertEquals("8.00", started().intent.getStringExtra(Plugin.ORDERAMOUNT));

		// Trailing whitespace is accepted rather than refused, and the amount is still padded to
		// two decimals.
		Plugin.pay(activity, order("0", "8 "));
		assertEquals("8.00", started().intent.getStringExtra(Plugin.ORDERAMOUNT));
	}

	@Test
	public void payByPhoneBillIsLimitedToFifty() {
		Plugin.pay(activity, order("1", "50"));
		IntentForResult started = started();
		assertScreen(".BillPayActivity", started, Plugin.REQUEST_SUBMIT_ORDER);
		assertEquals("50.00", started.intent.getStringExtra(Plugin.ORDERAMOUNT));

		// 50 is an inclusive cap: 50 passes, while 50.01 opens the failure screen with an error
		// field in place of an amount.
		Plugin.pay(activity, order("1", "50.01"));
		started = started();
		assertScreen(".widget.CheckFailedActivity", started, Plugin.REQUEST_SUBMIT_ORDER);
		assertEquals("ORDAMOUNT_LIMIT", started.intent.getStringExtra("error_feild"));
		assertFalse(started.intent.hasExtra(Plugin.ORDERAMOUNT));
	}

	@Test
	public void payRefusesBadAmountWithToast() {
		// Covers empty input, three decimals, negatives with and without decimals, and zero; each
		// one gets the same toast and starts nothing.
		for (String amount : new String[] { "", "1.234", "-1.5", "-5", "0" }) {
			ShadowToast.reset();
			Plugin.pay(activity, order("0", amount));
			assertEquals(amount, "金额输入不正确,单位是元,小数点后两位", ShadowToast.getTextOfLatestToast());
			assertNull(amount, started());
		}
	}

	@Test
	public void yzfClientRechargeOpensRechargeScreen() {
		Plugin.yzfClientRecharge(activity, "13800000000");
		IntentForResult started = started();
		assertScreen(".RechargeMainActivity", started, Plugin.REQUEST_BESTPAY_EXCHARGE);
		assertEquals("13800000000", started.intent.getStringExtra("PHONENUM"));
	}

	@Test
	public void userClientRechargeOpensLoginRechargeScreen() {
		Plugin.userClientRecharge(activity, "13900000000");
		IntentForResult started = started();
		assertScreen(".RechargeLoginActivity", started, Plugin.REQUEST_THIRDPART_EXCHARGE);
		assertEquals("13900000000", started.intent.getStringExtra("PHONENUM"));
	}
}
