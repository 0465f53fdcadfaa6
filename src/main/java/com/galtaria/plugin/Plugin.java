/*
 * Launches an external payment plugin app's screens for orders and phone recharge, and installs
 * that plugin from an APK bundled with this app. Each public launch method first starts a
 * background update check through CheckApkUpdater. It then builds an Intent with an explicit
 * component and starts it for a result under one of the REQUEST_ constants, so the calling
 * Activity must match those codes in onActivityResult. pay copies the caller's order fields into a
 * Bundle under the same key names and validates the amount before choosing the plugin screen.
 * installPlugin asks the user first; copyApkFromAssets then writes the APK to private files and
 * hands it to the system installer through apkUri.
 */
package com.galtaria.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * All members are static, and the class keeps no instance state, only key names, request codes and
 * limits.
 */
public class Plugin {

	/** 在线支付返回的结果码 */
	/** 提交订单问题，包括付款等 */
	public static final int REQUEST_SUBMIT_ORDER = 1000;
	/**
	 * 1001 is used by yzfClientRecharge and 1002 by userClientRecharge. Together with
	 * REQUEST_SUBMIT_ORDER from pay, these codes let onActivityResult tell the three launches
	 * apart.
	 */
	public static final int REQUEST_BESTPAY_EXCHARGE = 1001;
	public static final int REQUEST_THIRDPART_EXCHARGE = 1002;

	
	/** 测试版本号 1：最初版本 */
	private static final int SDK_VERSION_CODE = 1;

	/** 平台提交参数名称 */
	public static final String ACCOUNTID = "ACCOUNTID";
	/**
	 * Each key both reads the caller's Hashtable and writes the Bundle sent to the plugin, so
	 * changing a value changes the contract on both sides.
	 */
	public static final String ATTACH = "ATTACH";
	public static final String ATTACHAMOUNT = "ATTACHAMOUNT";
	public static final String BACKMERCHANTURL = "BACKMERCHANTURL";
	public static final String CURTYPE = "CURTYPE";
	public static final String CUSTOMERID = "CUSTOMERID";
	public static final String DIVDETAILS = "DIVDETAILS";
	
	public static final String GOODPAYTYPE = "GOODPAYTYPE"; 
	public static final String GOODSCODE = "GOODSCODE";
	public static final String GOODSNAME = "GOODSNAME";
	public static final String GOODSNUM = "GOODSNUM";
	public static final String BUSITYPE = "BUSITYPE";
	public static final String MAC = "MAC";
	public static final String KEY = "KEY";
	public static final String MERCHANTID = "MERCHANTID";
	public static final String MERCHANTPHONE = "MERCHANTPHONE";
	public static final String MERCHANTPWD = "MERCHANTPWD";
	/**
	 * The constant name and its string differ, so callers must put this value under "USERACCOUNT".
	 */
	public static final String MERCHANTUSERACOUNT = "USERACCOUNT";
	public static final String ORDERAMOUNT = "ORDERAMOUNT";
	public static final String ORDERREQTRANSEQ = "ORDERREQTRANSEQ";
	public static final String ORDERSEQ = "ORDERSEQ";
	public static final String ORDERTIME = "ORDERTIME";
	public static final String ORDERVALIDITYTIME = "ORDERVALIDITYTIME";
	public static final String PAYTYPE = "PAYTYPE";
	public static final String PRODUCTAMOUNT = "PRODUCTAMOUNT";
	public static final String PRODUCTDESC = "PRODUCTDESC";
	public static final String PRODUCTID = "PRODUCTID";
	public static final String SUBMERCHANTID = "SUBMERCHANTID";
	public static final String USERIP = "USERIP";
	/**
	 * This key is sent with putInt, while every other key in pay carries a string.
	 */
	public static final String SDKVERSIONCODE = "SDKVERSIONCODE";
	public static int INSTALL_NEEDED = -1;
	
	/** 单客支付最大支持金额 */
	private static final float LIMIT_BILL_ORDER_AMOUNT = 50;
	
	/** 支付方式 1:话费支付 */
	private static final String PAY_TYPE_BILLPAY = "1";
	/**
	 * These values go under the "error_feild" extra when the plugin's check-failed screen is
	 * opened instead of a payment screen.
	 */
	private static final String ERR_FEILD_ORDAMOUNT = "ORDAMOUNT";
	private static final String ERR_FEILD_ORDAMOUNT_LIMIT = "ORDAMOUNT_LIMIT";
	
	public static void pay(Context context, Hashtable<String, String> orderInfo) {
		
		 // The update check runs on its own thread and is not awaited, so the launch below goes
		 // ahead whatever its outcome.
		 Plugin.CheckUpdterApk(context);
		
		 Bundle data = new Bundle();
		 // Fields copied directly, like this one, may be null if the caller left them out. The
		 // optional fields below are instead normalized, so a missing or empty value becomes "".
		 data.putString(Plugin.MERCHANTID, orderInfo.get(Plugin.MERCHANTID));
		 /* 子商户号 */
		 if (TextUtils.isEmpty(orderInfo.get(Plugin.SUBMERCHANTID))) {
			 data.putString(Plugin.SUBMERCHANTID, "");
		 } else {
				data.putString(Plugin.SUBMERCHANTID,
								orderInfo.get(Plugin.SUBMERCHANTID));
		}
		data.putString(Plugin.BUSITYPE, orderInfo.get(Plugin.BUSITYPE));
		data.putString(Plugin.MAC, orderInfo.get(Plugin.MAC));// mac用约定算法加密
		
		/* 商户密码　*/
		data.putString(Plugin.MERCHANTPWD,orderInfo.get(Plugin.MERCHANTPWD));
		/* 商户订单号　*/
		data.putString(Plugin.ORDERSEQ, orderInfo.get(Plugin.ORDERSEQ));
		 /* 商户请求交易流水号 */
		data.putString(Plugin.ORDERREQTRANSEQ,
				orderInfo.get(Plugin.ORDERREQTRANSEQ));
		 /* 请求时间精确到毫秒*/
		data.putString(Plugin.ORDERTIME, orderInfo.get(Plugin.ORDERTIME));
		 /*　订单有效时间*/
		data.putString(Plugin.ORDERVALIDITYTIME,
				orderInfo.get(Plugin.ORDERVALIDITYTIME));
		 /*　产品描述*/
		data.putString(Plugin.PRODUCTDESC, orderInfo.get(Plugin.PRODUCTDESC));
		data.putInt(Plugin.SDKVERSIONCODE, SDK_VERSION_CODE);
		 /* 客户标识  */
		if (TextUtils.isEmpty(orderInfo.get(Plugin.CUSTOMERID))) {
			 data.putString(Plugin.CUSTOMERID, "");
		} else {
			 data.putString(Plugin.CUSTOMERID,
					orderInfo.get(Plugin.CUSTOMERID));
		}
		if (TextUtils.isEmpty(orderInfo.get(Plugin.PRODUCTAMOUNT))) {
			 data.putString(Plugin.PRODUCTAMOUNT, "");
		 } else {
			 data.putString(Plugin.PRODUCTAMOUNT,
					orderInfo.get(Plugin.PRODUCTAMOUNT));
		}
		if (TextUtils.isEmpty(orderInfo.get(Plugin.ATTACHAMOUNT))) {
			 data.putString(Plugin.ATTACHAMOUNT, "");
		} else {
			data.putString(Plugin.ATTACHAMOUNT,
					orderInfo.get(Plugin.ATTACHAMOUNT));
		}
		data.putString(Plugin.CURTYPE, orderInfo.get(Plugin.CURTYPE));
		data.putString(Plugin.BACKMERCHANTURL,
				orderInfo.get(Plugin.BACKMERCHANTURL));
		if (TextUtils.isEmpty(orderInfo.get(Plugin.ATTACH))) {
			data.putString(Plugin.ATTACH, "");
		} else {
			data.putString(Plugin.ATTACH, orderInfo.get(Plugin.ATTACH));
		}
		if (TextUtils.isEmpty(orderInfo.get(Plugin.PRODUCTID))) {
			data.putString(Plugin.PRODUCTID, "");
		} else {
			data.putString(Plugin.PRODUCTID, orderInfo.get(Plugin.PRODUCTID));
		}
		// 商户用户的IP,需要终端获取
		data.putString(Plugin.USERIP, orderInfo.get(Plugin.USERIP));
		// 分账串
		if (TextUtils.isEmpty(orderInfo.get(Plugin.DIVDETAILS))) {
			data.putString(Plugin.DIVDETAILS, "");
		} else {
			data.putString(Plugin.DIVDETAILS, orderInfo.get(Plugin.DIVDETAILS));
		}
		data.putString(Plugin.ACCOUNTID, orderInfo.get(Plugin.ACCOUNTID));
		data.putString(Plugin.KEY, orderInfo.get(Plugin.KEY));
		// 用户在商户的唯一标识
		if (TextUtils.isEmpty(orderInfo.get(Plugin.MERCHANTUSERACOUNT))) {
			data.putString(Plugin.MERCHANTUSERACOUNT, "");
		} else {
			data.putString(Plugin.MERCHANTUSERACOUNT,
					orderInfo.get(Plugin.MERCHANTUSERACOUNT));
		}
		// 商户手机号
		if (TextUtils.isEmpty(orderInfo.get(Plugin.MERCHANTPHONE))) {
			data.putString(Plugin.MERCHANTPHONE, "");
		} else {
			data.putString(Plugin.MERCHANTPHONE,
					orderInfo.get(Plugin.MERCHANTPHONE));
		}
		// 支付方式
		if (TextUtils.isEmpty(orderInfo.get(Plugin.GOODPAYTYPE))) {
			data.putString(Plugin.GOODPAYTYPE, "");
		} else {
			data.putString(Plugin.GOODPAYTYPE,
					orderInfo.get(Plugin.GOODPAYTYPE));
		}
		// 商品代码
		if (TextUtils.isEmpty(orderInfo.get(Plugin.GOODSCODE))) {
			data.putString(Plugin.GOODSCODE, "");
		} else {
			data.putString(Plugin.GOODSCODE, orderInfo.get(Plugin.GOODSCODE));
		}
		// 商品名称
		if (TextUtils.isEmpty(orderInfo.get(Plugin.GOODSNAME))) {
			data.putString(Plugin.GOODSNAME, "");
		} else {
			data.putString(Plugin.GOODSNAME, orderInfo.get(Plugin.GOODSNAME));
		}
		// 商品数量
		if (TextUtils.isEmpty(orderInfo.get(Plugin.GOODSNUM))) {
			data.putString(Plugin.GOODSNUM, "");
		} else {
			data.putString(Plugin.GOODSNUM, orderInfo.get(Plugin.GOODSNUM));
		}
		// The intent gets a component and extras only once the amount is accepted. On rejection
		// the method returns before launching anything.
		Intent intent=new Intent();
		double orderamount = 0;
		String orderstr = orderInfo.get(Plugin.ORDERAMOUNT);
		String paytype = orderInfo.get(Plugin.PAYTYPE);
		boolean validAmount = true;
		
		// A null or non-numeric amount makes parseDouble throw, which marks the amount invalid.
		try {
			orderamount = Double.parseDouble(orderstr);
		} catch (Exception ex) {
			validAmount = false;
		}
		if (validAmount) {
			// Decimal amounts must be positive with at most two fraction digits. For example,
			// "12.5" passes and "12.345" fails with three digits. "0.00" parses to 0, so it falls
			// through to the next branch and is rejected there.
			if (orderamount > 0 && orderstr.contains(".")) {
				int pointindex = orderstr.lastIndexOf(".");
				int lenafterpoint = orderstr.substring(pointindex + 1)
						.length();
				if (lenafterpoint > 2) {
					validAmount = false;
				}
			} else if (orderstr.contains(".") || orderamount <= 0) {
				validAmount = false;
			} else {
				// Whole positive amounts are scaled to two places: "30" becomes 30.00 and then the
				// double 30.0. Zero or negative whole numbers such as "-5" were already rejected
				// by the branch above.
				BigDecimal tmpbd = new BigDecimal(orderstr.trim());
				tmpbd = tmpbd.setScale(2,
						BigDecimal.ROUND_HALF_UP);
				String smallpricestr = tmpbd.toString();
				orderamount = Double.parseDouble(smallpricestr);
			}
		}
		if (!validAmount) {
			Toast.makeText(context, "金额输入不正确,单位是元,小数点后两位",Toast.LENGTH_SHORT).show();
			return;
		    }
		// Both launch paths format the amount with exactly two decimals, so 12.5 is sent as
		// "12.50".
		DecimalFormat fnum = new DecimalFormat("0.00");
		// Pay type "1" uses the bill-pay screen, capped at 50. An amount of 50 is allowed, while
		// 50.01 instead opens the plugin's check-failed screen carrying only the error field,
		// without the order Bundle.
		if (PAY_TYPE_BILLPAY.equals(paytype)) {
			if (orderamount > LIMIT_BILL_ORDER_AMOUNT) {
				// 话费支付时要求订单金额不超过 50 元
					markErrFeildForIntent(intent,
							ERR_FEILD_ORDAMOUNT_LIMIT);
				} else {
					data.putString(Plugin.ORDERAMOUNT,
							fnum.format(orderamount));
					intent.putExtras(data);
					intent.setComponent(new ComponentName(
							"com.chinatelecom.bestpayplugin",
							"com.chinatelecom.bestpayplugin.BillPayActivity"));
				}
			} else {
				// Every other pay type, including null, goes to the general payment screen with no
				// amount cap.
				data.putString(Plugin.ORDERAMOUNT, fnum.format(orderamount));
				intent.putExtras(data);
				intent.setComponent(new ComponentName(
						"com.chinatelecom.bestpayplugin",
						"com.chinatelecom.bestpayplugin.PaymentActivity"));
			}
		// A launch failure is caught and ignored, for example a context that is not an Activity or
		// a plugin app that is not installed. The caller then gets no result for
		// REQUEST_SUBMIT_ORDER.
		try{	
			((Activity) context).startActivityForResult(intent,
						REQUEST_SUBMIT_ORDER);
		 }catch (Exception e){
		}
	}
	/**
	 * Opens the plugin's recharge screen with the phone number as the only extra. Launch failures
	 * are ignored, as in pay.
	 */
	public static void yzfClientRecharge(Context context, String phoneNumber) {
		
		Plugin.CheckUpdterApk(context);
		
		Bundle data = new Bundle();
		data.putString("PHONENUM", phoneNumber);
		Intent intent = new Intent();
		intent.putExtras(data);
		intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
				"com.chinatelecom.bestpayplugin.RechargeMainActivity"));
		try{
			((Activity) context).startActivityForResult(intent,
					REQUEST_BESTPAY_EXCHARGE);
		 }catch (Exception e){
		}
	}
	/**
	 * Works like yzfClientRecharge but opens the plugin's recharge login screen and reports under
	 * REQUEST_THIRDPART_EXCHARGE.
	 */
	public static void userClientRecharge(Context context, String phone) {
		
		Plugin.CheckUpdterApk(context);
		
		Bundle b = new Bundle();
		b.putString("PHONENUM", phone);
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
				"com.chinatelecom.bestpayplugin.RechargeLoginActivity"));
		try{	
			((Activity) context).startActivityForResult(intent,
			 		REQUEST_THIRDPART_EXCHARGE);
		}catch (Exception e){
			
		}
	
	}

	/**
	 * Returns true once the APK copy completes; a failure while copying returns false, and the
	 * installer is not started. The branch depends on the external storage state, yet both
	 * branches write into the app's internal files directory. The first branch reads the asset
	 * named by fileName, while the second reads a fixed resource path whatever fileName is.
	 */
	@SuppressLint({ "WorldReadableFiles", "NewApi" })
	private static boolean copyApkFromAssets(Context context, String fileName) {
		boolean copyIsFinish = false;
		// 1.判断存储卡是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 获取应用私有文件目录，其他应用无法改写其中的安装包
			String fileDiv = context.getFilesDir().getAbsolutePath();
			// 2.判断文件夹是否存在，不存在则创建
			if (!new File(fileDiv).exists()) {
				new File(fileDiv).mkdirs();
			}
			// apk 命名为 BestpayClient.apk
			fileDiv = fileDiv + "/" + "BestpayClient.apk";
			// 3.判断目标文件 BestpayClient.apk 是否存在，存在则删除。
			if (new File(fileDiv).exists()) {
				// The previous APK is removed so that createNewFile below starts from a new, empty
				// file.
				new File(fileDiv).delete();
			}

			// 4.开始复制apk
			try (InputStream is = context.getAssets().open(fileName)) {// 得到输入对象
				File file = new File(fileDiv);
				file.createNewFile();
				// 使文件对其他应用可读
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					file.setWritable(true, true);
					file.setReadable(true, false);
				}
				// 复制文件
				try (FileOutputStream fos = new FileOutputStream(file)) {// 得到输出流对象
					byte[] temp = new byte[1024];// 设置字节数组，用于缓存读到的字节信息
					int i = 0;
					// 开始复制文件
					while ((i = is.read(temp)) > 0) {
						fos.write(temp, 0, i);
					}
					fos.flush();
				}
				// This flag is set before the installer launch, so an exception thrown by
				// startActivity reaches the caller rather than becoming a false return.
				copyIsFinish = true;
			} catch (IOException e) {
				return copyIsFinish;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri(context, new File(fileDiv)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);

		} else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setAction(Intent.ACTION_VIEW);
			// Android 7.0 起以 content:// 交给安装器，文件无须对其他应用可读（目标 SDK 24 起也不允许）
			try (InputStream is = context.getClass()
						.getResourceAsStream("/assets/BestpayClient.apk");
					FileOutputStream fos = context.openFileOutput("BestpayClient.apk",
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE
									: Context.MODE_WORLD_READABLE)) { // 获得FileOutputStream
				byte[] buffer = new byte[1024]; // 定义byte数组
				int len = 0; // 定义长度
				// If the resource is absent, getResourceAsStream returns null and the read throws.
				// The catch below turns that into false.
				while ((len = is.read(buffer)) != -1) // 将InputStream流中的信息写入BestpayClient.apk文件
				{
					fos.write(buffer, 0, len);
				}
				fos.flush();
			} catch (Exception e) {
				return copyIsFinish;
			}
			// openFileOutput writes into getFilesDir, so this path names the file just written.
			File f = new File(context.getFilesDir().getPath()
					+ "/BestpayClient.apk");
			intent.setDataAndType(apkUri(context, f),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			copyIsFinish = true;
		}
		return copyIsFinish;
	}

	/** 安装包的 Uri：Android 7.0 起 file:// 不能交给其他应用，改由 FileProvider 给出 content:// */
	private static Uri apkUri(Context context, File apk) {
		// The authority must match a FileProvider declared in the app manifest whose paths cover
		// the files directory; otherwise getUriForFile throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context,
					context.getPackageName() + ".fileprovider", apk);
		}
		return Uri.fromFile(apk);
	}

	/**
	 * 插件安装 弹出窗口 选择确定或取消 确定：复制插件 apk 并启动安装
	 * 
	 * @param context
	 */
	public static void installPlugin(Context context) {
	    // The context must be able to show a dialog. Only the confirm button copies and installs,
	    // and a false return shows a failure toast; cancel just closes the dialog.
	    new AlertDialog.Builder(context).setMessage("使用翼支付支付方式需要先安装翼支付客户端插件，请问你需要安装客户端插件吗？")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				if (!copyApkFromAssets(context, "BestpayClient.apk")) {
					Toast.makeText(context, "安装失败", Toast.LENGTH_LONG).show();
				}
			    }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
	}

	/**
	 * Redirects the payment intent to the plugin's check-failed screen, naming the failed field
	 * under "error_feild". putExtras merges with any extras already on the intent.
	 */
	private static void markErrFeildForIntent(Intent data, String err_feild) {
		Bundle err_msg = new Bundle();
		err_msg.putString("error_feild", err_feild);
		data.putExtras(err_msg);
		data.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
				"com.chinatelecom.bestpayplugin.widget.CheckFailedActivity"));
	}
	/* 版本检查 */
		public static void CheckUpdterApk(Context context) {
			// The updater is created on the calling thread before the new thread starts.
			// Looper.prepare gives the background thread a message queue so the updater can use
			// Looper-based Android calls, and Looper.loop then blocks that thread while it
			// processes those messages.
			final CheckApkUpdater cau = new CheckApkUpdater(context);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					cau.ApkUpdater(context);
					Looper.loop();
				}
			}).start();
		}
	
}
