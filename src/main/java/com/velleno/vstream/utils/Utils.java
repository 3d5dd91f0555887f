/*
 * Static helpers used across the app: time, IP and version formatting, checks for locale, network,
 * password strength and device ids, custom dialog builders, permission requests and QR bitmap
 * rendering. No instance is made, and shared state sits in static fields: g_current_oem is read by
 * getChannelID, getChannelName and isAbnormaDevid, and lastClickTime is read and written by
 * isFastDoubleClick. Several helpers reach resources and system services through the static
 * MyApplication.app. The record-schedule helpers share one encoding: a day is 48 half-hour slots,
 * slot n = hour * 2 + minute / 30, with one character per slot in a schedule string. Most dialog
 * builders call show() before setContentView and hand the shown dialog back to the caller, who
 * closes it from the supplied click listener.
 */
package com.velleno.vstream.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welteren.core.utils.DataConvertUtils;
import com.welteren.core.utils.SignEnum;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.MyApplication;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.entity.DateTimeVO;
import com.velleno.vstream.entity.DateWeekVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.TimeVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.widget.WheelView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils
{
	/**
	 * Window in milliseconds inside which isFastDoubleClick treats a click as a repeat of the last
	 * accepted one.
	 */
	private static final int MIN_CLICK_DELAY_TIME = 500;
	/**
	 * Time of the last click that isFastDoubleClick accepted. It is one static value for every
	 * caller, so a click on one view can make a quick click on another view count as a repeat.
	 */
	private static long lastClickTime;

	public static final String TAG = Utils.class.getSimpleName();

	/**
	 * Variant selector compared with g_oem_ipliveplus by getChannelID, getChannelName and
	 * isAbnormaDevid; with the default 1 it equals g_oem_vstream, so those methods take their
	 * non-ipliveplus branch.
	 */
	public static int g_current_oem = 1;
	public static int g_oem_ipliveplus = 2;
	public static int g_oem_vstream = 1;

	/**
	 * Returns "ipliveplus" only when g_current_oem equals g_oem_ipliveplus; any other value,
	 * including the default, gives "vstreampush".
	 */
	public static String getChannelID()
	{
		String channel = "vstreampush";
		if (Utils.g_current_oem == Utils.g_oem_ipliveplus) {
			channel = "ipliveplus";
		}
		return channel;
	}

	/**
	 * Same decision as getChannelID, so both return the same string for a given g_current_oem.
	 */
	public static String getChannelName()
	{
		String channel = "vstreampush";
		if (Utils.g_current_oem == Utils.g_oem_ipliveplus) {
			channel = "ipliveplus";
		}
		return channel;
	}

	/**
	 * matches() needs the whole string to fit ".*\d+.*", and '.' does not cross line breaks, so
	 * "ab7" gives true but "ab\n7" gives false; null input throws.
	 */
	public static boolean hasDigit(String content) {

        boolean flag = false;

        Pattern p = Pattern.compile(".*\\d+.*");

        Matcher m = p.matcher(content);

        if (m.matches())

            flag = true;

        return flag;

    }

	/** Return a formatted version string. */
	public static String getVersion(Context context)
	{
		String version = "";
		try {
			// Below API 28 the int versionCode field is read; from API 28 getLongVersionCode
			// supplies the same number as a long.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				PackageManager packMgr = context.getPackageManager();
				try {
					PackageInfo packInfo = packMgr.getPackageInfo(context.getPackageName(), 0);
					version = String.format("V%s.%d", packInfo.versionName, packInfo.versionCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PackageManager packMgr = context.getPackageManager();
				try {
					PackageInfo packageInfo = packMgr.getPackageInfo(context.getPackageName(), 0);
					version = String.format("V%s.%d", packageInfo.versionName, packageInfo.getLongVersionCode());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}


	/**
	 * 格式时间
	 *
	 * @param time
	 *            yyyy-MM-dd HH:mm:ss
	 * @return yyyy-MM-dd HH:mm
	 */
	public static String ConvertTimeByString(String time)
	{

		// The same formatter parses the full pattern and is then switched to the shorter pattern
		// for output, so only the seconds are dropped: a time part 12:30:45 comes back as 12:30.
		// Input that does not parse is returned unchanged.
		SimpleDateFormat paseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = null;
		try
		{
			date = paseFormat.parse(time);
			paseFormat.applyPattern("yyyy-MM-dd HH:mm");
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date != null ? paseFormat.format(date) : time;

	}

	public static String ConvertTimeByLong(long time)
	{
		// time is epoch milliseconds and is rendered in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	public static void hindKeyBoard(View view)
	{
		// Hiding needs the token of the window the view is attached to; the input manager itself
		// comes from the application context.
		IBinder binder = view.getWindowToken();
		InputMethodManager inputManager = (InputMethodManager) MyApplication.app
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(binder,
				InputMethodManager.HIDE_NOT_ALWAYS);

	}

	public static boolean isEmial(String emial)
	{
		Pattern partten = Pattern.compile(
				"^[A-Za-z0-9]([\\w\\._]*[a-zA-Z0-9])?@[A-Za-z0-9-_]+(\\.[A-Za-z0-9-_]+)*\\.([A-Za-z]{2,})",
				Pattern.CASE_INSENSITIVE);
		return partten.matcher(emial).matches();

	}

	/**
	 * 二维码合成
	 *
	 * @param backBitmap
	 * @param frontBitmap
	 * @param x
	 * @param y
	 * @return
	 */
	public static Bitmap montageBitmap(Bitmap backBitmap, Bitmap frontBitmap,
                                       int x, int y)
	{
		// The result takes the front bitmap's size and the back bitmap is stretched to fill it;
		// the front is drawn unscaled at (x, y), so a 300x300 front drawn at (10, 10) loses a
		// 10-pixel strip on the right and bottom.
		int bgWidth = frontBitmap.getWidth();
		int bgHeight = frontBitmap.getHeight();

		backBitmap = Bitmap.createScaledBitmap(backBitmap, bgWidth, bgHeight,
				true);
		Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawing order puts the back bitmap underneath and the front on top.
		canvas.drawBitmap(backBitmap, 0, 0, null);
		canvas.drawBitmap(frontBitmap, x, y, null);
		return bitmap;
	}

	public static boolean isZh(Context context)
	{
		// Reads the primary locale of the current configuration; any language code ending in "zh"
		// counts as a match.
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	public static boolean isEn(Context context)
	{
		// Same test as isZh against "en".
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("en"))
			return true;
		else
			return false;
	}

	public static boolean isIT(Context context)
	{
		// Same test as isZh against "it".
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("it"))
			return true;
		else
			return false;
	}

	public static boolean isFR(Context context)
	{
		// Same test as isZh against "fr".
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("fr"))
			return true;
		else
			return false;
	}
	public static boolean isDE(Context context)
	{
		// Same test as isZh against "de".
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("de"))
			return true;
		else
			return false;
	}
	public static boolean isES(Context context)
	{
		// Same test as isZh against "es".
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("es"))
			return true;
		else
			return false;
	}

	public static String intToIp(int ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}

	/**
	 * Parses "key:value" pairs separated by commas, so "a:1,b:2" gives {a=1, b=2}. A repeated key
	 * keeps its last value, a value containing ':' keeps only the text before its first ':', and a
	 * pair without ':' or a null input makes the method return null.
	 */
	public static HashMap<String, String> getHash(String qrcodea)
	{
		try
		{
			HashMap<String, String> qrcode = new HashMap<String, String>();
			String[] ipInfo = qrcodea.split(",");
			for (String infoString : ipInfo)
			{
				String[] info = infoString.split(":");
				qrcode.put(info[0], info[1]);
			}
			return qrcode;
		} catch (Exception e)
		{
			return null;
		}

	}

	// 格式化时间
	public static String getFormatTellDate(Context context, String time)
	{

		// Unit suffixes come from the localized resources and are placed after year, month and day
		// in the pattern.
		String year = context.getString(R.string.year);
		String month = context.getString(R.string.month);
		String day = context.getString(R.string.day);

		SimpleDateFormat formate = new SimpleDateFormat("yyyy" + year + "MM"+ month + "dd" + day +" HH:mm");
		Date date = null;

		try
		{
			// time must be epoch milliseconds as decimal text; anything that fails to parse leaves
			// date null and the method returns "".
			date = new Date(Long.parseLong(time));
		} catch (Exception e)
		{
		}
		;
		return date != null ? formate.format(date) : "";
	}

	public static void sleepThread(long time)
	{
		try
		{
			// An interrupt ends the sleep early; the exception is only printed and the thread's
			// interrupted flag stays cleared.
			Thread.sleep(time);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static String[] getDeleteAlarmIdArray(String[] idArray,
			int deleteNumber)
	{
		// A one-element array is replaced by the single placeholder "0" rather than an empty
		// array.
		if (idArray.length == 1)
		{
			return new String[]
			{ "0" };
		} else
		{
			int len = 0;
			// deleteNumber must be a valid index: if it matches no position, the loop tries to
			// copy every element into an array one shorter and throws.
			String[] idArrays = new String[idArray.length - 1];
			for (int j = 0; j < idArray.length; j++)
			{
				if (deleteNumber != j)
				{
					idArrays[len++] = idArray[j];
				}
			}
			return idArrays;
		}
	}

	public static String convertDeviceTime(int year, int month, int day,
			int hour, int minute)
	{
		StringBuilder builder = new StringBuilder();
		// year counts from 2000, so 7 becomes 2007; each later field is zero-padded to two digits.
		builder.append((year + 2000) + "-");
		if (month < 10)
		{
			builder.append("0" + month + "-");
		} else
		{
			builder.append(month + "-");
		}
		if (day < 10)
		{
			builder.append("0" + day + " ");
		} else
		{
			builder.append(day + " ");
		}
		if (hour < 10)
		{
			builder.append("0" + hour + ":");
		} else
		{
			builder.append(hour + ":");
		}
		if (minute < 10)
		{
			builder.append("0" + minute);
		} else
		{
			builder.append(minute + "");
		}
		return builder.toString();
	}

	/**
	 * Renders two padded times joined by '-': (8, 0, 17, 30) gives "08:00-17:30".
	 */
	public static String convertPlanTime(int h, int m, int s, int l)
	{
		StringBuilder builder = new StringBuilder();
		if (h < 10)
		{
			builder.append("0" + h + ":");
		} else
		{
			builder.append(h + ":");
		}
		if (m < 10)
		{
			builder.append("0" + m + "-");
		} else
		{
			builder.append(m + "-");
		}
		if (s < 10)
		{
			builder.append("0" + s + ":");
		} else
		{
			builder.append(s + ":");
		}
		if (l < 10)
		{
			builder.append("0" + l);
		} else
		{
			builder.append(l + "");
		}
		return builder.toString();
	}

	public static boolean isNumeric(String str)
	{
		// Only ASCII digits pass; "-1", "1.5" and " 1" return false, as do null and "".
		if (str != null && !"".equals(str))
		{
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(str);
			return isNum.matches();
		}
		return false;
	}

	public static void deleteFile(File file)
	{
		// Files are deleted directly; directories are emptied depth-first and then removed,
		// because a directory can only be deleted once it is empty. Delete results are ignored.
		if (file.isFile())
		{
			file.delete();
			return;
		}
		if (file.isDirectory())
		{
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0)
			{
				file.delete();
				return;
			}

			for (File childFile : childFiles)
			{
				deleteFile(childFile);
			}
			file.delete();
		}
	}
	public static int dip2px(Context context, int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Reads bytes 0 to 4, so data needs at least five bytes; returns 1 when the test in logs
	 * passes and 0 otherwise. Calls are serialized on the Utils class.
	 */
	public static synchronized int isIZhen(byte[] data) {
		byte x = data[4];
		long ones = bytesToInt(data, 0);
		int nMjpEg = 0;
		nMjpEg = logs(ones,x);
		Log.i("dxsdxs", "ones:" + ones + "---x:" + x);
		return nMjpEg;
	}
	private static int logs(long ones,byte x)
	{
		int nMjpEg = 0;
		// bytesToInt returns 16777216 only when bytes 0..3 are 0, 0, 0, 1; the low five bits of
		// byte 4 must then be 7 or 5 for the result to be 1.
		if (ones == 16777216) {
			x = (byte) (x & 0x1F);
			if (x == (byte) 0x07 || x == (byte) 0x05) {
				nMjpEg = 1;
				Log.i("dxsdxs", "--------ones---true----");
			}else {
				Log.i("dxsdxs", "--------ones---false----");
			}
		}else {
			Log.i("dxsdxs", "--------ones---false----");
		}
		return nMjpEg;
	}

	//低位在前，高位在后
	private static long bytesToInt(byte[] b, int start) {
		// Byte start is the lowest and start+3 the highest. The int is widened to long with its
		// sign, so a top byte of 0x80 or more gives a negative value.
		int temp = b[start + 3] & 0xff;
		temp = (temp<<8) | (b[start + 2] & 0xff);
		temp = (temp<<8) | (b[start + 1] & 0xff);
		temp = (temp<<8) | (b[start] & 0xff);
		return temp;
	}



	public static String intipToStringIp(int ip) {
		byte[] bute = int2byte(ip);
		StringBuilder infor = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			infor.append(bute[i] & 0xff);
			if (i < 3) infor.append(".");
		}
		return infor.toString();
	}
	public static String longToIP(long longIP){
	       StringBuffer sb = new StringBuffer("");
	       //直接右移24位
	       sb.append(String.valueOf((longIP >>> 24)));
	       sb.append(".");
	       //将高8位置0，然后右移16位
	       sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
	       sb.append(".");
	       //将高16位置0，然后右移8位
	       sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
	       sb.append(".");
	       //将高24位置0
	       sb.append(String.valueOf((longIP & 0x000000FF)));
	       return sb.toString();
	}
	/**
	 * Encrypts with a DES key built from the password and returns null on any failure. decrypt
	 * reverses it only when given the same password.
	 */
	public static byte[] desCrypto(byte[] datasource, String password) {
		try{
			SecureRandom random = new SecureRandom();
			// DESKeySpec takes the first 8 bytes of the password in the platform charset; fewer
			// than 8 bytes throws, which is caught and turns into a null result.
			DESKeySpec desKey = new DESKeySpec(password.getBytes());
			//创建一个密匙工厂，然后用它把DESKeySpec转换成
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			//Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES");
			//用密匙初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			//现在，获取数据并加密
			//正式执行加密操作
			return cipher.doFinal(datasource);
		}catch(Throwable e){
			e.printStackTrace();;
		}
		return null;
	}
	/**
	 * Mirror of desCrypto; it throws instead of returning null, and the plaintext is decoded with
	 * the platform default charset.
	 */
	public static String decrypt(byte[] src, String password) throws Exception {
		SecureRandom random = new SecureRandom();

		DESKeySpec desKeySpec = new DESKeySpec(password.getBytes());

		// 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

		SecretKey key = keyFactory.generateSecret(desKeySpec);

		// 现在，获取数据并解密

		// 获得一个Cipher对象

		Cipher cipher = Cipher.getInstance("DES");

		// 用密匙初始化Cipher对象

		cipher.init(Cipher.DECRYPT_MODE, key, random);

		// 执行解密操作

		return new String(cipher.doFinal(src));

	}
	/**
	 * Big-endian split: index 0 holds the most significant byte, index 3 the least.
	 */
	private static byte[] int2byte(int res) {
		byte[] targets = new byte[4];

		targets[3] = (byte) (res & 0xff);// 最低位
		targets[2] = (byte) ((res >> 8) & 0xff);// 次低位
		targets[1] = (byte) ((res >> 16) & 0xff);// 次高位
		targets[0] = (byte) (res >> 24);                // 最高位
		return targets;

	}
	/**
	 * Same order as int2byte, but each entry is an int in 0..255, so 0xC0A80001 gives {192, 168,
	 * 0, 1}.
	 */
	public static int[] intToBytes2(int value)
	{
		int[] src = new int[4];

		src[3] = value & 0xFF;
		src[2] = (value >> 8) & 0xFF;
		src[1] = (value >> 16) & 0xFF;
		src[0] = (value >> 24) & 0xFF;
		return src;
	}

	/**
	 * "en" selects English and any other value selects China Chinese. The configuration object
	 * held by the resources is changed in place and then applied with updateConfiguration.
	 */
	public static void setLanguage(Context context, String language) {

		// 本地语言设置

		Configuration config = context.getResources().getConfiguration();

		if (language.equals("en")) {

			config.locale = Locale.ENGLISH;

		} else {

			config.locale = Locale.CHINA;

		}

		context.getResources().updateConfiguration(config,

				context.getResources().getDisplayMetrics());

	}

	public static String getLanguage(Context context) {

		Locale locale = context.getResources().getConfiguration().locale;

		// Returns only the language code, such as "zh" or "en", without the country.
		return locale.getLanguage();

	}

	/**
	 * <p>
	 * Description:震动
	 * </p>
	 */
	public static void PhoneVibrator(Context context) {
		Vibrator vibrator;
		// Vibrates for 200 ms through the system vibrator service.
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	public static String getStringForId(int id) {
		// Resolves the string through the application's resources, so it follows the application's
		// current configuration.
		Log.i("dxslanguage", MyApplication.app.getResources().getString(id));
		return MyApplication.app.getResources().getString(id);
	}

	/**
	 * 获取指定语言的资源
	 *
	 * @param resources
	 * @param language
	 * @return
	 */
	public static Resources getResourcesByLocale(Resources resources,
			String language) {

		// Works on a copy so the passed resources keep their own configuration. Only "zh" yields
		// China Chinese; every other code, "fr" included, yields English.
		Configuration configuration = new Configuration(
				resources.getConfiguration());

		configuration.locale = new Locale(language);

		if (language.equals("zh"))
			configuration.locale = Locale.CHINA;
		else
			configuration.locale = Locale.ENGLISH;

		// The new Resources shares the asset manager and display metrics and differs only in
		// locale.
		Resources newResources = new Resources(resources.getAssets(),
				resources.getDisplayMetrics(), configuration);

		newResources.updateConfiguration(
				configuration, // 区域信息设置
				resources.getDisplayMetrics()); //显示相关的信息度量标准（显示指标）

		return newResources;
	}

	public static void resetLocale(Resources resources) {
		Configuration configuration = new Configuration(
				resources.getConfiguration());

		configuration.locale = resources.getConfiguration().locale;

		Resources newResources = new Resources(resources.getAssets(),
				resources.getDisplayMetrics(), configuration);

	}

	public static int getColorByResouce(int id) {
		return MyApplication.app.getResources().getColor(id);
	}

	public static SpannableString getColorText(String text, int start, int end,
			int id) {
		// start is inclusive and end exclusive; SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted
		// at either edge out of the coloring.
		SpannableString ss = new SpannableString(text);
		ForegroundColorSpan span = new ForegroundColorSpan(
				Utils.getColorByResouce(id));
		ss.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public static SpannableString getTimeText(int titleId, String text) {
		// Colors everything after "title:". A title "Time" with text "12:00" gives "Time:12:00",
		// and the span starts at index 5, just past the colon.
		String playbacktime = Utils.getStringForId(titleId) + ":" + text;
		return Utils.getColorText(playbacktime,
				(Utils.getStringForId(titleId).length() + 1),
				playbacktime.length(), R.color.radar_blue);
	}

	/**
	 * 删除屏截图
	 *
	 * @param filePath
	 */
	public static void deleteScreenShotImage(String filePath) {
		deleteScreenShotImage(new File(filePath));
	}

	public static void deleteScreenShotImage(File file) {
		try {
			// The boolean result of delete is ignored, so a file that could not be removed goes
			// unreported.
			file.delete();
		} catch (Exception e) {
			Log.e("my", "delete file error->ImageBrowserAdapter.java");
		}
	}

	public static String getImageOrVideoPath(Context context, String username) {
		// Builds the per-user folder under the screenshot directory, ending in '/'.
		return ConstantsCore.SCREENSHOT_DIR + username + "/";
	}

	/**
	 *
	 * @param dirPath
	 *            哪个路径
	 * @param sortType
	 *            升序还是降序
	 * @param strEndsWith
	 *            查找何种文件
	 * @return
	 */
	public static List<String> getImageOrVideoPath(String dirPath,
			final int sortType, final String strEndsWith) {

		// Lists the files in dirPath whose names end with strEndsWith and returns their paths
		// sorted by modification time.
		List<String> filePathList = new ArrayList<String>();
		ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		File file = new File(dirPath);
		Log.i("data.le", "file.length():" + file.length());
		File[] files = file.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// The suffix test is case-sensitive, so ".jpg" does not match "IMG.JPG".
				if (pathname.getName().endsWith(strEndsWith)) {
					return true;
				}
				return false;
			}

		});

		// listFiles returns null when dirPath is not a readable directory; the caller then gets an
		// empty list.
		if (files != null) {
			for (File f : files) {
				FileInfo fileInfo = new FileInfo();

				fileInfo.path = f.getPath();
				fileInfo.LastModified = f.lastModified();
				fileInfoList.add(fileInfo);
			}

			// 升序还是降序

			// final int sortType,排序方式

			if (sortType == 1) {
				// sortType 1 uses FileComparatorUp, which puts the newest file first; any other
				// value uses FileComparatorDown, which puts the oldest first.
				Collections.sort(fileInfoList, new FileComparatorUp());
			} else {
				Collections.sort(fileInfoList, new FileComparatorDown());
			}

			for (FileInfo paths : fileInfoList) {
				filePathList.add(paths.path);
			}
		}
		return filePathList;
	}

	/**
	 * Pairs a path with its modification time so the list can be sorted before the paths are
	 * extracted.
	 */
	public static class FileInfo {
		long LastModified;
		String path;

	}

	/**
	 * Compares rhs to lhs, giving descending modification time, newest first. Long.compare avoids
	 * the overflow a subtraction could cause.
	 */
	public static class FileComparatorUp implements Comparator<FileInfo> {
		@Override
		public int compare(FileInfo lhs, FileInfo rhs) {
			return Long.compare(rhs.LastModified, lhs.LastModified);
		};

	}

	/**
	 * Ascending modification time, oldest first.
	 */
	public static class FileComparatorDown implements Comparator<FileInfo> {
		@Override
		public int compare(FileInfo lhs, FileInfo rhs) {
			return Long.compare(lhs.LastModified, rhs.LastModified);
		}

	}

	/**
	 * 键盘隐藏
	 *
	 * @param mContext
	 * @param edittext
	 */
	public static void hideKeyBoard(Context mContext, EditText edittext) {
		// Toggles the soft input and then hides it for the edit text's window.
		InputMethodManager mInput = (InputMethodManager) mContext
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		mInput.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		mInput.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}

	/**
	 * 键盘出现
	 *
	 * @param mContext
	 * @param edittext
	 */
	public static void showKeyBoard(Context mContext, EditText edittext) {
		InputMethodManager mInput = (InputMethodManager) mContext
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		// SHOW_FORCED raises the keyboard even when the user did not tap the field.
		mInput.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 是否存在SD卡
	 *
	 * @return
	 */
	public static boolean isSD() {
		// True only for MEDIA_MOUNTED; read-only or removed storage returns false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 将xml字符串转换成为Document
	 *
	 * @param xml
	 * @return
	 */
	public synchronized static Document getDocument(String xml) {
		try {
			// A missing XML declaration is prepended before parsing; any parse failure is logged
			// and null is returned.
			if (!xml.startsWith("<?xml version=")) {
				xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".concat(xml);
			}
			// Line breaks are removed after trimming, so text content that spans lines is joined
			// without a separator.
			xml = xml.contains("\n") ? xml.trim().replaceAll("\n", "") : xml;
			return DocumentHelper.parseText(xml);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * 获得某个节点的下面子节点
	 *
	 * @param xml
	 * @return
	 */
	public synchronized static NodeList getNodeList(String xml) {
		NodeList nl = null;
		try {
			// Parses with the JDK DOM parser and returns the root's direct children, or null on
			// any failure.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			try {
				// Not every parser supports these feature flags; an unsupported one is skipped and
				// parsing continues.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder dom = dbf.newDocumentBuilder();
			ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Element root = dom.parse(bis).getDocumentElement();
			if (root == null) {
				return null;
			}
			// Only the root's direct children are returned, whitespace text nodes included, which
			// getNodeValue then searches by name.
			nl = root.getChildNodes();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return nl;
	}

	/***
	 * 通过名称获得某个节点的值
	 *
	 * @param nl
	 * @param nodeName
	 * @return
	 */
	public static String getNodeValue(NodeList nl, String nodeName) {
		// Returns the text of the first direct node whose name equals nodeName, or null when there
		// is none; nl must not be null.
		if (nodeName == null) {
			return null;
		}

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (nodeName.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * 生成txt文件
	 *
	 * @param filePath
	 *            保存路径
	 * @param data
	 *            需要添加的数据
	 */
	public static void writeFileSdcardFile(String filePath, String data)
			throws IOException {
		try {
			// Replaces any existing file, writes data in the platform charset plus a trailing
			// newline, and prints errors rather than passing them on.
			FileOutputStream fout = new FileOutputStream(filePath);

			byte[] bytes = data.getBytes();

			fout.write(bytes);
			fout.write("\n".getBytes());
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取广播地址
	 *
	 * @return
	 * @throws UnknownHostException
	 */
	public static InetAddress getBroadcastAddress() throws UnknownHostException {
		// Computes the subnet broadcast address from the current Wi-Fi DHCP lease.
		WifiManager wifi = (WifiManager) MyApplication.app
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * 获取传感器工作状态码值
	 *
	 * @param sensorId
	 * @return
	 */
	public static Boolean getSensorWorkMode(byte sensorId) {
		// Returns whether the top bit of the byte is set: 0x80 gives 128 >> 7 = 1 and true, 0x7F
		// gives 0 and false.
		int sensorWorkMode = sensorId & 0xFF;

		if (sensorWorkMode < 0)
			sensorWorkMode = sensorWorkMode + 0x100;
		return 1 == (sensorWorkMode >> 7);
	}

	public static int getColorByResouse(int id) {
		return MyApplication.app.getResources().getColor(id);
	}
    /**
     * Weak: only digits with no leading zero, only uppercase, only lowercase, or one character
     * repeated.
     */
    private static String WEAK = "^[1-9]\\d*$|^[A-Z]+$|^[a-z]+$|^(.)\\1+$";
    /**
     * Medium: not all one class of uppercase, lowercase, digits or symbols, and no whitespace.
     */
    private static String MID = "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S+$";
    /**
     * Strong: at least one digit, one uppercase and one lowercase letter, 6 to 100 characters.
     */
    private static String STRONG ="^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{6,100}$";

	/**
	 * 获得密码强度
	 *
	 * @param password
	 *            密码
	 * @return 1为弱 2为中 3为强口令
	 */
	public static int getPassWordStatus(String password) {
		// Null gives -1, empty 0, under six characters 1. After that, a WEAK match gives 1, a MID
		// match gives 3 if it also meets STRONG and 2 if not, and anything else gives -1. "abc123"
		// gives 2, "Abc123" gives 3, and "0123456" gives -1 because it fails both WEAK and MID.
		if (password != null) {
			if (password.length() == 0) {
				return 0;// 无
			} else if (password.length() < 6) {
				return 1;
			}
			if (isRuo(password)) {
				return 1;// 弱
			} else if (password.matches(MID)) {
				if (password.matches(STRONG)) {
					return 3;// 强
				} else {
					return 2;// 中
				}
			}

		}

		return -1;
	}

	// 弱-true
	private static boolean isRuo(String str) {
		// True when the whole string matches WEAK.
		if (str.matches(WEAK)) {
			return true;
		}
		return false;
	}

	public static boolean isWeakPassword(String password) {
		return false;
	}

	public static boolean isWifi(Context context) {
		// False when there is no connectivity manager or no active network; otherwise true only
		// for a Wi-Fi network.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null)
			return false;
		return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobile(Context context) {
		// True only when the active network reports the mobile type.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isConnected(Context context) {
		// Needs both isConnected() and the CONNECTED state on the active network; any other case
		// returns false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if ((networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 网络状态和设备状态操作
	 *
	 * @param context
	 */
	public static void operateDeviceStatus(Context context) {
		// Without a connection it only shows a toast. Wi-Fi and mobile both trigger status checks,
		// mobile also warns with a toast, and any other network type does nothing.
		if (!Utils.isConnected(context)) {
			Toast.makeShort(context, R.string.network_exp);
			return;
		}
		if (Utils.isWifi(context)) {
			initDeviceStatus();
		} else if (Utils.isMobile(context)) {
			initDeviceStatus();
			Toast.makeShort(context, R.string.network_mobile);
		}
	}

	private static void initDeviceStatus() {
		// Asks DevicesManage to check the status of every key held in the FList map.
		for (Map.Entry<String, DeviceVO> entry : FList.getInstance().map()
				.entrySet()) {
			DevicesManage.getInstance().checkStatus(entry.getKey());
		}
	}

	public static ProgressDialog loading(Context context, String msg) {
		// Creates and shows a progress dialog with a custom layout; touching outside cancels it.
		ProgressDialog m_pDialog = new ProgressDialog(context);
		try {
			m_pDialog.setCanceledOnTouchOutside(true);
			// show() comes before setContentView so the custom layout replaces the content the
			// dialog builds when it is first shown.
			m_pDialog.show();
			View view = View.inflate(context, R.layout.layout_progress_dialog, null);
			TextView tv_loading = (TextView) view.findViewById(R.id.tv_loading);
			// Null or empty msg falls back to the generic loading string.
			tv_loading.setText((null == msg || "".equals(msg)) ? context.getResources().getString(R.string.loading) : msg);
			m_pDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			WindowManager.LayoutParams wl = m_pDialog.getWindow().getAttributes();
			// Centered window with a light 0.2 dim behind it.
			wl.dimAmount = 0.2f;
			m_pDialog.getWindow().setAttributes(wl);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialog(final Context context, String title, Bitmap bitmap, View.OnClickListener onClickListener, String... menuValue) {
		// QR-style dialog: title falls back to alert_info, the bitmap is shown when present, and
		// both buttons report to one listener, which can tell them apart by view id.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_qrcode_dialog, null, false);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(Tools.isEmpty(title) ? context.getString(R.string.alert_info) : title);
			ImageView iv_content = (ImageView) view.findViewById(R.id.iv_content);
			if (!Tools.isEmpty(bitmap)) {
				Drawable drawable = new BitmapDrawable(bitmap);
				iv_content.setImageDrawable(drawable);
			}
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(onClickListener);
			// menuValue[0] relabels the OK button and menuValue[1] the cancel button; absent or
			// null entries keep the layout's labels.
			if (null != menuValue && menuValue.length > 0 && null != menuValue[0]) btn_ok.setText(menuValue[0]);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			if (null != menuValue && menuValue.length > 1 && null != menuValue[1]) btn_cancel.setText(menuValue[1]);
			btn_cancel.setOnClickListener(onClickListener);
			btn_cancel.setVisibility(View.VISIBLE);
			btn_cancel.setVisibility(View.GONE);
			btn_ok.setBackground(context.getResources().getDrawable(R.drawable.btn_single_ok));
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	/**
	 * Date-time picker with year, month, day, hour and minute wheels preset from dateVO; both
	 * buttons report to onClickListener.
	 */
	public static AlertDialog dialogDateTime(final Context context, DateTimeVO dateVO, View.OnClickListener onClickListener) {
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_datetime_handler_dialog, null, false);
			WheelView year = (WheelView) view.findViewById(R.id.date_year);
			WheelView month = (WheelView) view.findViewById(R.id.date_month);
			WheelView day = (WheelView) view.findViewById(R.id.date_day);
			WheelView hour = (WheelView) view.findViewById(R.id.date_hour);
			WheelView minute = (WheelView) view.findViewById(R.id.date_minute);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_ok.setOnClickListener(onClickListener);
			btn_cancel.setOnClickListener(onClickListener);

			DateNumericAdapter yearAdapter = new DateNumericAdapter(context, 2000, 2100);
			year.setViewAdapter(yearAdapter);
			// Wheel positions are offsets from each adapter's minimum: year 2000..2100 uses year -
			// 2000, month and day use value - 1, and hour and minute use the value itself.
			year.setCurrentItem(dateVO.getYear() - 2000);
			year.setCyclic(true);
			DateNumericAdapter monthAdapter = new DateNumericAdapter(context, 1, 12);
			month.setViewAdapter(monthAdapter);
			month.setCurrentItem(dateVO.getMonth() - 1);
			month.setCyclic(true);
			// The day wheel always offers 1..31 whatever the month, so reading back an impossible
			// date is left to the caller.
			DateNumericAdapter dayAdapter = new DateNumericAdapter(context, 1, 31);
			day.setViewAdapter(dayAdapter);
			day.setCurrentItem(dateVO.getDay() - 1);
			day.setCyclic(true);
			DateNumericAdapter hourAdapter = new DateNumericAdapter(context, 0, 23);
			hour.setViewAdapter(hourAdapter);
			hour.setCurrentItem(dateVO.getHour());
			hour.setCyclic(true);
			DateNumericAdapter minuteAdapter = new DateNumericAdapter(context, 0, 59);
			minute.setViewAdapter(minuteAdapter);
			minute.setCurrentItem(dateVO.getMinute());
			minute.setCyclic(true);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialogDateWeek(final Context context, DateWeekVO dateVO, View.OnClickListener onClickListener) {
		// Picker for month, a 1..5 number, a 0..6 weekday, hour, minute and second, preset from
		// dateVO.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_week_handler_dialog, null, false);
			WheelView month = (WheelView) view.findViewById(R.id.date_month);
			WheelView number = (WheelView) view.findViewById(R.id.date_number);
			WheelView week = (WheelView) view.findViewById(R.id.date_week);
			WheelView hour = (WheelView) view.findViewById(R.id.date_hour);
			WheelView minute = (WheelView) view.findViewById(R.id.date_minute);
			WheelView second = (WheelView) view.findViewById(R.id.date_second);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_ok.setOnClickListener(onClickListener);
			btn_cancel.setOnClickListener(onClickListener);

			DateNumericAdapter monthAdapter = new DateNumericAdapter(context, 1, 12);
			month.setViewAdapter(monthAdapter);
			month.setCurrentItem(dateVO.getMonth() - 1);
			month.setCyclic(true);
			DateNumericAdapter numberAdapter = new DateNumericAdapter(context, 1, 5);
			number.setViewAdapter(numberAdapter);
			// getNumber is used as the wheel position directly, so position 0 shows the value 1.
			number.setCurrentItem(dateVO.getNumber());
			number.setCyclic(true);
			DateNumericAdapter weekAdapter = new DateNumericAdapter(context, 0, 6);
			week.setViewAdapter(weekAdapter);
			week.setCurrentItem(dateVO.getWeek());
			week.setCyclic(true);
			DateNumericAdapter hourAdapter = new DateNumericAdapter(context, 0, 23);
			hour.setViewAdapter(hourAdapter);
			hour.setCurrentItem(dateVO.getHour());
			hour.setCyclic(true);
			DateNumericAdapter minuteAdapter = new DateNumericAdapter(context, 0, 59);
			minute.setViewAdapter(minuteAdapter);
			minute.setCurrentItem(dateVO.getMinute());
			minute.setCyclic(true);
			DateNumericAdapter secondAdapter = new DateNumericAdapter(context, 0, 59);
			second.setViewAdapter(secondAdapter);
			second.setCurrentItem(dateVO.getSecond());
			second.setCyclic(true);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialogTime(final Context context, TimeVO timeVO, View.OnClickListener onClickListener) {
		// Hour, minute and second picker; the values are used as wheel positions because each
		// adapter starts at 0.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_time_dialog, null, false);
			WheelView hour = (WheelView) view.findViewById(R.id.date_hour);
			WheelView minute = (WheelView) view.findViewById(R.id.date_minute);
			WheelView second = (WheelView) view.findViewById(R.id.date_second);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_ok.setOnClickListener(onClickListener);
			btn_cancel.setOnClickListener(onClickListener);

			DateNumericAdapter hourAdapter = new DateNumericAdapter(context, 0, 23);
			hour.setViewAdapter(hourAdapter);
			hour.setCurrentItem(timeVO.getHour());
			hour.setCyclic(true);
			DateNumericAdapter minuteAdapter = new DateNumericAdapter(context, 0, 59);
			minute.setViewAdapter(minuteAdapter);
			minute.setCurrentItem(timeVO.getMinute());
			minute.setCyclic(true);
			DateNumericAdapter secondAdapter = new DateNumericAdapter(context, 0, 59);
			second.setViewAdapter(secondAdapter);
			second.setCurrentItem(timeVO.getSecond());
			second.setCyclic(true);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	/**
	 * 上下位显示 确定按钮 控制
	 *
	 * @param context
	 * @param ok
	 * @param itemListAdapter  //主的
	 * @param itemListAdapter2 //副的
	 * @param itemClickListener
	 * @param onClickListener
	 * @return
	 */
	public static AlertDialog dialog(final Context context, boolean ok, ItemListAdapter itemListAdapter,
			ItemListAdapter itemListAdapter2, AdapterView.OnItemClickListener itemClickListener,
			View.OnClickListener... onClickListener) {
		// Two lists in one dialog sharing one item listener; the OK button appears only when ok is
		// true.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_item_dialog, null, false);
			ListView lv_list = (ListView) view.findViewById(R.id.lv_list);
			// The content descriptions "main" and "sub" let the shared item listener tell which
			// list was tapped.
			lv_list.setContentDescription("main");
			lv_list.setOnItemClickListener(itemClickListener);
			lv_list.setAdapter(itemListAdapter);
			ListView lv_sublist = (ListView) view.findViewById(R.id.lv_sublist);
			lv_sublist.setContentDescription("sub");
			lv_sublist.setOnItemClickListener(itemClickListener);
			lv_sublist.setVisibility(View.VISIBLE);
			lv_sublist.setAdapter(itemListAdapter2);
			Button btn_dialog_ok = (Button) view.findViewById(R.id.btn_dialog_ok);
			// Only the first click listener is used, and only when ok is true and one was
			// supplied.
			if (ok) btn_dialog_ok.setVisibility(View.VISIBLE);
			else btn_dialog_ok.setVisibility(View.GONE);
			if (ok && null != onClickListener && onClickListener.length > 0)
				btn_dialog_ok.setOnClickListener(onClickListener[0]);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}
	public static AlertDialog dialog(final Context context, boolean ok, ItemListAdapter itemListAdapter, AdapterView.OnItemClickListener itemClickListener, View.OnClickListener... onClickListener) {
		// Single-list form of the dialog above: no sub-list, same OK button rules.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_item_dialog, null, false);
			ListView lv_list = (ListView) view.findViewById(R.id.lv_list);
			lv_list.setOnItemClickListener(itemClickListener);
			lv_list.setAdapter(itemListAdapter);
			Button btn_dialog_ok = (Button) view.findViewById(R.id.btn_dialog_ok);
			if (ok) btn_dialog_ok.setVisibility(View.VISIBLE);
			else btn_dialog_ok.setVisibility(View.GONE);
				if (ok && null != onClickListener && onClickListener.length > 0) btn_dialog_ok.setOnClickListener(onClickListener[0]);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}



	public static AlertDialog dialog(final Context context, String title, String content, boolean isSingle, View.OnClickListener onClickListener, String... menuValue) {
		// Message dialog whose title falls back to alert_info and whose two buttons share
		// onClickListener; menuValue relabels them as in the QR dialog.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_operate_dialog, null, false);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(Tools.isEmpty(title) ? context.getString(R.string.alert_info) : title);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			if (!Tools.isEmpty(content)) tv_content.setText(content);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(onClickListener);
			if (null != menuValue && menuValue.length > 0 && null != menuValue[0]) btn_ok.setText(menuValue[0]);
				Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			if (null != menuValue && menuValue.length > 1 && null != menuValue[1]) btn_cancel.setText(menuValue[1]);
				btn_cancel.setOnClickListener(onClickListener);
			btn_cancel.setVisibility(View.VISIBLE);
			// Single mode hides cancel and gives OK the single-button background.
			if (isSingle) {
				btn_cancel.setVisibility(View.GONE);
				btn_ok.setBackground(context.getResources().getDrawable(R.drawable.btn_single_ok));
			}
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialogUpgrade(final Context context, String title, String content, View.OnClickListener onClickListener, String... menuValue) {
		// App upgrade prompt; the buttons share onClickListener and take their labels from
		// menuValue[0] and menuValue[1].
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_app_upgrade_dialog, null, false);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(Tools.isEmpty(title) ? context.getString(R.string.alert_info) : title);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			if (!Tools.isEmpty(content)) tv_content.setText(content);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(onClickListener);
			if (null != menuValue && menuValue.length > 0 && null != menuValue[0]) btn_ok.setText(menuValue[0]);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(onClickListener);
			if (null != menuValue && menuValue.length > 1 && null != menuValue[1]) btn_cancel.setText(menuValue[1]);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialogAdd(final Context context, View.OnClickListener onClickListener) {
		// Add-device menu whose three entries and close icon all report to onClickListener.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_add_device_dialog, null, false);
			LinearLayout add_device = (LinearLayout) view.findViewById(R.id.ll_add_device);
			add_device.setOnClickListener(onClickListener);
			LinearLayout lan_scan = (LinearLayout) view.findViewById(R.id.ll_lan_scan);
			lan_scan.setOnClickListener(onClickListener);
			LinearLayout qrcode_scan = (LinearLayout) view.findViewById(R.id.ll_qrcode_scan);
			qrcode_scan.setOnClickListener(onClickListener);
			// The QR-scan entry is hidden when the stored "object_logo" value equals one of the
			// three listed strings.
			String obj_logo = SessionManager.getInstance().getStringValue(context, "object_logo");
			if (!Tools.isEmpty(obj_logo)) {
				if ("CAY".equals(obj_logo) || "ddmall".equals(obj_logo) || "ifabooa".equals(obj_logo))
					qrcode_scan.setVisibility(View.GONE);
			}
			ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
			iv_close.setOnClickListener(onClickListener);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static AlertDialog dialogUpgrade(final Context context, String originalValue, String latestValue, View.OnClickListener onClickListener) {
		// Device upgrade prompt showing the current and latest version text; both buttons share
		// onClickListener.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_pDialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_device_upgrade_dialog, null, false);
			TextView original_version = (TextView) view.findViewById(R.id.tv_original_version);
			original_version.setText(originalValue);
			TextView latest_version = (TextView) view.findViewById(R.id.tv_latest_version);
			latest_version.setText(latestValue);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(onClickListener);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(onClickListener);
			m_pDialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	/**
	 * 修改设备名称
	 *
	 * @param context
	 * @param value
	 * @param onClickListener
	 * @return
	 */
	public static AlertDialog dialogEdit(final Context context, String value, View.OnClickListener onClickListener, String... menuValue) {
		// Rename dialog prefilled with value; menuValue[0], when given, replaces the title.
		final AlertDialog m_pDialog = new AlertDialog.Builder(context).create();
		try {
			m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(context).inflate(R.layout.layout_device_edit_dialog, null, false);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			if (null != menuValue && menuValue.length > 0) tv_title.setText(menuValue[0]);
			final EditText et_device_name = (EditText) view.findViewById(R.id.et_device_name);
			et_device_name.setText(value);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(onClickListener);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(onClickListener);
			// Unlike the other builders, show() runs last here, so the layout is passed through
			// setView to be part of the content built on show.
			m_pDialog.setView(view, 0, 0, 0, 0);
			m_pDialog.setContentView(view);
			// The keyboard is requested only once the window is visible, since showSoftInput on a
			// view not yet shown has no effect.
			m_pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(et_device_name, 1);
				}
			});
			m_pDialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return m_pDialog;
	}

	public static void errorMessage(Context context, String errorCode) {
		// The same auth_failure toast is shown for every errorCode.
		Toast.makeShort(context, context.getString(R.string.auth_failure));
	}

	/**
	 * 转化时间 零点的处理
	 *
	 * @param time
	 * @return
	 */
	public static String convertTimeFmt(String time) {
		// Pads a one-character value to two: "5" becomes "05"; null, empty and longer strings are
		// returned as they are.
		if (time != null && time.length() > 0) {
			if (time.length() <= 1) {
				time = "0" + time;
			}
		}
		return time;
	}

	/**
	 * 时间循转换显示
	 *
	 * @param no
	 * @return
	 */
	public static String convertRecordTime(int no) {
		// Turns a half-hour slot into "HH:mm": 19 gives "09:30" and 48 gives "24:00".
		int hour = no / 2;
		int minute = (no % 2) * 30;
		StringBuffer time = new StringBuffer();
		time.append((hour > 9) ? hour : ("0" + hour)).append(":").append((minute > 9) ? minute : ("0" + minute));
		return time.toString();
	}

	public static String convertHourTime(String time) {
		// Rebuilds the string one character at a time, so the result equals the input; null
		// throws.
		int length = time.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String c = time.substring(i, (i + 1));
			sb.append(c);
		}
		return sb.toString();
	}

	public static String convertMinuteTime(String time) {
		// Same character-by-character copy as convertHourTime.
		int length = time.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String c = time.substring(i, (i + 1));
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 时间转换序列号
	 *
	 * @param param
	 * @return
	 */
	public static int convertRecordNo(String param) {
		// Inverse of convertRecordTime(int), with minutes truncated to the slot: "09:45" gives 9 *
		// 2 + 45 / 30 = 19. Null or empty gives -1; text without ':' or with non-numeric parts
		// throws.
		if (param == null || "".equals(param)) {
			return -1;
		}
		String[] times = param.split(":");
		int hour = Integer.parseInt(times[0]);
		int minute = Integer.parseInt(times[1]) / 30;
		return (hour * 2 + minute);
	}

	public static String convertRecordTime(String timeString, String startTime, String endTime, String chars) {
		// Overwrites the slots from startTime up to but not including endTime's slot: "01:00" to
		// "02:30" gives startNo 2 and endNo 5, so positions 2, 3 and 4 become chars. A chars value
		// longer than one character lengthens the result.
		String[] startTimes = startTime.split(":");
		int startHour = Integer.parseInt(startTimes[0]);
		int startMinute = Integer.parseInt(startTimes[1]) / 30;
		int startNo = startHour * 2 + startMinute;
		String[] endTimes = endTime.split(":");
		int endHour = Integer.parseInt(endTimes[0]);
		int endMinute = Integer.parseInt(endTimes[1]) / 30;
		int endNo = endHour * 2 + endMinute;
		int length = timeString.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Slots outside the range keep their original character; positions past timeString's
			// end are never written.
			if (i >= startNo && i < endNo) {
				sb.append(chars);
			} else {
				String c = timeString.substring(i, (i + 1));
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static Map<Integer, String> recordHandler(String playback, String source) {
		// Splits source into runs of equal characters keyed by start index in sorted order:
		// "0011100" gives {0="00", 2="111", 5="00"}. An empty source gives an empty map.
		int length = source.length();

		Map<Integer, String> dataMap = new TreeMap<Integer, String>();

		int startNo = 0;
		for (int i = 0; i < length; i++) {
			if (i == 0) {
				continue;
			}

			// Compares each character with the one before it; a change closes the run that began
			// at startNo.
			String ss = source.substring((i - 1), i);
			String sss = source.substring(i, (i + 1));

			if (ss.equals(sss)) {
				continue;
			}

			dataMap.put(startNo, source.substring(startNo, i));
			startNo = i;
		}
		// Stores the last run, which the loop never closes because no change follows it.
		if (startNo < length) {
			dataMap.put(startNo, source.substring(startNo, length));
		}
		return dataMap;
	}

	/**
	 * android 4.0以上(15版本通过的方式)wifi链接方式 通过反射的方式链接wifi
	 *
	 * @param wifiManager
	 * @param networkId
	 * @return
	 */
	public static Method connectWifiByReflectMethod(WifiManager wifiManager, int networkId) {
		// Finds and calls a hidden WifiManager connect method by reflection, chosen by API level,
		// and returns the method it invoked, or null when none was found or the call failed.
		Method connect = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Log.i(TAG, "connectWifiByReflectMethod road 1");
			// Scans declared methods for "connect" whose first parameter is int; when several
			// match, the last one scanned wins.
			Method[] methods = wifiManager.getClass().getDeclaredMethods();
			for (Method methodSub : methods) {
				if ("connect".equalsIgnoreCase(methodSub.getName())) {
					Class[] types = methodSub.getParameterTypes();
					if (types != null && types.length > 0 && "int".equalsIgnoreCase(types[0].getName())) {
						connect = methodSub;
					}
				}
			}
			try {
				if (null != connect) {
					// The trailing null fills the second argument of the matched method.
					connect.invoke(wifiManager, networkId, null);
					return connect;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "connectWifiByReflectMethod Android " + android.os.Build.VERSION.SDK_INT + " error!");
				return null;
			}
		} else if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.JELLY_BEAN){
			// API 16 only logs and falls through to return null.
			Log.i(TAG, "connectWifiByReflectMethod road 2");
		}
		// Android version is less than 4.2
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API 14 and 15 look for "connectNetwork" taking an int and call it with the network
			// id alone.
			Log.i(TAG, "connectWifiByReflectMethod road 3");
			Method[] methods = wifiManager.getClass().getDeclaredMethods();

			for (Method methodSub : methods) {
				if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
					Class[] types = methodSub.getParameterTypes();
					if (types != null && types.length > 0 && "int".equalsIgnoreCase(types[0].getName())) {
						connect = methodSub;
					}
				}
			}
			try {
				if (null != connect) {
					connect.invoke(wifiManager, networkId);
					return connect;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "connectWifiByReflectMethod Android " + android.os.Build.VERSION.SDK_INT + " error!");
				return null;
			}
		}
		return connect;
	}

	public static void statistics(final Context context, final String url, final String key, final String statusTime,
			final List<DeviceVO> deviceVOList) {
		// Runs on a new thread: saves statusTime under key, then posts the account and device list
		// to url. Any failure is swallowed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					preferences.edit().putString(key,statusTime).commit();
					String account = preferences.getString("account", "");
					JSONObject jb = new JSONObject();
					jb.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
					jb.accumulate("account", account);
					List<String> dids = new ArrayList<String>();
					List<String> status = new ArrayList<String>();
					List<String> alias = new ArrayList<String>();
					for (DeviceVO vo : deviceVOList) {
						String did = vo.getDid();
						Integer online = vo.getIsOnline();
						dids.add(did);
						status.add(String.valueOf(online));
						alias.add(vo.getName());
					}
					// The three lists are filled in the same loop, so position i of did, status
					// and alias describes the same device before joining.
					jb.accumulate("did", DataConvertUtils.getStrByStr(SignEnum.SIGN_1, dids));
					jb.accumulate("status", DataConvertUtils.getStrByStr(SignEnum.SIGN_1, status));
					jb.accumulate("alias", DataConvertUtils.getStrByStr(SignEnum.SIGN_1, alias));
					// The response is delivered to a main-looper handler that ignores it.
					HttpOperate.request(new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
						}
					}, url, HttpOperate.METHOD_POST, jb.toString());
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Returns true when less than 500 ms has passed since the last accepted click and leaves
	 * lastClickTime unchanged, so a burst is measured from its first click. With clicks at 0, 300
	 * and 600 ms, the second is a repeat and the third is accepted.
	 */
	public static boolean isFastDoubleClick() {
		long currentTime = System.currentTimeMillis();
		long timeSpace = currentTime - Utils.lastClickTime;
		// A gap of zero or less, such as two calls in the same millisecond, is treated as a new
		// click.
		if (timeSpace > 0 && timeSpace < MIN_CLICK_DELAY_TIME) {
			return true;
		}
		Utils.lastClickTime = currentTime;
		return false;
	}

	/**
	 * 判断设备ID第6位是否为指定的通道类型
	 *
	 * @param devid
	 * @param channel
	 * @return
	 */
	public static boolean isChannelType(String devid, String channel) {
		// Compares the sixth character of devid, index 5, with channel; ids shorter than six
		// characters give false.
		if (Tools.isEmpty(devid)) {
			return false;
		}
		if(devid.length()<6){
			return false;
		}
		String aa=devid.substring(5,6);
		return channel.equals(aa);
	}

	public static String getChannelFormat(int channel) {
		// Builds a 32-character mask with '1' at position channel: 2 gives "001" followed by 29
		// zeros. Values outside 0..31 give all zeros.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 32; i++) {
			if (i == channel) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}

	/**
	 * 判断设备是否为新的热点连接设备
	 *
	 * @param name
	 * @return
	 */
	public static boolean isAPDevice(String name) {
		// Accepts SSIDs with or without the surrounding quotes Android adds, testing the three
		// prefixes in either form.
		if (Tools.isEmpty(name)) {
			return false;
		}
		if (name.startsWith("\"")) {
			return name.startsWith("\"ECAP_") || name.startsWith("\"ZWAP_") || name.startsWith("\"URM_");
		} else {
			return name.startsWith("ECAP_") || name.startsWith("ZWAP_") || name.startsWith("URM_");
		}
	}

	/**
	 * bigger 当前版本大 return true
	 *
	 * @param bigger
	 * @param smaller
	 * @return
	 */
	public static boolean isVersionSize(String bigger, String smaller) {
		// Compares the first three dot-separated numbers in order: "1.2.10" against "1.2.9" gives
		// true, and equal versions give false.
		if (Tools.isEmpty(bigger) || Tools.isEmpty(smaller)) {
			return false;
		}
		try {
			String[] bigVersions = bigger.split("\\.");
			String[] smallVersions = smaller.split("\\.");
			// bigger needs at least three parts; a smaller version with fewer parts, or any
			// non-numeric part, throws inside the try and ends as false.
			if(bigVersions.length<=2){
				return false;
			}
			for (int i = 0; i < 3; i++) {
				int big = Integer.parseInt(bigVersions[i]);
				int small = Integer.parseInt(smallVersions[i]);
				if (big != small) {
					return big > small;
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * True when any entry of deviceType equals type exactly.
	 */
	public static boolean isDeviceType(String type, String... deviceType) {
		if (Tools.isEmpty(type) || Tools.isEmpty(deviceType)) {
			return false;
		}
		for (String ty : deviceType) {
			if (ty.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据不同的授权情况设置权限
	 *
	 * @param auth
	 * @param authUsers
	 * @param username
	 * @return
	 */
	public static boolean isShareAuth(String auth, String authUsers, String username) {
		// True only when auth is "2", authUsers is not empty and does not contain username.
		if (Tools.isEmpty(auth)) {
			return false;
		}
		if (!"2".equals(auth)) {
			return false;
		}
		if (!Tools.isEmpty(authUsers)) {
			// contains is a substring test, so username "ali" is found in "bob,alice" and the
			// result is false.
			if (!authUsers.contains(username)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断服务是否开启
	 *
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceWorked(Context context, String className) {
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are examined.
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(100);
		if (runningService.size() <= 0) {
			return false;
		}
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().toString().equals(className)){
				return true;
			}
		}
		return false;
	}

	public static int sp2px(Context context, float spValue) {
		// Uses scaledDensity, which includes the user's font size setting, and rounds to the
		// nearest pixel.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity; return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		// Same rounding as the int overload, for fractional dp values.
		final float scale = context.getResources().getDisplayMetrics().density; return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dp(Context context, float pxValue) {
		// Divides by density and rounds: 28 px at density 2.75 gives 10 dp.
		final float scale = context.getResources().getDisplayMetrics().density; return (int) (pxValue / scale + 0.5f);
	}

	public static void camera(Activity activity) {
		// Part of a chain: storage leads here once its permission is held, and this leads on to
		// phone. A denied step requests its permission and stops, and each request code tells the
		// activity's result callback which step answered.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, Utils.CAMERA);
		} else {
			phone(activity);
		}
	}

	public static void phone(Activity activity) {
		// Last step of the chain; it requests record-audio permission only when missing.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, Utils.PHONE);
		}
	}

	public static void storage(Activity activity) {
		// Checks only READ_EXTERNAL_STORAGE but requests the whole network and storage group under
		// STORAGE.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.CHANGE_WIFI_STATE}, Utils.STORAGE);
		} else {
			camera(activity);
		}
	}

    public static void setting(Activity activity) {
        // Requests both location permissions plus Wi-Fi change under SETTING when fine location is
        // missing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE}, Utils.SETTING);
        }
    }

	/**
	 * Request codes passed to requestPermissions; results come back with the same code.
	 */
	public static final int STORAGE = 1001;
	public static final int PHONE = 1002;
	public static final int CAMERA = 1003;
	public static final int SETTING = 1004;

	public static String[] formatCtrl(String str) {
		// Splits a media file name by '_' into three fields according to its extension, which is
		// tested case-sensitively; other names give null.
		if (!(str.endsWith(".mp4") || str.endsWith(".prv") || str.endsWith(".avi") || str.endsWith(".jpg")
				|| str.endsWith(".png") || str.endsWith(".jpeg"))) {
			return null;
		}
		String[] args = new String[3];
		if (str.endsWith(".mp4")) {
			// "A_B_C.mp4" gives {"A", "C", "0"}: first part, last part without the extension, then
			// "0".
			String[] strs = str.split("_");
			args[0] = strs[0];
			args[1] = strs[strs.length - 1].replace(".mp4", "");
			args[2] = "0";
		} else if (str.endsWith(".avi")) {
			// ".avi" leaves the first field empty and keeps the first '_' part, extension included
			// when there is no '_'.
			String[] strs = str.split("_");
			args[0] = "";
			args[1] = strs[0];
			args[2] = "0";
		} else if (str.endsWith(".prv")) {
			// ".prv" leaves the first field empty and keeps the last part without the extension.
			String[] strs = str.split("_");
			args[0] = "";
			args[1] = strs[strs.length - 1].replace(".prv", "");
			args[2] = "0";
		} else if (str.endsWith(".jpg")) {
			// Three or more parts give first, second and, with exactly three, the third without
			// ".jpg", else "0". Two parts whose second is at most one character before ".jpg" give
			// null; other names give first and last.
			String[] strs = str.split("_");
			if (strs.length >= 3) {
				args[0] = strs[0];
				args[1] = strs[1];
				args[2] = strs.length == 3 ? strs[2].replace(".jpg", "") : "0";
			} else if (strs.length == 2 && strs[1].replace(".jpg", "").length() <= 1) {
				return null;
			} else {
				args[0] = strs[0];
				args[1] = strs[strs.length - 1].replace(".jpg", "");
				args[2] = "0";
			}
		} else if (str.endsWith(".png")) {
			// With fewer than two parts the array is returned with all three entries still null.
			String[] strs = str.split("_");
			if (strs.length >= 2) {
				args[0] = strs[0];
				args[1] = strs[strs.length - 1].replace(".png", "");
				args[2] = "0";
			}
		} else if (str.endsWith(".jpeg")) {
			// The first part must be exactly 13 characters: "1234567890123_cam.jpeg" gives {"cam",
			// "1234567890123", "cam.jpeg"}. The third field keeps the extension because it is the
			// raw second part.
			String[] strs = str.split("_");
			args[0] = strs[strs.length - 1].replace(".jpeg", "");
			String str2 = strs[0];
			if (str2.length() != 13) {
				return null;
			}
			args[1] = str2;
			args[2] = strs[1];
		}
		return args;
	}

	public static boolean isSetAuth(Context context, DeviceVO deviceVO) {
		// Returns false, meaning allowed, for an "admin" user (any case) when the "isLocal"
		// preference is true, or for "admin" with auth "1" when it is false. Every other case
		// shows the set_operate_auth toast and returns true.
		boolean isOnvif = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLocal", false);
		if (null != deviceVO.getUsername() && "admin".equals(deviceVO.getUsername().toLowerCase()) && isOnvif) {
			return false;
		}
		if (null != deviceVO.getAuth() && "1".equals(deviceVO.getAuth()) && null != deviceVO.getUsername() && "admin"
				.equals(deviceVO.getUsername().toLowerCase()) && !isOnvif) {
			return false;
		}
		Toast.makeShort(context, context.getString(R.string.set_operate_auth));
		return true;
	}

	/***
	 *
	 * @param did
	 * @param context
	 * @return
	 */
	public static boolean isAbnormaDevid(String did, Context context) {
		// Never flags ids in the ipliveplus variant. Otherwise an id must start with "IOTBDD",
		// have exactly three '-' parts, and a middle number from 64833 to 66002 inclusive:
		// "IOTBDD-065000-X" gives true. A non-numeric middle part throws.
		if (Utils.g_current_oem == Utils.g_oem_ipliveplus) {
			return false;
		} else {
			if (!did.startsWith("IOTBDD")) {
				return false;
			}
			String strTotal[] = did.split("-");
			if (strTotal.length != 3) {
				return false;
			}
			int iSeries = Integer.parseInt(strTotal[1]);
			if (iSeries >= 64833 && iSeries <= 66002)
				return true;

			return false;
		}
	}
	public static String getConnectedSSID(Context context){
		// Returns the current Wi-Fi SSID without surrounding quotes, or null when there is no
		// connection info.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int state = wifiManager.getWifiState();
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info != null ? info.getSSID() : null;
		Log.d("wifiname","ssid is " + (ssid==null?"null":ssid));
		// When the system hides the name, the SSID is taken from the configured network with the
		// same network id.
		if("<unknown ssid>".equals(ssid)){
			int networkId = info.getNetworkId();
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			for(WifiConfiguration conf:configuredNetworks){
				if(conf.networkId == networkId){
					ssid = conf.SSID;
					break;
				}
			}
		}
		// Strips one character from each end when the name starts with a quote, turning "\"Home\""
		// into "Home".
		if (ssid!=null && ssid.startsWith("\"")){
			ssid = ssid.substring(1, ssid.length()-1);
		}
		Log.d("wifiname","ssid is " + (ssid==null?"null":ssid));
		return ssid;
	}
	public static String getLocalIPAddress(Context context) {
		// Returns "" when there is no Wi-Fi manager or the lookup fails; otherwise the address is
		// formatted by intToIp.
		String ip = "";

		// 获取wifi服务
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// 判断wifi是否开启
		if (wifiManager != null) {
			try {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = intToIp(ipAddress);
			} catch (Exception e) {

			}
		}
		return ip;
	}

	public static Bitmap createQrcode(Context context, String value) {
		// Renders value as a square QR code as wide as the screen in pixels, black modules on
		// white; any encoding failure returns null.
		int	width_height = context.getResources().getDisplayMetrics().widthPixels;
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix encode = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, width_height, width_height,
					hints);
			// Pixels are stored row by row, so module (x, y) lands at index y * width_height + x,
			// the layout setPixels expects with stride width_height.
			int[] pixels = new int[width_height * width_height];
			for (int y = 0; y < width_height; y++) {
				for (int x = 0; x < width_height; x++) {
					if (encode.get(x, y)) {
						pixels[y * width_height + x] = 0xff000000;
					} else
						pixels[y * width_height + x] = 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width_height, width_height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width_height, 0, 0, width_height, width_height);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
