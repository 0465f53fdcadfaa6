/*
 * Reads the installed client package's version once, at construction, then either asks Plugin to
 * offer installing it or quits the calling thread's Looper so that thread can finish.
 */
package com.galtaria.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

/** 版本检查：客户端插件未安装时提示安装 */
public class CheckApkUpdater {

	/** Plugin 的 Intent 所指向的客户端包名 */
	static final String CLIENT_PACKAGE = "com.chinatelecom.bestpayplugin";

	/** 已安装客户端的版本号，未安装时为 Plugin.INSTALL_NEEDED */
	private int versionCode;

	public CheckApkUpdater(Context context) {
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					CLIENT_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = Plugin.INSTALL_NEEDED;
		}
	}

	/** 在已准备 Looper 的线程上调用：需要安装时弹出安装窗口，否则结束该线程的 Looper */
	public void ApkUpdater(Context context) {
		if (versionCode == Plugin.INSTALL_NEEDED) {
			Plugin.installPlugin(context);
		} else {
			// myLooper() is null on a thread with no prepared Looper.
			Looper.myLooper().quit();
		}
	}
}
