/*
 * Calls Plugin.installPlugin on a Robolectric activity, answers its dialog with one button, and
 * checks the result. OK copies the client apk, bundled as a test resource, into the app's files
 * directory and starts an installer for that copy. Cancel leaves no copy, no started activity and
 * no toast. Shared storage must stay empty whether or not it is mounted.
 */
package com.galtaria.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 安装插件：确定把商户应用携带的客户端安装包复制到应用私有文件并启动安装，取消什么都不做 */
@RunWith(RobolectricTestRunner.class)
public class InstallPluginTest {

	private Activity activity;
	private File external;
	private File internal;

	@Before
	public void setUp() throws ClassNotFoundException {
		// FileProvider keeps the roots it first read; Robolectric gives each test other files
		((Map<?, ?>) ReflectionHelpers.getStaticField(
				Class.forName("androidx.core.content.FileProvider"), "sCache")).clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This shared-storage path under bestpay/ is only checked for absence and is never written
		// by the tests.
		external = new File(Environment.getExternalStorageDirectory(), "bestpay/BestpayClient.apk");
		internal = new File(activity.getFilesDir(), "BestpayClient.apk");
	}

	private void answer(int button) {
		Plugin.installPlugin(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The click alone does not run work posted to the main thread, so idling the main looper
		// lets it finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] bundledPackage() throws IOException {
		// Reads the expected bytes from the classpath copy of the asset, which both the file copy
		// and the content URI must match.
		try (InputStream in = getClass().getResourceAsStream("/assets/BestpayClient.apk")) {
			return in.readAllBytes();
		}
	}

	/** 安装器经 FileProvider 的 content:// 读取应用私有文件中的副本 */
	private void assertInstallerStarted() throws IOException {
		assertArrayEquals(bundledPackage(), Files.readAllBytes(internal.toPath()));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		Uri data = installer.getData();
		assertEquals("content://com.galtaria.plugin.fileprovider/bestpay/BestpayClient.apk", data.toString());
		// Opening the content URI goes through the FileProvider, which proves the URI resolves to
		// the copy and not only that its string is right.
		try (InputStream in = activity.getContentResolver().openInputStream(data)) {
			assertArrayEquals(bundledPackage(), in.readAllBytes());
		}
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
		// Masking with the two flags checks that both are set while allowing any other flags.
		assertEquals(flags, installer.getFlags() & flags);
		// A null toast text means no error toast was shown on the install path.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okCopiesToAppFilesNotSharedStorageWhenMounted() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertInstallerStarted();
		assertFalse(external.exists());
	}

	@Test
	public void okCopiesToAppFilesWithoutStorage() throws IOException {
		// No storage state is set here, so the copy must not depend on shared storage being
		// mounted.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertInstallerStarted();
		assertFalse(external.exists());
	}

	@Test
	public void cancelCopiesAndStartsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(external.exists());
		assertFalse(internal.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
