/*
 * Drives Plugin.pay with a minimal order and checks both outcomes of the client check. With the
 * client package absent, an install prompt appears. With it present, the check's thread ends and
 * no dialog shows.
 */
package com.galtaria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** 支付前的客户端检查：Plugin.CheckUpdterApk 在自己的 Looper 线程上运行 CheckApkUpdater */
@RunWith(RobolectricTestRunner.class)
public class CheckApkUpdaterTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void pay() {
		Hashtable<String, String> order = new Hashtable<String, String>();
		order.put(Plugin.PAYTYPE, "0");
		order.put(Plugin.ORDERAMOUNT, "1");
		Plugin.pay(activity, order);
	}

	@Test
	public void missingClientOffersInstall() throws InterruptedException {
		pay();
		AlertDialog dialog = null;
		// The check runs on another thread, so this polls up to 100 times at 50 ms each, about
		// five seconds, until a dialog appears.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		assertEquals("使用翼支付支付方式需要先安装翼支付客户端插件，请问你需要安装客户端插件吗？",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void installedClientEndsCheckWithoutDialog() throws InterruptedException {
		PluginTest.installClient(activity);
		// Threads alive before and after pay are compared, and the difference is taken as the
		// threads that pay started.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		pay();
		Set<Thread> checks = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		checks.removeAll(before);
		for (Thread check : checks) {
			// Waits up to five seconds for each thread, which should end once CheckApkUpdater
			// quits its Looper.
			check.join(5000);
			assertFalse(check.isAlive());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
