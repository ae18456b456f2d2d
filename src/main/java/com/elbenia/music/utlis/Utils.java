/*
 * Finds the app's db and cache folders under external files storage and creates them when needed.
 * It also classifies the active network and measures, formats and deletes folder trees. getSize
 * and delete walk a tree recursively and treat anything that listFiles cannot list as a leaf file.
 */
package com.elbenia.music.utlis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elbenia.music.application.MyApplication;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Folders, files and network state.
 */
public class Utils {

	public static String getDbDir() {
		return getDir("db");
	}

	public static String getCacheDir() {
		return getDir("cache");
	}

	// Made again when missing, so the cache works after it has been cleared.
	private static String getDir(String name) {
		File dir = new File(MyApplication.instance().getExternalFilesDir(null), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static boolean fileIsExists(String path) {
		return new File(path).isFile();
	}

	/**
	 * Wi-Fi and mobile data both count as connected. Only a missing or unconnected active network
	 * gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		return getNetworkType(context) != 0;
	}

	/**
	 * 0 no network, 1 Wi-Fi, 2 mobile data.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected network type other than Wi-Fi gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static long getFolderSize(String dir) {
		return getSize(new File(dir));
	}

	private static long getSize(File file) {
		File[] files = file.listFiles();
		// listFiles returns null for a plain file, so a file adds its own length. A path that does
		// not exist adds 0.
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}

	public static String getFormatSize(long size) {
		// Divides by 1048576 bytes per MB, rounds half up to two places and drops trailing zeros.
		// For example, 1572864 bytes gives "1.5MB" and 0 gives "0MB".
		BigDecimal mb = new BigDecimal(size / 1048576.0).setScale(2, RoundingMode.HALF_UP);
		return mb.stripTrailingZeros().toPlainString() + "MB";
	}

	public static void deleteDirectory(String dir) {
		delete(new File(dir));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		// Children are deleted first because File.delete does not remove a folder that still has
		// contents.
		file.delete();
	}
}
